/*
 * Robolectric tests with native graphics drive the Launch screen, reached from the menu's
 * Invitation row, and the FullScreenCrop uploader. A guest sees the stored invitation image and no
 * edit button. An admin's edit button opens FullScreenCrop to pick and upload an image. The tests
 * then check the toast, the URL stored in the event's images document and the decoded pixels in
 * the fake storage. One test opens FullScreenCrop directly for the main and background images.
 * Another shows that uploading without a new pick leaves the stored launch file unchanged byte for
 * byte.
 */
package com.mivedor.wedding.Launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.firestore.FirestoreBackend;
import com.mivedor.wedding.About.AboutTest;
import com.mivedor.wedding.AppTestBase;
import com.mivedor.wedding.Menu.Menu;
import com.mivedor.wedding.Other.FullScreenCrop;
import com.mivedor.wedding.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest extends AppTestBase {

    /**
     * A null title logs in as a guest, as guestSeesTheInvitationImage does. The admin code is
     * passed together with the event title.
     */
    private static Launch openLaunch(String code, String title) {
        Menu menu = login(code, title, Menu.class);
        clickRowWithText(menu.findViewById(R.id.listView), "Invitation");
        return next(menu, Launch.class);
    }

    @Test
    public void guestSeesTheInvitationImage() {
        // Stores a guest id keyed by the event number before login, as MenuTest's guestMenu also
        // does.
        profile().edit().putString("guestId" + EVENT, "gGuest001").apply();
        Launch launch = openLaunch("1234-5678", null);
        ImageView image = launch.findViewById(R.id.launchImageView);
        waitFor(() -> image.getDrawable() != null);
        // Both views are INVISIBLE rather than GONE: the image is present, so no empty text shows,
        // and a guest gets no edit button.
        assertEquals(View.INVISIBLE, launch.findViewById(R.id.emptyTextView).getVisibility());
        assertEquals(View.INVISIBLE, launch.findViewById(R.id.editButton).getVisibility());
    }

    @Test
    public void adminUploadsTheInvitationImage() throws Exception {
        Launch launch = openLaunch("2468-1357", "Anna&Ben2025");
        launch.findViewById(R.id.editButton).performClick();
        FullScreenCrop crop = next(launch, FullScreenCrop.class);
        assertEquals("INVITATION", AboutTest.text(crop, R.id.navigationTitle));
        crop.findViewById(R.id.galleryButton).performClick();
        // pickImage supplies a red picture 2160 pixels wide. Per the comment below, the picker
        // reads it at half size, giving 1080 x 810, so the centre pixel (540, 405) must still be
        // red.
        AboutTest.pickImage(crop, Color.rgb(200, 30, 40), 2160);
        crop.findViewById(R.id.uploadButton).performClick();
        idle();
        assertEquals("You have uploaded the image", latestToast());
        String path = "events/event" + EVENT + "/launch";
        // The stored URL must start with the storage URL of the path followed by '?', so query
        // parameters come after it.
        assertTrue(FirestoreBackend.get(EVENT_DOC + "/images/launch").get("image").toString().startsWith(FirestoreBackend.storageUrl(path) + "?"));
        // the picker reads the 2160 x 1620 image at half size; the invitation is uploaded uncropped
        Bitmap uploaded = AboutTest.stored(path);
        assertEquals(1080, uploaded.getWidth());
        assertEquals(810, uploaded.getHeight());
        assertTrue(Color.red(uploaded.getPixel(540, 405)) > 150);
    }

    @Test
    public void adminSetsTheMainImageAndTheBackground() throws Exception {
        Menu menu = login("2468-1357", "Anna&Ben2025", Menu.class);
        String[] types = {"main", "background"};
        for (String type : types) {
            // as the Administration row with storyboard FullScreenCrop opens it
            Intent intent = new Intent(menu, FullScreenCrop.class).putExtra("cropImage", type).putExtra("photo", "");
            // setup() runs create, start and resume. idle() then lets the screen's queued work
            // finish before the first click.
            FullScreenCrop crop = Robolectric.buildActivity(FullScreenCrop.class, intent).setup().get();
            idle();
            // Uploading before any pick is refused with a toast, and the loop checks this for each
            // type.
            crop.findViewById(R.id.uploadButton).performClick();
            assertEquals("Select a photo to upload", latestToast());
            crop.findViewById(R.id.galleryButton).performClick();
            AboutTest.pickImage(crop, Color.rgb(30, 40, 200));
            crop.findViewById(R.id.uploadButton).performClick();
            idle();
            assertEquals("You have uploaded the photo", latestToast());
            String path = "events/event" + EVENT + "/" + type;
            assertTrue(FirestoreBackend.get(EVENT_DOC + "/images/" + type).get("image").toString().startsWith(FirestoreBackend.storageUrl(path) + "?"));
            Bitmap uploaded = AboutTest.stored(path);
            // Only the centre pixel's blue channel is checked, which works whatever size the
            // stored image has.
            assertTrue(Color.blue(uploaded.getPixel(uploaded.getWidth() / 2, uploaded.getHeight() / 2)) > 150);
        }
    }

    @Test
    public void invitationUploadNeedsANewlyPickedImage() throws Exception {
        // Reads the seeded launch image straight from the fake storage root before the screen
        // opens, so its bytes can be compared afterwards.
        java.nio.file.Path file = new java.io.File(FirestoreBackend.storageRoot(), "events/event" + EVENT + "/launch").toPath();
        byte[] before = java.nio.file.Files.readAllBytes(file);
        Launch launch = openLaunch("2468-1357", "Anna&Ben2025");
        launch.findViewById(R.id.editButton).performClick();
        FullScreenCrop crop = next(launch, FullScreenCrop.class);
        ImageView current = crop.findViewById(R.id.imageView);
        // The crop screen first shows the current image. Waiting for it means the upload click
        // happens with an image shown but none newly picked.
        waitFor(() -> current.getDrawable() != null);
        crop.findViewById(R.id.uploadButton).performClick();
        idle();
        assertEquals("Select an image to upload", latestToast());
        // Equal bytes show that nothing was written over the stored launch image.
        assertTrue(java.util.Arrays.equals(before, java.nio.file.Files.readAllBytes(file)));
    }
}
