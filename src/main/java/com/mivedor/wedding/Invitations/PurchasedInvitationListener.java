/*
 * Completion callback for the upload of a purchased invitation's rendering. All of its state lives
 * on the InvitationEditor it was built with: it reads the editor's text and color items,
 * invitation map, document id and event number, and writes back the image URL, the purchased flag
 * and the unsaved-change marker. On failure it calls editor.saveAndPurchase again with the same
 * bitmap and counts attempts in editor.saveRetries. Every outcome except a retry ends in finish,
 * which exports the bitmap and restores the purchase button.
 */
package com.mivedor.wedding.Invitations;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FieldValue;
import com.mivedor.wedding.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Finishes a purchased invitation once its rendering is uploaded: writes the "digital invitations"
 * document (the saved one when the editor has its id, a new one otherwise) with purchased true and
 * the new image URL, then exports the picture to the device. A failed upload is retried twice, then
 * the picture is at least exported.
 */
class PurchasedInvitationListener implements OnCompleteListener<Uri> {

    private final InvitationEditor editor;
    private final Bitmap bitmap;

    PurchasedInvitationListener(InvitationEditor editor, Bitmap bitmap) {
        this.editor = editor;
        this.bitmap = bitmap;
    }

    @Override
    public void onComplete(Task<Uri> task) {
        if (!task.isSuccessful()) {
            AppLog.log(editor.logTag, "purchased upload failed:" + task.getException());
            // With saveRetries at 0 or 1 another upload is started. At 2 the failure path ends, so
            // one bitmap gets at most three upload attempts.
            if (editor.saveRetries < 2) {
                editor.saveRetries++;
                editor.saveAndPurchase(bitmap);
            } else {
                finish();
            }
            return;
        }
        ArrayList<Map<String, Object>> texts = new ArrayList<>();
        for (Map<String, Object> text : editor.textItems) {
            // Drops placeholder texts whose value is exactly "[add]". Items with no "text" value
            // are kept.
            if (text.get("text") == null || !text.get("text").toString().equals("[add]")) {
                texts.add(text);
            }
        }
        Map<String, Object> invitation = new HashMap<>();
        invitation.put("texts", texts);
        invitation.put("images", editor.colorItems);
        invitation.put("price", editor.invitationMap.get("price"));
        invitation.put("purchaseId", editor.invitationMap.get("purchaseId"));
        invitation.put("saved", true);
        invitation.put("purchased", true);
        // The finished task's download URL becomes the stored image and is also copied into
        // invitationMap below.
        invitation.put("image", task.getResult().toString());
        invitation.put("date", FieldValue.serverTimestamp());
        CollectionReference invitations = editor.firestore.collection("events").document("event" + editor.eventNumber).collection("digital invitations");
        // A non-empty documentId overwrites that document with set, replacing all of its fields.
        // An empty one creates a document with a generated id. Neither write is awaited before
        // finish runs.
        if (editor.documentId.length() > 0) {
            invitations.document(editor.documentId).set(invitation);
        } else {
            invitations.add(invitation);
        }
        editor.invitationMap.put("image", task.getResult().toString());
        editor.purchased = true;
        editor.hasUnsavedChanges = 0;
        editor.utils.cancelNotification("purchaseInvitationNotification", editor.getBaseContext());
        finish();
    }

    /**
     * Shared end of the success path and the final failure: the picture is exported even after the
     * last failed upload. Then the saving dialog closes if one exists, and the purchase button
     * leaves its loading state.
     */
    private void finish() {
        editor.saveBitmapToGallery(bitmap);
        if (editor.savingDialog != null) {
            editor.savingDialog.dismiss();
        }
        editor.utils.resetLoadingButton(editor.purchaseButton, editor.purchaseProgress, 76, 218, 100);
    }
}
