/*
 * Tests the guest side of polls: a guest logs in through Installation by confirming a name,
 * reaches Polls from the menu and opens polls whose start state ("new", "answered", "updated") is
 * read from the pollStatus extra of the intent the list starts. Answers are checked in the guest's
 * document under the event's guests collection, found by the id stored in the profile under
 * guestId + EVENT. Some tests change the store directly through FirestoreBackend and call idle()
 * so the open screens pick up the change.
 */
package com.mivedor.wedding.Polls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirestoreBackend;
import com.mivedor.wedding.AppTestBase;
import com.mivedor.wedding.Menu.Menu;
import com.mivedor.wedding.R;
import com.mivedor.wedding.Rsvp.Installation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PollsTest extends AppTestBase {

    private Polls guestOpensPolls() {
        // Logs in with the guest code and no password, which leads to Installation; after
        // confirming the name the profile holds guestId + EVENT, which the tests use to find the
        // guest's document.
        Installation installation = login("1234-5678", null, Installation.class);
        ((EditText) installation.findViewById(R.id.guestEditText)).setText("Paula Guest");
        installation.findViewById(R.id.confirmButton).performClick();
        idle();
        Menu menu = next(installation, Menu.class);
        clickRowWithText(menu.findViewById(R.id.listView), "Polls");
        return next(menu, Polls.class);
    }

    /** Taps the poll in the list and returns the state it opens with. */
    private static String openPoll(Polls polls, String title) {
        clickRowWithText(polls.findViewById(R.id.listView), title);
        // peekNextStartedActivity leaves the intent queued, so next(polls, Poll.class) can still
        // open the same screen afterwards.
        return shadowOf(polls).peekNextStartedActivity().getStringExtra("pollStatus");
    }

    /**
     * Lays the list out so its rows exist, then returns the first row's view with id answer that
     * is an EditText; views of other kinds under that id are skipped, and no match fails the test.
     */
    private static EditText textAnswer(Poll poll) {
        RecyclerView list = poll.findViewById(R.id.listView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            View answer = list.getChildAt(i).findViewById(R.id.answer);
            if (answer instanceof EditText) {
                return (EditText) answer;
            }
        }
        throw new AssertionError("no text answer field");
    }

    @Test
    public void guestAnswersAPollAndItBecomesAnswered() {
        Polls polls = guestOpensPolls();
        assertEquals("new", openPoll(polls, "Menu choice"));
        Poll poll = next(polls, Poll.class);
        assertEquals("Please, answer all the questions and send your form",
                ((TextView) poll.findViewById(R.id.headerTitle)).getText().toString());

        // Fish answers question 1 and the typed text question 2; both are stored in the answers
        // map keyed by the question number as a string.
        clickRowWithText(poll.findViewById(R.id.listView), "Fish");
        EditText text = textAnswer(poll);
        text.requestFocus();
        text.setText("Jazz please");
        poll.findViewById(R.id.confirmButton).performClick();
        idle();
        String id = profile().getString("guestId" + EVENT, "");
        Map<String, Object> answers = (Map<String, Object>) ((Map<String, Object>) FirestoreBackend.get(EVENT_DOC + "/guests/" + id).get("poll1")).get("answers");
        assertEquals("Fish", answers.get("1"));
        assertEquals("Jazz please", answers.get("2"));
        assertEquals("You have sent your answers", latestToast());
        assertTrue(poll.isFinishing());

        // Consumes the intent the first openPoll only peeked at, so the next peek sees the one
        // started by the second tap.
        shadowOf(polls).getNextStartedActivity();
        assertEquals("answered", openPoll(polls, "Menu choice"));
    }

    @Test
    public void aMissingAnswerIsRefused() {
        Polls polls = guestOpensPolls();
        openPoll(polls, "Menu choice");
        Poll poll = next(polls, Poll.class);
        // Only the first question is answered, so sending is refused with a toast and no poll1
        // entry reaches the guest's document.
        clickRowWithText(poll.findViewById(R.id.listView), "Meat");
        poll.findViewById(R.id.confirmButton).performClick();
        idle();
        assertEquals("Please answer all the questions", latestToast());
        String id = profile().getString("guestId" + EVENT, "");
        assertNull(FirestoreBackend.get(EVENT_DOC + "/guests/" + id).get("poll1"));
    }

    @Test
    public void aPollChangedAfterTheAnswerAsksAgain() {
        Polls polls = guestOpensPolls();
        String id = profile().getString("guestId" + EVENT, "");
        Map<String, Object> answered = new HashMap<>();
        // An answer whose updated stamp is earlier than the seed poll's is written into the
        // guest's document, so the list must offer the poll as updated.
        answered.put("poll1", Map.of("answers", Map.of("1", "Fish", "2", "x"), "updated", "2024-12-31 10:00:00"));
        FirestoreBackend.set(EVENT_DOC + "/guests/" + id, answered, true);
        idle();
        assertEquals("updated", openPoll(polls, "Menu choice"));
    }

    @Test
    public void pollsForConfirmedGuestsOnlyWaitForTheConfirmation() {
        Map<String, Object> group = new HashMap<>();
        group.put("group", "confirmed");
        // poll1 is moved to the confirmed group before the guest logs in, so the list starts empty
        // and shows its empty text.
        FirestoreBackend.set(EVENT_DOC + "/polls/poll1", group, true);
        Polls polls = guestOpensPolls();
        assertEquals(0, ((RecyclerView) polls.findViewById(R.id.listView)).getAdapter().getItemCount());
        assertEquals("Polls have not yet appeared", ((TextView) polls.findViewById(R.id.emptyTextView)).getText().toString());

        String id = profile().getString("guestId" + EVENT, "");
        // Once the guest's document gets confirm 1, the already open list shows the poll without
        // being reopened.
        FirestoreBackend.set(EVENT_DOC + "/guests/" + id, Map.of("confirm", 1), true);
        idle();
        assertEquals(1, ((RecyclerView) polls.findViewById(R.id.listView)).getAdapter().getItemCount());
    }
}
