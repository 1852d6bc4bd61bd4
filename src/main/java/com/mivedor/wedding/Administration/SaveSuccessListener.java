/*
 * After a successful add, records the Branch link, the thumbnail URL and the new document id in
 * the Invite's currentInvitation. Later saves therefore update this document, and sending and
 * preview are allowed. It then closes the save UI, clears textChanged and shows addLayout so that
 * a new invitation can be started.
 */
package com.mivedor.wedding.Administration;

import android.view.View;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;

class SaveSuccessListener implements OnSuccessListener<DocumentReference> {
    /**
     * Branch short URL. callback.link holds the thumbnail URL, which is a different value.
     */
    final String link;
    final BranchLinkCallback callback;

    SaveSuccessListener(BranchLinkCallback branchCallbackReferencel, String branchUrl) {
        callback = branchCallbackReferencel;
        link = branchUrl;
    }

    @Override
    public void onSuccess(DocumentReference documentReference) {
        callback.invite.currentInvitation.put("link", link);
        callback.invite.currentInvitation.put("linkImage", callback.link);
        callback.invite.currentInvitation.put("id", documentReference.getId());

        callback.invite.progressDialog.dismiss();

        callback.invite.uiHelper.resetLoadingButton(callback.invite.saveButton, callback.invite.saveProgress, 76, 218, 100);
        callback.invite.uiHelper.showSuccessToast("Has guardado la invitación", "You have saved the invitation", "Você salvou convite", "Vous avez sauvegardé l'invitation", "Du hast die Einladung gespeichert", "Вы сохранили приглашение", callback.invite.getBaseContext());

        // при сохранении новой invitation, текущая invitation отмечена как не измененная:
        callback.invite.textChanged = false;

        // показываем addLayout:
        callback.invite.addLayout.setVisibility(View.VISIBLE);
    }
}
