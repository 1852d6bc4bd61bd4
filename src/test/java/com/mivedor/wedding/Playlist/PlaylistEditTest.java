/*
 * Checks the playlist screens. The organiser creates a playlist with its switches, renames it,
 * adds a track through the add screen and deletes the playlist; a guest may add tracks only to a
 * playlist marked open. Playlists and tracks are separate collections under the event, and tests
 * find generated ids by title with idOf. The event begins with one playlist (pl1, Party, number 1)
 * holding two tracks, so the first playlist created gets number 2.
 */
package com.mivedor.wedding.Playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirestoreBackend;
import com.mivedor.wedding.AppTestBase;
import com.mivedor.wedding.Menu.Menu;
import com.mivedor.wedding.Photos.PhotosEditTest;
import com.mivedor.wedding.R;
import com.mivedor.wedding.Rsvp.Installation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlaylistEditTest extends AppTestBase {

    /**
     * Playlist titles and tracks sit in separate subcollections under the event's playlists
     * documents.
     */
    private static final String PLAYLISTS = EVENT_DOC + "/playlists/titles/playlists";
    private static final String TRACKS = EVENT_DOC + "/playlists/tracks/tracks";

    private static Playlist openPlaylists(Menu menu) {
        clickRowWithText(menu.findViewById(R.id.listView), "Playlist");
        return next(menu, Playlist.class);
    }

    /**
     * Sets the title, taps save and idles so the write lands before the backend is read.
     */
    private static void save(PlaylistEdit edit, String title) {
        ((EditText) edit.findViewById(R.id.titleEditText)).setText(title);
        edit.findViewById(R.id.saveButton).performClick();
        idle();
    }

    /** Id of the document whose title is the given one. */
    private static String idOf(String collection, String title) {
        // Linear scan returning the first document with that title, or null if there is none, in
        // which case a following get asks for "collection/null".
        for (String id : FirestoreBackend.list(collection)) {
            if (title.equals(FirestoreBackend.get(collection + "/" + id).get("title"))) {
                return id;
            }
        }
        return null;
    }

    @Test
    public void adminCreatesEditsFillsAndDeletesAPlaylist() {
        Playlist playlists = openPlaylists(login("2468-1357", "Anna&Ben2025", Menu.class));
        // A playlist row shows its tracks in one text, one "title – artist" per line.
        assertTrue(showsText(playlists.findViewById(R.id.listView), "First Dance – The Quartet\nDancing Night – Disco Band"));
        playlists.findViewById(R.id.editButton).performClick();
        PlaylistEdit edit = next(playlists, PlaylistEdit.class);
        // After these two taps the saved document has votes true and open true; deleted starts
        // false.
        edit.findViewById(R.id.votesButton).performClick();
        edit.findViewById(R.id.suggestionsButton).performClick();
        save(edit, "Dinner");
        String id = idOf(PLAYLISTS, "Dinner");
        Map<String, Object> playlist = FirestoreBackend.get(PLAYLISTS + "/" + id);
        assertEquals("Dinner", playlist.get("title"));
        assertEquals(true, playlist.get("votes"));
        assertEquals(true, playlist.get("open"));
        // Number 2 follows the existing playlist's 1; tracks refer to a playlist by this number,
        // not by document id.
        assertEquals(2, ((Number) playlist.get("number")).intValue());
        assertEquals(false, playlist.get("deleted"));

        // Saving again updates the same document rather than adding one, as the count of two
        // shows.
        save(edit, "Dinner music");
        assertEquals("Dinner music", FirestoreBackend.get(PLAYLISTS + "/" + id).get("title"));
        assertEquals(2, FirestoreBackend.list(PLAYLISTS).size());

        edit.findViewById(R.id.addTrackButton).performClick();
        // The add button finishes the editor while starting the add screen for this playlist.
        assertTrue(edit.isFinishing());
        PlaylistAdd add = next(edit, PlaylistAdd.class);
        ((EditText) add.findViewById(R.id.titleEditText)).setText("Moon River");
        ((EditText) add.findViewById(R.id.artistEditText)).setText("Andy Williams");
        add.findViewById(R.id.saveButton).performClick();
        idle();
        Map<String, Object> track = FirestoreBackend.get(TRACKS + "/" + idOf(TRACKS, "Moon River"));
        assertEquals("Andy Williams", track.get("artist"));
        // The track's playlist field holds the playlist's number.
        assertEquals(2, ((Number) track.get("playlist")).intValue());
        assertEquals("You have added the track", latestToast());
        assertTrue(add.isFinishing());

        clickRowWithText(playlists.findViewById(R.id.listView), "Dinner music");
        edit = next(playlists, PlaylistEdit.class);
        // Reopening the renamed playlist lists only the new track.
        assertEquals(1, ((RecyclerView) edit.findViewById(R.id.listView)).getAdapter().getItemCount());
        assertTrue(showsText(edit.findViewById(R.id.listView), "Moon River"));
        edit.findViewById(R.id.deleteButton).performClick();
        PhotosEditTest.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete");
        // Deletion only flags the document with deleted true, and the list shows one playlist
        // again.
        assertEquals(true, FirestoreBackend.get(PLAYLISTS + "/" + id).get("deleted"));
        assertTrue(edit.isFinishing());
        assertEquals(1, ((RecyclerView) playlists.findViewById(R.id.listView)).getAdapter().getItemCount());
    }

    @Test
    public void tracksNeedASavedPlaylistAndATitle() {
        Playlist playlists = openPlaylists(login("2468-1357", "Anna&Ben2025", Menu.class));
        playlists.findViewById(R.id.editButton).performClick();
        PlaylistEdit edit = next(playlists, PlaylistEdit.class);
        // Before the first save there is no playlist to attach tracks to, so add only shows a
        // toast; an empty title then saves nothing.
        edit.findViewById(R.id.addTrackButton).performClick();
        assertEquals("Save the playlist before adding tracks", latestToast());
        assertNull(shadowOf(edit).getNextStartedActivity());
        save(edit, "");
        assertEquals(1, FirestoreBackend.list(PLAYLISTS).size());

        save(edit, "Dinner");
        edit.findViewById(R.id.addTrackButton).performClick();
        PlaylistAdd add = next(edit, PlaylistAdd.class);
        ((EditText) add.findViewById(R.id.artistEditText)).setText("Andy Williams");
        add.findViewById(R.id.saveButton).performClick();
        idle();
        assertEquals(2, FirestoreBackend.list(TRACKS).size());
        assertTrue(!add.isFinishing());
    }

    @Test
    public void aGuestAddsTracksToAPublicPlaylistOnly() {
        // A guest id is stored for the event before the guest login.
        profile().edit().putString("guestId" + EVENT, "gGuest01x").apply();
        Menu menu = login("1234-5678", null, Menu.class);
        Playlist playlists = openPlaylists(menu);
        assertEquals(android.view.View.INVISIBLE, playlists.findViewById(R.id.editButton).getVisibility());
        clickRowWithText(playlists.findViewById(R.id.listView), "Party");
        PlaylistAdd add = next(playlists, PlaylistAdd.class);
        // A guest's tap on an open playlist goes straight to the add screen, carrying that
        // playlist's number.
        assertEquals(1, add.getIntent().getIntExtra("playlistNumber", 0));

        // Merging open false into pl1 closes it; after idle the screen has the change, and tapping
        // Party starts nothing.
        FirestoreBackend.set(PLAYLISTS + "/pl1", java.util.Collections.<String, Object>singletonMap("open", false), true);
        idle();
        clickRowWithText(playlists.findViewById(R.id.listView), "Party");
        assertNull(shadowOf(playlists).getNextStartedActivity());
    }
}
