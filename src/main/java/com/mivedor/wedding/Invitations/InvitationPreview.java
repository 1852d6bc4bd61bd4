/*
 * Chooses the image source once, in onCreate, and does nothing more until the close button ends
 * the activity.
 */
package com.mivedor.wedding.Invitations;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;
import com.squareup.picasso.Target;

import java.util.ArrayList;

/**
 * Shows an invitation full screen: the editor's rendering from the "invitationImageArray" JPEG
 * bytes, or a gallery row's image from the "invitationImage" URL. The close button finishes.
 */
public class InvitationPreview extends AppCompatActivity {

    WeddingViewHelper utils = new WeddingViewHelper();
    /**
     * Holds the Picasso targets passed to loadImageIntoView; as a field they stay referenced for
     * as long as this activity exists.
     */
    final ArrayList<Target> picassoTargets = new ArrayList<>();
    ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invitation_preview);
        imageView = findViewById(R.id.imageView);
        ImageButton closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The byte extra takes priority. When it is present, the URL extra is never read.
        byte[] bytes = getIntent().getByteArrayExtra("invitationImageArray");
        if (bytes != null) {
            // Decodes the whole array at once on the main thread. If the bytes cannot be decoded,
            // decodeByteArray returns null and the view is left without an image.
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        } else {
            // When neither extra is set, the null URL is passed to the helper unchanged.
            utils.loadImageIntoView(getIntent().getStringExtra("invitationImage"), "emptyfullscreenphoto", imageView, picassoTargets, false, this);
        }
        utils.setFullscreenSystemUi(getWindow());
    }
}
