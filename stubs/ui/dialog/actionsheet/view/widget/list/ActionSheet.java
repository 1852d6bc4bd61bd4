// Stand-in for an action-sheet dialog library: a dialog at the bottom of the screen with an
// optional title, one button per item and a cancel button; a tapped item closes it and is reported
// with its index, cancel just closes it.
package ui.dialog.actionsheet.view.widget.list;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ui.dialog.actionsheet.view.widget.list.listener.OnItemClickListener;

public class ActionSheet {
    private final Context context;
    private final List<String> items;
    private String title = "";
    private String cancelText = "Cancel";
    private int titleColor = Color.GRAY;
    private int cancelColor = Color.BLUE;
    private int itemColor = Color.BLUE;

    public ActionSheet(Context context, List<String> items) {
        this.context = context;
        this.items = new ArrayList<>(items);
    }

    public ActionSheet setTitle(String title) {
        this.title = title;
        return this;
    }

    public ActionSheet setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    public ActionSheet setTitleColor(int color) {
        titleColor = color;
        return this;
    }

    public ActionSheet setCancelColor(int color) {
        cancelColor = color;
        return this;
    }

    public ActionSheet setItemColor(int color) {
        itemColor = color;
        return this;
    }

    public void show(final OnItemClickListener listener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = column();
        int margin = dp(8);
        root.setPadding(margin, margin, margin, margin);

        LinearLayout group = card();
        if (title != null && !title.isEmpty()) {
            group.addView(row(title, titleColor, 13));
        }
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            TextView item = row(items.get(i), itemColor, 18);
            item.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onItemClick(items.get(index), index);
                    }
                }
            });
            group.addView(item);
        }
        root.addView(group);

        LinearLayout cancelGroup = card();
        TextView cancel = row(cancelText, cancelColor, 18);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        cancelGroup.addView(cancel);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = margin;
        root.addView(cancelGroup, params);

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout card() {
        LinearLayout layout = column();
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(12));
        layout.setBackground(background);
        return layout;
    }

    private TextView row(String text, int color, int sp) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(sp);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(16), dp(14), dp(16), dp(14));
        return view;
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
