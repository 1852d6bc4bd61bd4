/*
 * Takes the short link that Branch returns for the invitation being saved and writes that
 * invitation to Firestore under events/event<eventNumber>/invitations. An invitation whose
 * currentInvitation already carries an id is updated in place and marked unsent. Any other
 * invitation is added as a new document numbered with nextNumber. The Firestore task's outcome
 * goes to the four listener classes, which read this object's invite and link fields to update the
 * screen.
 */
package com.mivedor.wedding.Administration;

import com.mivedor.wedding.AppLog;

import java.util.HashMap;
import java.util.Map;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

class BranchLinkCallback implements Branch.BranchLinkCreateListener {
    /**
     * Thumbnail URL that saveInvitation passed in. It is stored as the document's linkImage, and
     * the success listeners copy it into currentInvitation.
     */
    final String link;
    /**
     * Activity whose fields this callback and its listeners read and write. Its progressDialog
     * must already exist, because every outcome dismisses it.
     */
    final Invite invite;

    // instance is created in saveInvitation
    BranchLinkCallback(Invite inviteReference, String imageLink) {
        invite = inviteReference;
        link = imageLink;
    }

    @Override
    public void onLinkCreate(String branchUrl, BranchError error) {
        if (error == null) {
            AppLog.log("BRANCH SDK", "got my Branch link to share: " + branchUrl);

            // An id exists only after selectInvitation or a successful add in this session,
            // because startNewInvitation replaces the map without one. That id is what picks
            // update over insert, and an empty id counts as missing.
            if (invite.currentInvitation.get("id") != null && invite.currentInvitation.get("id").toString().length()>0) {
                invite.firestore
                        .collection("events")
                        .document("event" + invite.eventNumber)
                        .collection("invitations")
                        .document(invite.currentInvitation.get("id").toString())
                        .update("text", invite.messageText.getText().toString(),
                                "image", invite.currentInvitation.get("image").toString(),
                                "link", branchUrl,
                                "linkImage", link,
                                "sent", false)
                        .addOnSuccessListener(new UpdateSuccessListener(this, branchUrl))
                        .addOnFailureListener(new UpdateFailureListener(this));
            }else{
                // On the insert path "sent" is not written, and "number" comes from
                // invite.nextNumber. The invitations snapshot listener keeps nextNumber at the
                // highest stored number plus one.
                Map<String, Object> invitation = new HashMap<>();
                invitation.put("text", invite.messageText.getText().toString());
                invitation.put("image", invite.currentInvitation.get("image"));
                invitation.put("link",branchUrl);
                invitation.put("linkImage",link);
                invitation.put("number",invite.nextNumber);

                // Add a new document with a generated ID
                invite.firestore
                        .collection("events")
                        .document("event"+invite.eventNumber)
                        .collection("invitations")
                        .add(invitation)
                        .addOnSuccessListener(new SaveSuccessListener(this, branchUrl))
                        .addOnFailureListener(new SaveFailureListener(this));
            }
        }else{
            // Link creation failed, so nothing is written. The dialog, the save button and the
            // error toast are handled the same way as for a failed Firestore save.
            AppLog.log(invite.logTag,"branch error:"+error);
            invite.progressDialog.dismiss();

            invite.uiHelper.resetLoadingButton(invite.saveButton, invite.saveProgress, 76, 218, 100);

            invite.uiHelper.showErrorToast("Error al guardar la invitación", "Error while saving the invitation", "Erro ao salvar convite", "Erreur de sauvegarde de l'invitation", "Beim Speichern der Einladung ist ein Fehler aufgetreten", "Ошибка при сохранении приглашения", invite.getBaseContext());
        }
    }
}
