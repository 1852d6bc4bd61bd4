// Stand-in for the codemybrainsout rating dialog 1.0.8 (its AAR needs the old support library):
// a dialog with a star bar; a rating at or above the threshold goes to onThresholdCleared, a lower
// one opens the feedback form, whose text goes to onFormSubmitted. Colours are colour resource ids.
package com.codemybrainsout.ratingdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * With no threshold listener set, a high rating here only saves "never" and closes the dialog; the
 * library's default listener opens the app's Play Store page.
 */
public class RatingDialog extends Dialog {
    private static final String PREFS = "RatingDialog";
    private static final String KEY_NEVER = "show_never";
    private static final String KEY_SESSIONS = "session_count";

    private final Builder builder;
    private final LinearLayout ratingPart;
    private final LinearLayout formPart;
    private final EditText feedback;

    public RatingDialog(Context context, Builder builder) {
        super(context);
        this.builder = builder;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = dp(20);

        ratingPart = column();
        if (builder.icon != null) {
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(builder.icon);
            ratingPart.addView(icon, new LinearLayout.LayoutParams(dp(56), dp(56)));
        }
        ratingPart.addView(text(builder.title, color(builder.titleTextColor, Color.BLACK), 18));
        RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1f);
        if (builder.ratingBarColor != 0) {
            ratingBar.setProgressTintList(ColorStateList.valueOf(color(builder.ratingBarColor, Color.YELLOW)));
        }
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                if (fromUser) {
                    onRated(rating);
                }
            }
        });
        ratingPart.addView(ratingBar, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout buttons = row();
        buttons.addView(button(builder.negativeText, color(builder.negativeTextColor, Color.GRAY), new View.OnClickListener() {
            public void onClick(View v) {
                prefs().edit().putBoolean(KEY_NEVER, true).apply();
                dismiss();
            }
        }));
        buttons.addView(button(builder.positiveText, Color.BLACK, new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        }));
        ratingPart.addView(buttons);

        formPart = column();
        formPart.setVisibility(View.GONE);
        formPart.addView(text(builder.formTitle, color(builder.titleTextColor, Color.BLACK), 18));
        feedback = new EditText(context);
        feedback.setHint(builder.formHint);
        feedback.setMinLines(3);
        feedback.setGravity(Gravity.TOP | Gravity.START);
        formPart.addView(feedback, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout formButtons = row();
        formButtons.addView(button(builder.formCancelText, Color.GRAY, new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        }));
        formButtons.addView(button(builder.formSubmitText, Color.BLACK, new View.OnClickListener() {
            public void onClick(View v) {
                submit();
            }
        }));
        formPart.addView(formButtons);

        LinearLayout root = column();
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);
        root.addView(ratingPart);
        root.addView(formPart);
        setContentView(root);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    // Shown once every `session` calls (every call for session 1), never after "never" or feedback.
    @Override
    public void show() {
        SharedPreferences prefs = prefs();
        if (prefs.getBoolean(KEY_NEVER, false)) {
            return;
        }
        int count = prefs.getInt(KEY_SESSIONS, 0) + 1;
        if (count >= builder.session) {
            prefs.edit().putInt(KEY_SESSIONS, 0).apply();
            super.show();
        } else {
            prefs.edit().putInt(KEY_SESSIONS, count).apply();
        }
    }

    private void onRated(float rating) {
        boolean cleared = rating >= builder.threshold;
        if (cleared) {
            prefs().edit().putBoolean(KEY_NEVER, true).apply();
            if (builder.thresholdClearedListener != null) {
                builder.thresholdClearedListener.onThresholdCleared(this, rating, true);
            } else {
                dismiss();
            }
        } else {
            ratingPart.setVisibility(View.GONE);
            formPart.setVisibility(View.VISIBLE);
            feedback.requestFocus();
        }
        if (builder.ratingListener != null) {
            builder.ratingListener.onRatingSelected(rating, cleared);
        }
    }

    private void submit() {
        String text = feedback.getText().toString().trim();
        if (text.isEmpty()) {
            feedback.requestFocus();
            return;
        }
        prefs().edit().putBoolean(KEY_NEVER, true).apply();
        if (builder.formListener != null) {
            builder.formListener.onFormSubmitted(text);
        }
        dismiss();
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private int color(int colorRes, int fallback) {
        return colorRes == 0 ? fallback : ContextCompat.getColor(getContext(), colorRes);
    }

    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setGravity(Gravity.END);
        return layout;
    }

    private TextView text(String value, int color, int sp) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(sp);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, dp(8), 0, dp(8));
        return view;
    }

    // A button with no text is left out, as the library does.
    private TextView button(String label, int color, View.OnClickListener onClick) {
        TextView view = text(label, color, 15);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(dp(12), dp(12), dp(12), dp(12));
        view.setOnClickListener(onClick);
        view.setVisibility(label == null || label.isEmpty() ? View.GONE : View.VISIBLE);
        return view;
    }

    public static class Builder {
        public interface RatingDialogFormListener {
            void onFormSubmitted(String feedback);
        }

        public interface RatingDialogListener {
            void onRatingSelected(float rating, boolean thresholdCleared);
        }

        public interface RatingThresholdClearedListener {
            void onThresholdCleared(RatingDialog ratingDialog, float rating, boolean thresholdCleared);
        }

        private final Context context;
        private Drawable icon;
        private int session = 1;
        private float threshold = 4;
        private String title = "How was your experience with us?";
        private int titleTextColor;
        private int ratingBarColor;
        private String positiveText = "Maybe Later";
        private String negativeText = "Never";
        private int negativeTextColor;
        private String formTitle = "Submit Feedback";
        private String formHint = "Tell us where we can improve";
        private String formSubmitText = "Submit";
        private String formCancelText = "Cancel";
        private RatingDialogFormListener formListener;
        private RatingDialogListener ratingListener;
        private RatingThresholdClearedListener thresholdClearedListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder icon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder session(int session) {
            this.session = session;
            return this;
        }

        public Builder threshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder titleTextColor(int colorRes) {
            titleTextColor = colorRes;
            return this;
        }

        public Builder ratingBarColor(int colorRes) {
            ratingBarColor = colorRes;
            return this;
        }

        public Builder positiveButtonText(String text) {
            positiveText = text;
            return this;
        }

        public Builder negativeButtonText(String text) {
            negativeText = text;
            return this;
        }

        public Builder negativeButtonTextColor(int colorRes) {
            negativeTextColor = colorRes;
            return this;
        }

        public Builder formTitle(String text) {
            formTitle = text;
            return this;
        }

        public Builder formHint(String text) {
            formHint = text;
            return this;
        }

        public Builder formSubmitText(String text) {
            formSubmitText = text;
            return this;
        }

        public Builder formCancelText(String text) {
            formCancelText = text;
            return this;
        }

        public Builder onRatingBarFormSumbit(RatingDialogFormListener listener) {
            formListener = listener;
            return this;
        }

        public Builder onRatingChanged(RatingDialogListener listener) {
            ratingListener = listener;
            return this;
        }

        public Builder onThresholdCleared(RatingThresholdClearedListener listener) {
            thresholdClearedListener = listener;
            return this;
        }

        public RatingDialog build() {
            return new RatingDialog(context, this);
        }
    }
}
