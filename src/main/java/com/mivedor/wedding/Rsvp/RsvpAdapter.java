package com.mivedor.wedding.Rsvp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists one row per guest map and writes each confirm or decline to the "guests" collection under
 * the current event document. A confirm value of 1 means confirmed, -1 means declined, and
 * anything else counts as no answer.
 */
public class RsvpAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder> {
    Context context;
    List<String> documentIds;
    private List<Map<String, Object>> guests = null;
    String logTag = "RsvpAdapter";
    WeddingViewHelper localizer = new WeddingViewHelper();
    String guestId = "";
    String eventNumber = "";
    FirebaseFirestore firestore;

    public RsvpAdapter(Context context, List<Map<String, Object>> itemList, List<String> id) {
        this.context = context;
        guests = itemList;
        documentIds = id;
        this.guestId = localizer.getStringPreference("guestId", context);
        AppLog.debug(logTag, "guestId: " + guestId);
        localizer.getStringPreference("guestName", context);
        SharedPreferences sharedPreferences = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = sharedPreferences.getString("eventNumber", "");
        firestore = FirebaseFirestore.getInstance();
        LayoutInflater.from(context);
    }
    /**
     * Both lists are replaced together and must stay the same length and in the same order.
     */
    public void setGuests(List<Map<String, Object>> itemList, List<String> id) {
        guests = itemList;
        documentIds = id;
        notifyDataSetChanged();
    }
    public void submitResponse(int id, String name, int response){
        // documentIds runs parallel to guests. An empty id marks a row with no stored record yet,
        // so it is added as a new document; any other id is updated in place.
        if (documentIds.get(id).length() == 0) {
            // Names of zero or one character are rejected. A toast appears only for responses 1
            // and -1; other values are silently ignored.
            if (name.length() > 1) {
                saveResponse(name, response);
            } else if (response == 1) {
                localizer.showAlertToast(
                        "Introduce el nombre para confirmar",
                        "Enter a name to confirm",
                        "Digite o nome para confirmar",
                        "Entrez votre nom pour accepter",
                        "Gib zur Bestätigung der Teilnahme deinen Namen ein",
                        "Введите ваше имя, чтобы подтвердить",
                        context);
            } else if (response == -1){
                localizer.showAlertToast(
                        "Introduce el nombre para rechazar",
                        "Enter a name to decline",
                        "Digite o nome para recusar",
                        "Entrez votre nom pour rejeter",
                        "Gib zur Ablehnung der Teilnahme deinen Namen ein",
                        "Введите ваше имя, чтобы отказаться",
                        context);
            }
        } else {
            if (name.length() > 1) {
                updateResponse(documentIds.get(id), name, response);
            } else if (response == 1) {
                localizer.showAlertToast(
                        "Introduce el nombre para confirmar",
                        "Enter a name to confirm",
                        "Digite o nome para confirmar",
                        "Entrez votre nom pour accepter",
                        "Gib zur Bestätigung der Teilnahme deinen Namen ein",
                        "Введите ваше имя, чтобы подтвердить",
                        context);
            } else if (response == -1){
                localizer.showAlertToast(
                        "Introduce el nombre para rechazar",
                        "Enter a name to decline",
                        "Digite o nome para recusar",
                        "Entrez votre nom pour rejeter",
                        "Gib zur Ablehnung der Teilnahme deinen Namen ein",
                        "Введите ваше имя, чтобы отказаться",
                        context);
            }
        }
    }
    /**
     * The new record takes the current guestId as its agent. When this device has no id yet,
     * SaveListener rewrites the agent after the document is created.
     */
    public void saveResponse(String gName, int confirm) {
        Map<String, Object> guest = new HashMap<>();
        guest.put("agent", guestId);
        guest.put("name", gName);
        guest.put("confirm", confirm);
        // The event document id is "event" followed by the number stored under "eventNumber" in
        // the "profile" preferences.
        firestore.collection("events").document("event" + eventNumber)
                .collection("guests")
                .add(guest)
                .addOnSuccessListener(new SaveListener(this, confirm, gName))
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        localizer.showErrorToast(
                                "Error al guardar RSVP",
                                "RSVP saving error",
                                "Erro ao salvar o RSVP",
                                "Erreur de sauvegarde de RSVP",
                                "Fehler beim Speichern von u.A.w.g.",
                                "Ошибка при сохранении RSVP",
                                context);
                        AppLog.error(logTag, "Error updating document", e);
                    }
                });
    }
    /**
     * Only name and confirm change; the agent set at creation is left as it was.
     */
    public void updateResponse(String docId, String gName, int confirm) {
        firestore.collection("events").document("event" + eventNumber)
                .collection("guests")
                .document(docId)
                .update("name", gName, "confirm", confirm)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(@NonNull Void aVoid) {
                        localizer.showSuccessToast(
                                "Has actualizado RSVP",
                                "You have updated the RSVP",
                                "Você atualizou o RSVP",
                                "Vous avez actualisé RSVP",
                                "Du hast u.A.w.g. aktualisiert",
                                "Вы обновили RSVP",
                                context
                        );
                        // Only confirmations are announced, never declines. context must be an
                        // Rsvp activity for this cast to hold.
                        if (confirm == 1) {
                            ((Rsvp) context).announceConfirmation(gName, docId);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        localizer.showErrorToast(
                                "Error al actualizar RSVP",
                                "RSVP updating error",
                                "Erro ao atualizar o RSVP",
                                "Erreur d'actualisation de RSVP",
                                "Fehler bei der Aktualisierung von u.A.w.g.",
                                "Ошибка при обновлении RSVP",
                                context);
                        AppLog.error(logTag, "Error updating document", e);
                    }
                });
    }

    @Override
    public int getItemCount() {
        // guests must be non-null whenever the list is shown.
        return guests.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RsvpViewHolder svh = (RsvpViewHolder) holder;
        // Every guest map needs a "name" entry, since toString() is called on it directly. The
        // placeholder names "[admin]" and "[demo]" are shown as a localized "You" instead.
        if ( guests.get(position).get("name").toString().equals("[admin]") || guests.get(position).get("name").toString().equals("[demo]")) {
            svh.nameEditText.setText(
                    localizer.localize("Tu", "You", "Você", "Vous", "Du", "Вы", context));
        } else {
            svh.nameEditText.setText(
                    guests.get(position).get("name").toString());
        }
        localizer.applyFont(svh.nameEditText, "demi", context);
        localizer.applyFont(svh.confirmButton, "bold", context);
        localizer.applyFont(svh.declineButton, "bold", context);
        localizer.styleRoundedEditText(svh.nameEditText, 25);
        // confirm is read through toString() and Integer.valueOf so that any stored numeric type
        // compares as an int. Every branch sets all three visibilities because holders are
        // recycled and would otherwise keep the previous row's state.
        if (guests.get(position).get("confirm") != null && Integer.valueOf(guests.get(position).get("confirm").toString()) == 1) {
            svh.statusIcon.setImageResource(R.drawable.confirmed);
            svh.statusIcon.setColorFilter(Color.argb(255, 76, 218, 100));
            // A confirmed row keeps only the decline button, so the answer can still be switched.
            // The declined branch below mirrors this.
            svh.confirmButton.setVisibility(View.GONE);
            svh.declineButton.setVisibility(View.VISIBLE);
            svh.container.setVisibility(View.GONE);
        } else if (guests.get(position).get("confirm") != null
                && Integer.valueOf(guests.get(position).get("confirm").toString()) == -1) {
            svh.statusIcon.setImageResource(R.drawable.declined);
            svh.statusIcon.setColorFilter(Color.argb(255, 251, 0, 73));
            svh.confirmButton.setVisibility(View.VISIBLE);
            svh.declineButton.setVisibility(View.GONE);
            svh.container.setVisibility(View.GONE);
        } else {
            svh.statusIcon.setImageResource(R.drawable.user);
            svh.confirmButton.setVisibility(View.VISIBLE);
            svh.declineButton.setVisibility(View.VISIBLE);
            svh.container.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rsvp_item, parent, false);
        RsvpViewHolder viewHolder = new RsvpViewHolder(view);
        return viewHolder;
    }
    /**
     * Click listeners are attached once per holder rather than on each bind. They read the typed
     * name only at click time, so any edit made after binding is used.
     */
    public class RsvpViewHolder extends RecyclerView.ViewHolder {
        EditText nameEditText;
        ImageView statusIcon;
        Button confirmButton;
        Button declineButton;
        LinearLayout container;
        public RsvpViewHolder(@NonNull View itemView) {
            super(itemView);
            nameEditText = (EditText) itemView.findViewById(R.id.guestEditText);
            statusIcon = (ImageView) itemView.findViewById(R.id.editTextIcon);
            confirmButton = (Button) itemView.findViewById(R.id.confirmButton);
            declineButton = (Button) itemView.findViewById(R.id.declineButton);
            container = (LinearLayout) itemView.findViewById(R.id.view0);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    String gName = nameEditText.getText().toString();
                    submitResponse(getAdapterPosition(), gName, 1);
                }
            });
            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    String gName = nameEditText.getText().toString();
                    submitResponse(getAdapterPosition(), gName, -1);
                }
            });
//            Spanish, English, Portuguese, French, German, Russian
            confirmButton.setText(localizer.localize(
                    "CONFIRMAR",
                    "CONFIRM",
                    "CONFIRMAR",
                    "ACCEPTER",
                    "BESTÄTIGEN",
                    "ПОДТВЕРДИТЬ",
                    context));
            declineButton.setText(localizer.localize(
                    "RECHAZAR",
                    "DECLINE",
                    "RECUSAR",
                    "REJETER",
                    "ABLEHNEN",
                    "ОТМЕНИТЬ",
                    context));
            nameEditText.setHint(localizer.localize(
                    "Nombre completo",
                    "Full name",
                    "Nome completo",
                    "Nom complet",
                    "Voller Name",
                    "Полное имя",
                    context));
            localizer.styleWhiteButton(confirmButton);
            localizer.styleWhiteButton(declineButton);
        }
    }
}
