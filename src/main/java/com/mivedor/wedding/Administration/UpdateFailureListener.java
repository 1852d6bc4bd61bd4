/*
 * Handles a failed update of an existing invitation document. It logs the error, closes the save
 * dialog, restores the save button and shows an update-specific error toast. currentInvitation
 * keeps its previous link and id, so a retry updates the same document.
 */
package com.mivedor.wedding.Administration;

import com.google.android.gms.tasks.OnFailureListener;
import com.mivedor.wedding.AppLog;

class UpdateFailureListener implements OnFailureListener {
    final BranchLinkCallback callback;

    UpdateFailureListener(BranchLinkCallback branchCallbackReference) {
        callback = branchCallbackReference;
    }

    @Override
    public void onFailure(Exception e) {
        AppLog.log(callback.invite.logTag, "Error updating document" + e);

        callback.invite.progressDialog.dismiss();

        callback.invite.uiHelper.resetLoadingButton(callback.invite.saveButton, callback.invite.saveProgress, 76, 218, 100);

        callback.invite.uiHelper.showErrorToast("Error al actualizar la invitación", "Invitation updating error", "Erro ao atualizar o convite", "Erreur d'actualisation de l'invitation", "Bei der Aktualisierung der Einladung ist ein Fehler aufgetreten", "Ошибка при обновлении приглашение", callback.invite.getBaseContext());
    }
}
