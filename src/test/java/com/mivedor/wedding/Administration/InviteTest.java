/*
 * Tests the invitation screen opened from Administration: writing and saving a new message,
 * reusing a saved template, opening the invitation gallery, and the guards against sending unsaved
 * text or saving blank text. The invitations collection starts with one document, inv1, so a new
 * save is found as the only other id. The save helper waits until the save button is enabled again
 * before results are checked.
 */
package com.mivedor.wedding.Administration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirestoreBackend;
import com.mivedor.wedding.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InviteTest extends AdminTestBase {
    /**
     * Path of the event's invitations collection.
     */
    private static final String INVITATIONS = EVENT_DOC + "/invitations";

    private static Map<String, Object> invitation(String id) {
        return FirestoreBackend.get(INVITATIONS + "/" + id);
    }

    /**
     * Returns the first listed id other than inv1, or null when no save created a new document.
     */
    private static String newInvitationId() {
        for (String id : FirestoreBackend.list(INVITATIONS)) {
            if (!id.equals("inv1")) {
                return id;
            }
        }
        return null;
    }

    private static void save(Invite invite) {
        invite.findViewById(R.id.saveButton).performClick();
        // Waits until the save button is enabled again before the test reads any result.
        waitFor(() -> invite.findViewById(R.id.saveButton).isEnabled());
    }

    @Test
    public void aWrittenMessageIsSavedWithALinkAndSent() {
        Invite invite = openRow("Invite guests", Invite.class);
        ((EditText) invite.findViewById(R.id.userText)).setText("Come to our party!");
        save(invite);
        assertEquals("You have saved the invitation", latestToast());
        // The new document gets number 2 and a link to invitation 2 of the event, with the guest
        // password as a query parameter.
        Map<String, Object> saved = invitation(newInvitationId());
        assertEquals("Come to our party!", saved.get("text"));
        assertEquals(2L, ((Number) saved.get("number")).longValue());
        String link = saved.get("link").toString();
        assertTrue(link, link.startsWith("https://invite.example.test/invitation/wed1/2?"));
        assertTrue(link.contains("password=12345678"));
        // After a save, the add layout is shown.
        assertEquals(View.VISIBLE, invite.findViewById(R.id.addLayout).getVisibility());

        // Send opens a dialog of apps. Picking one starts a chooser whose wrapped intent carries
        // the text and the link joined by a newline, and it marks the invitation as sent.
        invite.findViewById(R.id.sendButton).performClick();
        tapInDialog("Messenger");
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Come to our party!\n" + link, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(true, invitation(newInvitationId()).get("sent"));
    }

    @Test
    public void aSavedTemplateIsChosenAndEdited() {
        Invite invite = openRow("Invite guests", Invite.class);
        RecyclerView templates = invite.findViewById(R.id.listViewTemplates);
        // Use copies a saved template's text into the editor. Saving after that updates the
        // template's document inv1 instead of creating another, leaves sent false and keeps a link
        // to number 2.
        row(templates, "Dear friends, join us on 15 June!").findViewById(R.id.useButton).performClick();
        EditText text = invite.findViewById(R.id.userText);
        assertEquals("Dear friends, join us on 15 June!", text.getText().toString());
        text.setText("Dear friends, join us on 16 June!");
        save(invite);
        assertEquals("You have updated the invitation", latestToast());
        assertEquals("Dear friends, join us on 16 June!", invitation("inv1").get("text"));
        assertEquals(false, invitation("inv1").get("sent"));
        assertTrue(invitation("inv1").get("link").toString().startsWith("https://invite.example.test/invitation/wed1/2?"));
        assertNull(newInvitationId());
    }

    @Test
    public void theCreateCardOpensTheInvitationsGallery() {
        Invite invite = openRow("Invite guests", Invite.class);
        RecyclerView strip = invite.findViewById(R.id.listViewInvitations);
        row(strip, "Create your unique invitation").findViewById(R.id.createButton).performClick();
        idle();
        // the gallery belongs to another part of the app: it opens, or the app asks to be updated
        // where that screen is not built in
        Intent gallery = shadowOf(invite).getNextStartedActivity();
        assertTrue(gallery == null ? ShadowDialog.getLatestDialog().isShowing()
                : gallery.getComponent().getClassName().endsWith("Invitations.InvitationsGallery"));
    }

    @Test
    public void nothingIsSentUnsavedNorSavedEmpty() {
        Invite invite = openRow("Invite guests", Invite.class);
        // Send before any save is refused, saving an empty text is refused too, and only the
        // seeded inv1 remains.
        invite.findViewById(R.id.sendButton).performClick();
        assertEquals("To send the invitation, you must first save it", latestToast());
        invite.findViewById(R.id.saveButton).performClick();
        idle();
        assertEquals("You cannot save a blank invitation text", latestToast());
        assertEquals(1, FirestoreBackend.list(INVITATIONS).size());
    }
}
