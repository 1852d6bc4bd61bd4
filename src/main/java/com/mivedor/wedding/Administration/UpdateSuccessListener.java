/*
 * After a successful update, copies the new Branch link and thumbnail into currentInvitation. It
 * sets "sent" to false to match the written document, so uploadImage may delete this thumbnail on
 * the next save. It then closes the save UI and clears textChanged.
 */
package com.mivedor.wedding.Administration;

import com.google.android.gms.tasks.OnSuccessListener;

class UpdateSuccessListener implements OnSuccessListener<Void> {
    /**
     * Branch short URL, as opposed to callback.link, which is the thumbnail URL.
     */
    final String link;
    final BranchLinkCallback callback;

    UpdateSuccessListener(BranchLinkCallback branchCallbackReference, String branchUrl) {
        callback = branchCallbackReference;
        link = branchUrl;
    }

    @Override
    public void onSuccess(Void aVoid) {
        callback.invite.currentInvitation.put("link", link);
        callback.invite.currentInvitation.put("linkImage", callback.link);
        callback.invite.currentInvitation.put("sent", false);

        callback.invite.progressDialog.dismiss();

        callback.invite.uiHelper.resetLoadingButton(callback.invite.saveButton, callback.invite.saveProgress, 76, 218, 100);
        callback.invite.uiHelper.showSuccessToast("Has actualizado la invitación", "You have updated the invitation", "Você atualizou o convite", "Vous avez actualisé l'invitation", "Du hast die Einladung aktualisiert", "Вы обновили приглашение", callback.invite.getBaseContext());

        // при обновлении invitation, текущая invitation отмечена как не измененная:
        callback.invite.textChanged = false;
    }
}
