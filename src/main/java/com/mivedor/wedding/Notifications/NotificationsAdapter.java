/*
 * Shows a list of notification maps as rows with a localized date and text, and lets one kind of
 * user delete a notification from Firestore. The constructor takes the notification maps plus a
 * list of document ids in the same order. getView fills each row and, for that user, attaches a
 * DeleteClickListener bound to the row's position. That listener asks for confirmation in an
 * ActionSheet and then deletes the matching document by looking up its id at the same index.
 */
package com.mivedor.wedding.Notifications;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import ui.dialog.actionsheet.view.widget.list.ActionSheet;
import ui.dialog.actionsheet.view.widget.list.listener.OnItemClickListener;

public class NotificationsAdapter extends BaseAdapter {
    /**
     * Each map is read by key: "date" holds an optional Firestore Timestamp and "notification"
     * holds the text shown.
     */
    private List<Map<String, Object>> notifications = null;
    /**
     * Must line up index by index with notifications, because a row's position is used to pick the
     * document id to delete.
     */
    List<String> notificationIds = null;
    WeddingViewHelper uiHelper = new WeddingViewHelper();
    Context context;
    LayoutInflater inflater;
    FirebaseFirestore firestore;


    /**
     * Holds the row position captured when the row was bound, so the confirmation callback deletes
     * the id at that index.
     */
    class DeleteClickListener implements View.OnClickListener {
        final NotificationsAdapter adapter;
        final int position;

        DeleteClickListener (NotificationsAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // The sheet offers this single action, so index 0 in the callback means the user chose
            // delete.
            ArrayList<String> opciones = new ArrayList<>();
            opciones.add(adapter.uiHelper.localize("Eliminar", "Delete", "Excluir", "Supprimer", "Entfernen", "Удалить", context));
            new ActionSheet(adapter.context, opciones)

                    .setTitle(adapter.uiHelper.localize("Eliminar notificación\n\n¿Estás segura de que quieres eliminar la notificación?",
                            "Delete notification\n\nAre you sure you want to delete this notification?",
                            "Excluir a notificação\n\nTem certeza de que deseja excluir a notificação?",
                            "Supprimer la notification\n\nVous voulez supprimer la notification ?",
                            "Mitteilung entfernen\n\nSicher, dass du die Mitteilung entfernen möchtest?",
                            "Удалить уведомление\n\nВы уверены, что хотите удалить уведомление?", context))

                    .setCancelText(adapter.uiHelper.localize("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Отменить", context))
                    .setTitleColor(Color.argb(0xff, 0xaa, 0xaa, 0xaa))
                    .setCancelColor(Color.argb(0xff, 21, 125, 249))
                    .setItemColor(Color.argb(0xff, 251, 0, 73))

                    .show(new OnItemClickListener() {
                        @Override
                        public void onItemClick(String str, int index) {

                            if (index == 0) {
                                // The event number comes from the "profile" preferences and forms
                                // part of the Firestore path
                                // events/event{number}/notifications/{id}.
                                String eventNumber = context.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("eventNumber", "");
                                String idsstring = notificationIds.get(position);
                                AppLog.debug("Notifications", "idsstring: "+ idsstring + " idslist " + notificationIds);
                                // The delete runs asynchronously, and the listeners below only
                                // report the outcome with a toast and a log entry.
                                firestore.collection("events").document("event" + eventNumber).collection("notifications").document(idsstring).delete()
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                uiHelper.showSuccessToast("Has eliminado la notificación", "You have deleted the notification",
                                                        "Você excluiu a notificação", "Vous avez supprimé la notification", "Du hast die Mitteilung entfernt",
                                                        "Вы удалили уведомление", context);
                                            }
                                        })

                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                uiHelper.showErrorToast("Error al eliminar la notificación", "Notification deleting error",
                                                        "Erro ao excluir a notificação", "Erreur de suppression de la notification", "Beim Entfernen der Mitteilung ist ein Fehler aufgetreten",
                                                        "Ошибка при удалении уведомления", context);

                                                AppLog.error("Notifications", "Error updating document", e);
                                            }
                                        });
                            }


                        }
                    });



        }
    }


    /**
     * Row views are stored in the view tag so a recycled row reuses its holder.
     */
    public class ViewHolder {
        TextView dateTextView;
        TextView notificationTextView;
        ImageButton deleteButton;
    }


    /**
     * ids is a raw List, but its entries are read back as Strings when deleting.
     */
    public NotificationsAdapter(Context context, List<Map<String, Object>> data, List ids) {
        this.context = context;
        notifications = data;
        notificationIds = ids;
        this.inflater = LayoutInflater.from(context);
        // Firestore is obtained once here and shared by every delete started from this adapter.
        firestore = FirebaseFirestore.getInstance();

    }


    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable ids of their own, so the position doubles as the id.
        return position;
    }


    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        NotificationsAdapter.ViewHolder holder;

        // A null view means a new row must be inflated; otherwise the holder is taken from the
        // recycled view's tag.
        if (view == null) {
            holder = new NotificationsAdapter.ViewHolder();
            view = inflater.inflate(R.layout.notifications_item, null);
            view.setTag(holder);
        } else {
            holder = (NotificationsAdapter.ViewHolder) view.getTag();
        }

        holder.dateTextView = view.findViewById(R.id.dateTextView);
        holder.deleteButton = view.findViewById(R.id.deleteButton);
        holder.notificationTextView = view.findViewById(R.id.notificationTextView);

        String notificationDate = "";
        // Rows without a date get an empty date label instead of a formatted one.
        if (notifications.get(position).get("date") != null) {
            Calendar cal = Calendar.getInstance();
            // Timestamp seconds are turned into milliseconds and the nanoseconds are dropped, so
            // 1,500 seconds becomes 1,500,000 ms.
            cal.setTimeInMillis((((Timestamp) notifications.get(position).get("date")).getSeconds()*1000L));
            // Gives the day number followed by the full month name in the context's locale, which
            // is then upper-cased for display.
            SimpleDateFormat sdf = new SimpleDateFormat("d MMMM", context.getResources().getConfiguration().locale);
            sdf.setTimeZone(TimeZone.getDefault());
            notificationDate = sdf.format(cal.getTime());
        }

        // Set the model data in views
        holder.dateTextView.setText(notificationDate.toUpperCase());
        // Assumes every map has a non-null "notification" value, because toString is called on it
        // directly.
        holder.notificationTextView.setText(notifications.get(position).get("notification").toString());


        // Set the ui model data in views
        uiHelper.applyFont(holder.dateTextView, "bold", context);
        uiHelper.applyFont(holder.notificationTextView, "regular", context);

        uiHelper.applyTextColor(holder.dateTextView, context);
        uiHelper.applyTextColor(holder.notificationTextView, context);


        // Requires the context to be a Notifications activity, and only a userId of 2 keeps the
        // delete button.
        if (((Notifications) context).userId != 2) {
            holder.deleteButton.setVisibility(View.GONE);
        } else {
            holder.deleteButton.setVisibility(View.VISIBLE);

            // The icon is tinted with the same color the helper applies to the row text.
            final Drawable deleteDrawable = holder.deleteButton.getDrawable();
            deleteDrawable.setColorFilter(uiHelper.getTextColor(context), PorterDuff.Mode.SRC_ATOP);

            // A fresh listener is set on every bind, so a recycled button always deletes the row
            // it currently shows.
            holder.deleteButton.setOnClickListener(new DeleteClickListener(this, position));
        }

        return view;
    }
}
