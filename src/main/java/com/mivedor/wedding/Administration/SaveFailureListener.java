/*
 * Handles a failed Firestore add of a new invitation. It logs the error and, through the
 * callback's Invite, closes the save dialog, restores the save button and shows an error toast.
 * currentInvitation is left unchanged, so the user can save again and that save inserts a document
 * again.
 */
package com.mivedor.wedding.Administration;

import com.google.android.gms.tasks.OnFailureListener;
import com.mivedor.wedding.AppLog;

class SaveFailureListener implements OnFailureListener {
    final BranchLinkCallback callback;

    SaveFailureListener(BranchLinkCallback branchCallbackReference) {
        callback = branchCallbackReference;
    }

    @Override
    public void onFailure(Exception e) {
        AppLog.log(callback.invite.logTag, "Error saving document:" + e);

        callback.invite.progressDialog.dismiss();

        callback.invite.uiHelper.resetLoadingButton(callback.invite.saveButton, callback.invite.saveProgress, 76, 218, 100);

        callback.invite.uiHelper.showErrorToast("Error al guardar la invitación", "Error while saving the invitation", "Erro ao salvar convite", "Erreur de sauvegarde de l'invitation", "Beim Speichern der Einladung ist ein Fehler aufgetreten", "Ошибка при сохранении приглашения", callback.invite.getBaseContext());
    }
}
