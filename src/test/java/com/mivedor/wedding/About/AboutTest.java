/*
 * Robolectric tests of the love-story screen and its editor, reached from the menu after login. A
 * guest reads the section and toggles a like; an admin creates, updates and illustrates the
 * section; and the editor's refusals are checked. Each test reads and writes backend documents
 * through FirestoreBackend and checks both the stored fields and what the open screens show. The
 * gallery picker is answered with a generated one-colour PNG, and uploaded images are read back
 * from the storage root, so image checks compare centre-pixel colours instead of exact bytes.
 */
package com.mivedor.wedding.About;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.firestore.FirestoreBackend;
import com.mivedor.wedding.AppTestBase;
import com.mivedor.wedding.Menu.Menu;
import com.mivedor.wedding.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutTest extends AppTestBase {

    /**
     * Reads the shown text of a TextView by id. A view of another type throws ClassCastException,
     * and a missing id ends in NullPointerException at getText.
     */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Answers the gallery picker the activity opened with an image file (4:3) the test wrote. */
    public static void pickImage(Activity activity, int color) throws Exception {
        // Defaults to a width of 400, so the picked image is 400 by 300.
        pickImage(activity, color, 400);
    }

    /**
     * Takes the next activity the screen started for a result and requires it to be a pick intent.
     * It writes a solid-colour PNG into the cache directory and returns the file's Uri as
     * RESULT_OK. If nothing was started for a result, request is null and the method throws.
     */
    public static void pickImage(Activity activity, int color, int width) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        // Height is width * 3 / 4 in integer arithmetic, e.g. 400 gives 300, and a width of 402
        // rounds down to 301.
        Bitmap bitmap = Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("picked", ".png", context().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality of 100, so the decoded file keeps the erased
            // colour exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Idles after delivering the result so the screen's handling of it can run before the
        // caller continues.
        idle();
    }

    /** The uploaded object of the Storage stand-in at the given path. */
    public static Bitmap stored(String path) {
        // Reads the file at that path under FirestoreBackend.storageRoot() and decodes it. A read
        // failure fails the test as an AssertionError, while bytes that do not decode give null.
        try {
            byte[] bytes = java.nio.file.Files.readAllBytes(new File(FirestoreBackend.storageRoot(), path).toPath());
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Logs in with the given code and title, taps the menu row labelled Love story, and returns
     * the About activity that tap started. Guest logins pass null as the title.
     */
    private static About openAbout(String code, String title) {
        Menu menu = login(code, title, Menu.class);
        clickRowWithText(menu.findViewById(R.id.listView), "Love story");
        return next(menu, About.class);
    }

    /**
     * Stores a guest id under guestId plus the event key before login. The seeded document ab1
     * starts at three likes, so one tap raises it to 4 and a second tap lowers it back to 3, in
     * both the stored count and the label.
     */
    @Test
    public void guestReadsAboutAndLikesIt() {
        profile().edit().putString("guestId" + EVENT, "gGuest001").apply();
        About about = openAbout("1234-5678", null);
        assertEquals("Anna & Ben", text(about, R.id.firstTitle));
        assertEquals("15.06.2030", text(about, R.id.secondTitle));
        assertEquals("Welcome to our wedding!", text(about, R.id.aboutTextView));
        assertEquals("3", text(about, R.id.likeTitle));
        // The guest code leaves the edit button invisible.
        assertEquals(View.INVISIBLE, about.findViewById(R.id.editButton).getVisibility());
        ImageView photo = about.findViewById(R.id.aboutImageView);
        // The photo arrives asynchronously, so the test waits until the view has a drawable.
        waitFor(() -> photo.getDrawable() != null);

        about.findViewById(R.id.likeButton).performClick();
        idle();
        // Likes are stored as a long, hence 4L, which is the seeded 3 plus one.
        assertEquals(4L, FirestoreBackend.get(EVENT_DOC + "/about/ab1").get("likes"));
        assertEquals("4", text(about, R.id.likeTitle));
        // A second tap on the same button takes the like back.
        about.findViewById(R.id.likeButton).performClick();
        idle();
        assertEquals(3L, FirestoreBackend.get(EVENT_DOC + "/about/ab1").get("likes"));
        assertEquals("3", text(about, R.id.likeTitle));
    }

    /**
     * Deletes the seeded document first, so the screen starts in its empty state with the add
     * button.
     */
    @Test
    public void adminWritesAboutHidesLikesAndUploadsAPhoto() throws Exception {
        FirestoreBackend.delete(EVENT_DOC + "/about/ab1");
        About about = openAbout("2468-1357", "Anna&Ben2025");
        assertEquals("Add text and photo to the section", text(about, R.id.emptyTextView));
        about.findViewById(R.id.emptyButton).performClick();
        AboutEdit edit = next(about, AboutEdit.class);

        ((EditText) edit.findViewById(R.id.firstTitle)).setText("Our story");
        ((EditText) edit.findViewById(R.id.aboutText)).setText("We met in Madrid.");
        edit.findViewById(R.id.saveButton).performClick();
        idle();
        // The new document id is chosen on save, so the test finds it by listing the collection
        // and requires exactly one entry.
        List<String> ids = FirestoreBackend.list(EVENT_DOC + "/about");
        assertEquals(1, ids.size());
        String doc = EVENT_DOC + "/about/" + ids.get(0);
        Map<String, Object> saved = FirestoreBackend.get(doc);
        assertEquals("We met in Madrid.", saved.get("text"));
        // A first save stores an empty photo and zero likes alongside the text.
        assertEquals("", saved.get("photo"));
        assertEquals(0L, saved.get("likes"));
        assertEquals("You have saved the information", latestToast());
        // The About screen still open underneath shows the saved text without being reopened.
        assertEquals("We met in Madrid.", text(about, R.id.aboutTextView));

        // second save: the same document is updated, with the like button hidden
        edit.findViewById(R.id.likesButton).performClick();
        // The tap only changes the button label here; the choice reaches the document on the next
        // save as likeState 1.
        assertEquals("Likes disabled", text(edit, R.id.likesButton));
        ((EditText) edit.findViewById(R.id.aboutText)).setText("We met in Madrid in 2019.");
        edit.findViewById(R.id.saveButton).performClick();
        idle();
        // There is still one document, because the second save updates the id created by the
        // first.
        assertEquals(1, FirestoreBackend.list(EVENT_DOC + "/about").size());
        assertEquals("We met in Madrid in 2019.", FirestoreBackend.get(doc).get("text"));
        assertEquals(1L, FirestoreBackend.get(doc).get("likeState"));
        assertEquals("You have updated the information", latestToast());

        edit.findViewById(R.id.galleryButton).performClick();
        pickImage(edit, Color.rgb(20, 180, 60));
        edit.findViewById(R.id.uploadButton).performClick();
        idle();
        assertEquals("You have uploaded the photo", latestToast());
        String url = FirestoreBackend.get(doc).get("photo").toString();
        // The stored photo value is the storage URL of the event's about path followed by a query
        // string.
        assertTrue(url.startsWith(FirestoreBackend.storageUrl("events/event" + EVENT + "/about") + "?"));
        Bitmap uploaded = stored("events/event" + EVENT + "/about");
        // Only the centre pixel is checked, against loose bounds, so scaling or re-encoding of the
        // picked green (20, 180, 60) still passes.
        int pixel = uploaded.getPixel(uploaded.getWidth() / 2, uploaded.getHeight() / 2);
        assertTrue(Color.green(pixel) > 150 && Color.red(pixel) < 60);
        // the About screen below shows the new photo
        ImageView photo = about.findViewById(R.id.aboutImageView);
        // Matching on width ties the shown bitmap to the uploaded one rather than to the earlier
        // photo.
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == uploaded.getWidth());
    }

    /**
     * Returns the ARGB colour at the middle of the view's bitmap, or 0 when the view holds no
     * BitmapDrawable, so waiting for a non-zero value waits for an image. A fully transparent
     * black centre pixel would also read 0.
     */
    private static int centre(ImageView view) {
        Bitmap bitmap = view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
        return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Replaces the About photo, then the menu's main image, in one session; each screen that is
     * already open must show the new colour where the old image stood. idleFor(3000) after login
     * gives the menu idle time before the row is opened.
     */
    @Test
    public void newAboutPhotoAndMainImageShowAtOnceWhereOldOnesStood() throws Exception {
        Menu menu = login("2468-1357", "Anna&Ben2025", Menu.class);
        idleFor(3000);
        clickRowWithText(menu.findViewById(R.id.listView), "Love story");
        About about = next(menu, About.class);
        ImageView photo = about.findViewById(R.id.aboutImageView);
        waitFor(() -> centre(photo) != 0);
        about.findViewById(R.id.editButton).performClick();
        AboutEdit edit = next(about, AboutEdit.class);
        edit.findViewById(R.id.galleryButton).performClick();
        pickImage(edit, Color.rgb(20, 180, 60));
        edit.findViewById(R.id.uploadButton).performClick();
        idle();
        // Green (20, 180, 60) at the centre shows the About view swapped to the new upload without
        // reopening.
        waitFor(() -> Color.green(centre(photo)) > 150 && Color.red(centre(photo)) < 60);

        ImageView main = menu.findViewById(R.id.mainImage);
        waitFor(() -> centre(main) != 0);
        // The main image is changed through the Administration entry's Main image row, which opens
        // FullScreenCrop.
        com.mivedor.wedding.Other.FullScreenCrop crop = openAdministrationRow(menu, "Main image", com.mivedor.wedding.Other.FullScreenCrop.class);
        crop.findViewById(R.id.galleryButton).performClick();
        pickImage(crop, Color.rgb(30, 40, 200));
        crop.findViewById(R.id.uploadButton).performClick();
        idle();
        // Blue (30, 40, 200) at the centre shows the menu picked up the new main image.
        waitFor(() -> Color.blue(centre(main)) > 150 && Color.red(centre(main)) < 60);
    }

    /**
     * Checks the editor's guards on an empty section. An empty save writes nothing, focuses the
     * text field and recolours its label. Upload is refused before any save, and after a save it
     * is still refused until a photo is picked.
     */
    @Test
    public void editorRefusesEmptyTextAndUploadsBeforeSaveOrPick() {
        FirestoreBackend.delete(EVENT_DOC + "/about/ab1");
        About about = openAbout("2468-1357", "Anna&Ben2025");
        about.findViewById(R.id.emptyButton).performClick();
        AboutEdit edit = next(about, AboutEdit.class);
        // Keeps the label colour from before the failed save, so the change of colour can be
        // detected.
        int labelColor = ((TextView) edit.findViewById(R.id.aboutTextLabel)).getCurrentTextColor();

        edit.findViewById(R.id.saveButton).performClick();
        idle();
        assertTrue(FirestoreBackend.list(EVENT_DOC + "/about").isEmpty());
        assertTrue(edit.findViewById(R.id.aboutText).hasFocus());
        assertNotEquals(labelColor, ((TextView) edit.findViewById(R.id.aboutTextLabel)).getCurrentTextColor());

        edit.findViewById(R.id.uploadButton).performClick();
        // Upload before the first save is refused with a toast.
        assertEquals("Enter and save the information before uploading a photo", latestToast());

        ((EditText) edit.findViewById(R.id.aboutText)).setText("Hello");
        edit.findViewById(R.id.saveButton).performClick();
        idle();
        // saved, but no photo picked yet: the photo from the intent is not uploaded again
        edit.findViewById(R.id.uploadButton).performClick();
        assertEquals("Select a photo to upload", latestToast());
    }

    /**
     * Builds the About activity by hand from the intent the menu started, so the test can drive it
     * through pause, stop and destroy. A later write to ab1 must leave the destroyed screen
     * showing the seeded text.
     */
    @Test
    public void aClosedAboutNoLongerFollowsTheDocument() {
        Menu menu = login("2468-1357", "Anna&Ben2025", Menu.class);
        clickRowWithText(menu.findViewById(R.id.listView), "Love story");
        ActivityController<About> screen = Robolectric.buildActivity(About.class, shadowOf(menu).getNextStartedActivity()).setup();
        idle();
        screen.pause().stop().destroy();
        // Merges a new text into ab1, with true as the third argument; a screen still listening
        // would show Changed.
        FirestoreBackend.set(EVENT_DOC + "/about/ab1", Map.of("text", "Changed"), true);
        idle();
        assertEquals("Welcome to our wedding!", text(screen.get(), R.id.aboutTextView));
    }

    /**
     * Cancelling the gallery picker returns RESULT_CANCELED with no data, and the crop view must
     * still hold the image it loaded before.
     */
    @Test
    public void cancellingThePickerKeepsThePhoto() {
        About about = openAbout("2468-1357", "Anna&Ben2025");
        about.findViewById(R.id.editButton).performClick();
        AboutEdit edit = next(about, AboutEdit.class);
        com.lyft.android.scissors.CropView crop = edit.findViewById(R.id.crop_view);
        // Waits until the crop view has an image, so the non-null check afterwards is meaningful.
        waitFor(() -> crop.crop() != null);
        edit.findViewById(R.id.galleryButton).performClick();
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNotNull(crop.crop());
    }
}
