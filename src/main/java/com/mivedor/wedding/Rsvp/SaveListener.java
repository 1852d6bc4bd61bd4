package com.mivedor.wedding.Rsvp;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.mivedor.wedding.AppLog;

/**
 * Handles a successful add() of a new guest record and decides whether this device already owns a
 * record.
 */
class SaveListener implements OnSuccessListener<DocumentReference> {
    final RsvpAdapter adapter;
    final int confirmValue;
    final String guestName;

    SaveListener(RsvpAdapter adapter, int confirm, String gName) {
        this.adapter = adapter;
        this.confirmValue = confirm;
        this.guestName = gName;
    }

    @Override
    public void onSuccess(@NonNull DocumentReference documentReference) {
        AppLog.debug(adapter.logTag, "guestId2: " + adapter.guestId);
        // A guestId longer than five characters counts as already assigned. A shorter value,
        // including the default read at startup, means this is the first save from this device.
        if (adapter.guestId.length() > 5) {
            adapter.localizer.showSuccessToast(
                    "Has guardado Rsvp",
                    "You have saved the RSVP",
                    "Você salvou o RSVP",
                    "Vous avez sauvegardé RSVP",
                    "Du hast u.A.w.g. gespeichert",
                    "Вы сохранили RSVP",
                    adapter.context);
            // The new document's own id is announced here, not guestId.
            if (confirmValue == 1) {
                ((Rsvp) adapter.context).announceConfirmation(guestName, documentReference.getId());
            }
        } else {
            // First save from this device: remember the new document as the guest's own record
            adapter.localizer.saveStringPreference("guestId", documentReference.getId(), adapter.context);
            // The field is updated as well as the preference, so later saves in this session take
            // the first branch.
            adapter.guestId = documentReference.getId();
            ((Rsvp) adapter.context).loadGuests();
            // The document was created with the previous short guestId as its agent, so the agent
            // is set to the document's own id. The reload above is started without waiting for
            // this write.
            adapter.firestore.collection("events").document("event" + adapter.eventNumber)
                    .collection("guests")
                    .document(adapter.guestId)
                    .update("agent", adapter.guestId)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(@NonNull Void result) {
                            adapter.localizer.showSuccessToast(
                                    "Has actualizado RSVP",
                                    "You have updated the RSVP",
                                    "Você atualizou o RSVP",
                                    "Vous avez actualisé RSVP",
                                    "Du hast u.A.w.g. aktualisiert",
                                    "Вы обновили RSVP",
                                    adapter.context
                            );
                            // The announcement waits for the agent update. If that update fails,
                            // no announcement is made.
                            if (confirmValue == 1) {
                                ((Rsvp) adapter.context).announceConfirmation(guestName, adapter.guestId);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            adapter.localizer.showErrorToast(
                                    "Error al actualizar RSVP",
                                    "RSVP updating error",
                                    "Erro ao atualizar o RSVP",
                                    "Erreur d'actualisation de RSVP",
                                    "Fehler bei der Aktualisierung von u.A.w.g.",
                                    "Ошибка при обновлении RSVP",
                                    adapter.context);
                            AppLog.error(adapter.logTag, "Error updating document", e);
                        }
            });
        }
    }
}
