/*
 * Drives the poll editor screen by screen: each test logs in, opens the polls list and either
 * starts a new poll there or opens the seeded poll "Menu choice" in the editor, then types,
 * presses buttons, saves and checks the documents FirestoreBackend holds under the event's polls
 * collection. Rows of the editor's RecyclerView are only reachable after a forced measure and
 * layout, which the row helper does on each call. The seed poll's id is poll1, so a newly created
 * poll is found as the one other id in the collection.
 */
package com.mivedor.wedding.Polls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirestoreBackend;
import com.mivedor.wedding.AppTestBase;
import com.mivedor.wedding.Menu.Menu;
import com.mivedor.wedding.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PollEditTest extends AppTestBase {

    /**
     * Collection path of the event's polls; a poll's document path is POLLS + "/" + its id.
     */
    private static final String POLLS = EVENT_DOC + "/polls";

    /**
     * Logs in to Menu and taps its Polls row; every test in this class starts from the screen this
     * returns.
     */
    private Polls adminOpensPolls() {
        Menu menu = login("2468-1357", "Anna&Ben2025", Menu.class);
        clickRowWithText(menu.findViewById(R.id.listView), "Polls");
        return next(menu, Polls.class);
    }

    /**
     * Taps the seeded poll in the list and presses its edit button, so the editor opens with
     * poll1's stored title, group and two questions.
     */
    private PollEdit adminEditsSeedPoll() {
        Polls polls = adminOpensPolls();
        clickRowWithText(polls.findViewById(R.id.listView), "Menu choice");
        Poll poll = next(polls, Poll.class);
        poll.findViewById(R.id.editButton).performClick();
        return next(poll, PollEdit.class);
    }

    /**
     * Lays the list out at 1080 px wide and up to 20000 px tall before looking up a position,
     * because a RecyclerView that was never laid out has no row views; returns null when the
     * position has no laid-out view.
     */
    private static View row(RecyclerView list, int index) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.getLayoutManager().findViewByPosition(index);
    }

    /** Types into a field as a user does: the field has the focus. */
    private static void type(View field, String text) {
        // The cast below fails the test with ClassCastException if the view is not an EditText.
        field.requestFocus();
        ((EditText) field).setText(text);
    }

    private static void save(PollEdit edit) {
        edit.findViewById(R.id.saveButton).performClick();
        idle();
    }

    /**
     * Drops the seed id and requires exactly one id left, so a save that wrote a second new
     * document fails here rather than passing.
     */
    private static Map<String, Object> onlyNewPoll() {
        List<String> ids = new ArrayList<>(FirestoreBackend.list(POLLS));
        ids.remove("poll1");
        assertEquals(1, ids.size());
        return FirestoreBackend.get(POLLS + "/" + ids.get(0));
    }

    /** A new poll "Drinks" whose question has the option "Wine" and one more, still empty. */
    private PollEdit startDrinksPoll() {
        Polls polls = adminOpensPolls();
        // The list screen's own edit button opens an empty editor for a new poll.
        polls.findViewById(R.id.editButton).performClick();
        PollEdit edit = next(polls, PollEdit.class);
        RecyclerView list = edit.findViewById(R.id.listView);
        type(edit.findViewById(R.id.pollTitle), "Drinks");
        // Row 0 holds the question and row 1 its first option; the add-option click then adds row
        // 2, which is left empty.
        type(row(list, 0).findViewById(R.id.question), "Welcome drink?");
        type(row(list, 1).findViewById(R.id.answer), "Wine");
        edit.findViewById(R.id.addOptionButton).performClick();
        return edit;
    }

    private PollEdit createDrinksPoll() {
        PollEdit edit = startDrinksPoll();
        RecyclerView list = edit.findViewById(R.id.listView);
        type(row(list, 2).findViewById(R.id.answer), "Juice");
        // The free-text answer is stored as the option "[text answer]" after the typed options, as
        // the first test asserts.
        edit.findViewById(R.id.addTextButton).performClick();
        save(edit);
        return edit;
    }

    @Test
    public void adminCreatesAPollWithOptionsAndATextAnswer() {
        PollEdit edit = createDrinksPoll();
        Map<String, Object> poll = onlyNewPoll();
        assertEquals("Drinks", poll.get("title"));
        // Neither the group nor the notifications button was pressed, so "all" and true are the
        // values a new poll is saved with; the poll is numbered 2 and its only question 1.
        assertEquals(2L, poll.get("number"));
        assertEquals("all", poll.get("group"));
        assertEquals(true, poll.get("notifications"));
        Map<String, Object> question = ((List<Map<String, Object>>) poll.get("questions")).get(0);
        assertEquals("Welcome drink?", question.get("question"));
        assertEquals(1L, question.get("questionNumber"));
        assertEquals(List.of("Wine", "Juice", "[text answer]"), question.get("options"));
        assertEquals("You have saved the poll", latestToast());
        // After the first save the editor shows its answers area.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.answersLayout).getVisibility());
    }

    @Test
    public void savingTheNewPollAgainUpdatesIt() {
        // A second save from the same editor must change the document it created; onlyNewPoll
        // fails if a second one appears.
        PollEdit edit = createDrinksPoll();
        type(edit.findViewById(R.id.pollTitle), "Drinks at dinner");
        save(edit);
        assertEquals("Drinks at dinner", onlyNewPoll().get("title"));
    }

    @Test
    public void deletingTheTextFieldCountsAsAChange() {
        PollEdit edit = adminEditsSeedPoll();
        RecyclerView list = edit.findViewById(R.id.listView);
        int field = 0;
        // Advances through positions until one is laid out and holds a DeleteOptionViewHolder,
        // asserting each step stays below the item count so a poll without such a row fails
        // instead of looping forever.
        while (!(row(list, field) != null && list.findViewHolderForAdapterPosition(field) instanceof PollEditAdapter.DeleteOptionViewHolder)) {
            field++;
            assertTrue(field < list.getAdapter().getItemCount());
        }
        row(list, field).findViewById(R.id.deleteButton).performClick();
        // Confirms in the dialog the delete button opened; saving afterwards must give poll1 a new
        // updated stamp.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete");
        save(edit);
        // guests who answered are asked again, as after any other edit
        assertNotEquals("2025-01-01 10:00:00", FirestoreBackend.get(POLLS + "/poll1").get("updated"));
    }

    @Test
    public void adminEditsAPoll() {
        PollEdit edit = adminEditsSeedPoll();
        assertEquals("Menu choice", ((EditText) edit.findViewById(R.id.pollTitle)).getText().toString());
        type(edit.findViewById(R.id.pollTitle), "Dinner menu");
        // One press of the group button is enough to store the group "confirmed"; both questions
        // of the seed poll are kept.
        edit.findViewById(R.id.groupButton).performClick();
        save(edit);
        Map<String, Object> poll = FirestoreBackend.get(POLLS + "/poll1");
        assertEquals("Dinner menu", poll.get("title"));
        assertEquals("confirmed", poll.get("group"));
        assertEquals(2, ((List<?>) poll.get("questions")).size());
        assertEquals("You have updated the poll", latestToast());
    }

    @Test
    public void adminDeletesAPoll() {
        PollEdit edit = adminEditsSeedPoll();
        // Delete asks in a dialog; clicking its Delete text removes poll1 from the store and
        // closes the editor.
        edit.findViewById(R.id.deleteButton).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        View content = sheet.getWindow().getDecorView();
        clickText(content, "Delete");
        idle();
        assertNull(FirestoreBackend.get(POLLS + "/poll1"));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void aPollWithoutTitleOrQuestionIsNotSaved() {
        Polls polls = adminOpensPolls();
        polls.findViewById(R.id.editButton).performClick();
        PollEdit edit = next(polls, PollEdit.class);
        // An empty editor is refused with a toast; then a question with one option but still no
        // title is also not saved, as the store keeps only poll1.
        save(edit);
        assertEquals("Specify at least one question with at least one answer option to save the poll", latestToast());
        RecyclerView list = edit.findViewById(R.id.listView);
        type(row(list, 0).findViewById(R.id.question), "Welcome drink?");
        type(row(list, 1).findViewById(R.id.answer), "Wine");
        save(edit);
        assertEquals(List.of("poll1"), FirestoreBackend.list(POLLS));
    }

    @Test
    public void answersShowHowManyGuestsChoseEachOption() {
        PollEdit edit = adminEditsSeedPoll();
        // Each row is either a question header, which has no answerRating view, or an option shown
        // as "option=count"; in the seed data Meat and the text answer More jazz are chosen once
        // each.
        edit.findViewById(R.id.answersButton).performClick();
        PollAnswers answers = next(edit, PollAnswers.class);
        RecyclerView list = answers.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            TextView rating = row.findViewById(R.id.answerRating);
            rows.add(rating == null ? ((TextView) row.findViewById(R.id.question)).getText().toString()
                    : ((TextView) row.findViewById(R.id.answerText)).getText() + "=" + rating.getText());
        }
        assertEquals(List.of("Main course?", "Fish=0", "Meat=1", "Vegetarian=0", "Song wish?", "More jazz=1"), rows);
    }

    @Test
    public void anOptionLeftEmptyAtSaveCanBeFilledInLater() {
        PollEdit edit = startDrinksPoll();
        RecyclerView list = edit.findViewById(R.id.listView);
        // Saves while row 2 is still empty; the stored options show the empty one is left out, and
        // filling it in and saving again adds Juice.
        save(edit);
        type(row(list, 2).findViewById(R.id.answer), "Juice");
        save(edit);
        Map<String, Object> question = ((List<Map<String, Object>>) onlyNewPoll().get("questions")).get(0);
        assertEquals(List.of("Wine", "Juice"), question.get("options"));
    }

    @Test
    public void aPollDeletedMeanwhileLeavesTheEditorOpen() {
        Polls polls = adminOpensPolls();
        clickRowWithText(polls.findViewById(R.id.listView), "Menu choice");
        Poll poll = next(polls, Poll.class);
        // poll1 is removed from the store while its screen is open; the editor still opens, and
        // after changing every setting and saving it stays open and writes no poll1 back.
        FirestoreBackend.delete(POLLS + "/poll1");
        idle();
        poll.findViewById(R.id.editButton).performClick();
        PollEdit edit = next(poll, PollEdit.class);
        edit.findViewById(R.id.notificationsButton).performClick();
        edit.findViewById(R.id.groupButton).performClick();
        edit.findViewById(R.id.addQuestionButton).performClick();
        type(edit.findViewById(R.id.pollTitle), "Dinner menu");
        save(edit);
        assertFalse(edit.isFinishing());
        assertNull(FirestoreBackend.get(POLLS + "/poll1"));
    }

    /**
     * Depth-first walk of the view tree that clicks each TextView, buttons included, whose text
     * equals the given one; inside a group it does not stop at the first match, so every matching
     * view is clicked.
     */
    private static void clickText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            view.performClick();
            return;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                clickText(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
