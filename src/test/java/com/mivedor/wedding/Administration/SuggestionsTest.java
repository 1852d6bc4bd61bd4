/*
 * Robolectric tests of the Suggestions screen against the seeded in-memory Firestore. They cover
 * the list's two rows with their vote counts and kinds, a vote that is stored once and then
 * refused with a toast, and a notify-me choice. That choice is kept in a preference list,
 * subscribed as a messaging topic, and shown again when a new Suggestions activity is built from
 * scratch.
 */
package com.mivedor.wedding.Administration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirestoreBackend;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest extends AdminTestBase {

    /**
     * Reads the stored count of seed document s1, which the vote test expects to back the Live
     * photo wall row. The value is cast through Number so any numeric type compares as a long.
     */
    private static long votes() {
        return ((Number) FirestoreBackend.get("suggestions/s1").get("votes")).longValue();
    }

    /**
     * Fetched anew at every use, so each assertion reads the row as it is bound after the latest
     * click and idle().
     */
    private static View liveWall(Suggestions suggestions) {
        return row(suggestions.findViewById(R.id.listView), "Live photo wall");
    }

    private static String label(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theListShowsWithVotesAndKinds() {
        Suggestions suggestions = openRow("Suggestions", Suggestions.class);
        RecyclerView list = suggestions.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("4", label(liveWall(suggestions), R.id.votes));
        assertEquals("Section", label(liveWall(suggestions), R.id.type));
        assertEquals("Feature", label(row(list, "Reminders"), R.id.type));
    }

    @Test
    public void aVoteCountsOnce() {
        Suggestions suggestions = openRow("Suggestions", Suggestions.class);
        liveWall(suggestions).findViewById(R.id.voteButton).performClick();
        idle();
        // The seed count is 4, so one vote gives 5 both in the store and on the row's label.
        assertEquals(5, votes());
        assertEquals("5", label(liveWall(suggestions), R.id.votes));
        assertEquals("VOTED", label(liveWall(suggestions), R.id.voteButton));
        // The second click must leave the count at 5 and only show the already-voted toast.
        liveWall(suggestions).findViewById(R.id.voteButton).performClick();
        idle();
        assertEquals(5, votes());
        assertEquals("You have already voted", latestToast());
    }

    @Test
    public void notifyMeIsRemembered() {
        Suggestions suggestions = openRow("Suggestions", Suggestions.class);
        Button notify = liveWall(suggestions).findViewById(R.id.notifyButton);
        notify.performClick();
        idle();
        assertEquals("We will notify you", label(liveWall(suggestions), R.id.notifyButton));
        // The stored id and the messaging topic share the row id idLiveWall; the topic adds the
        // prefix suggestion.
        assertTrue(new WeddingViewHelper().getStringList("notifiedPurchaseIds", context()).contains("idLiveWall"));
        assertTrue(FirebaseMessaging.subscribedTopics().contains("suggestionidLiveWall"));
        // opened again later, the screen still knows
        Suggestions again = Robolectric.buildActivity(Suggestions.class).setup().get();
        idle();
        assertEquals("We will notify you", label(liveWall(again), R.id.notifyButton));
        // The Reminders row was never chosen, so it keeps the default Notify me label.
        assertEquals("Notify me", label(row(again.findViewById(R.id.listView), "Reminders"), R.id.notifyButton));
    }
}
