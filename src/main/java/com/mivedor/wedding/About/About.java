/*
 * Shows an event's "about" page, read live from Firestore. onCreate reads the event number from
 * the "profile" preferences and listens to that event's "about" subcollection for documents whose
 * type is "about". Each snapshot fills the image, titles, text and like count, or shows an add
 * prompt when nothing matches. The like button flips the `liked` flag, saves it as the "likeMade"
 * preference and moves the document's "likes" field by plus or minus one. The edit and empty-state
 * buttons open AboutEdit with the current photo URL, and onDestroy removes the listener.
 */
package com.mivedor.wedding.About;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;
import com.squareup.picasso.Target;

import java.util.ArrayList;

//----------------------------------------------------------//
//----Class About implements the "info" screen-------------//
//----------------------------------------------------------//

public class About extends AppCompatActivity {

    String tag = "About";
    WeddingViewHelper helper = new WeddingViewHelper();

    /**
     * prefs is the "profile" store, and eventId comes from its "eventNumber" key; "event" plus
     * eventId names the Firestore document under "events".
     */
    SharedPreferences prefs;
    String eventId;
    FirebaseFirestore firestore;
    /**
     * Kept so onDestroy can stop the snapshot listener started in onCreate.
     */
    ListenerRegistration aboutListener;

    /**
     * 0 means not liked by this user and any other value means liked; it is restored from the
     * "likeMade" preference in onCreate.
     */
    int liked;
    /**
     * Id of the matched document from the latest snapshot, and the target of the like updates; the
     * empty string means no match.
     */
    String documentId = "";
    /**
     * Sent to AboutEdit as the "photo" extra; it stays empty until a snapshot with a document
     * arrives.
     */
    String photoUrl = "";

    /**
     * Shared by every helper image load in this screen, for the background and the about photo.
     */
    final ArrayList<Target> picassoTargets = new ArrayList<Target>();
    ImageView backgroundImage;
    ImageButton backButton;
    ImageButton editButton;
    ImageView aboutImageView;
    TextView firstTitle;
    ImageButton likeButton;
    TextView likeTitle;
    TextView secondTitle;
    TextView aboutText;
    ImageView emptyImageView;
    TextView emptyTextView;
    Button emptyButton;

    //-Updates the UI depending on secondTitle special visibility--//
    public void updateSecondTitleVisibility() {
        // GONE removes the empty subtitle from the layout, while the like views use INVISIBLE so
        // their space is kept.
        if (secondTitle.getText().toString().length() == 0) {
            secondTitle.setVisibility(View.GONE);
        } else {
            secondTitle.setVisibility(View.VISIBLE);
        }
    }

    //--Updates the UI depending on Like button specialvisibility---//
    public void updateLikeButton(int origen) {
        // The snapshot handler passes 0 when a document was found and 1 when none matched; any
        // non-zero value hides both like views.
        if (origen == 0) {//desde firestore
            likeTitle.setVisibility(View.VISIBLE);
            likeButton.setVisibility(View.VISIBLE);
            // Not liked shows the outline icon with a pink count, and liked shows the filled icon
            // with a white count.
            if (liked == 0) {//like not done
                likeButton.setImageResource(R.drawable.like);
                likeTitle.setTextColor(Color.argb(255, 251, 0, 73));
            } else {//like done
                likeButton.setImageResource(R.drawable.likefilled);
                likeTitle.setTextColor(Color.argb(255, 255, 255, 255));
            }
        } else {
            likeTitle.setVisibility(View.INVISIBLE);
            likeButton.setVisibility(View.INVISIBLE);
        }
    }

    //--------------------------------------------------------------------------------//
    //-----------------------------CONFIGURES THE VIEWS-------------------------------//
    //--------------------------------------------------------------------------------//
    public void bindViews() {
        backgroundImage = findViewById(R.id.backgroundImage);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        editButton = findViewById(R.id.editButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent startNewActivity = new Intent(About.this, AboutEdit.class);
                // photoUrl is read at tap time, so a tap before the first snapshot sends an empty
                // string.
                startNewActivity.putExtra("photo", photoUrl);
                startActivity(startNewActivity);
            }
        });
        aboutImageView = findViewById(R.id.aboutImageView);
        firstTitle = findViewById(R.id.firstTitle);
        likeButton = findViewById(R.id.likeButton);
        // Rounded, mostly opaque white pill behind the icon. The radius is 25 dp turned into
        // pixels with the system density, so a density of 2.0 gives 50 px.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.argb(205, 255, 255, 255));
        drawable.setCornerRadius(25 * Resources.getSystem().getDisplayMetrics().density);
        likeButton.setBackgroundDrawable(drawable);
        likeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The flag flips at once, before Firestore answers, so a second tap already sees
                // the new state.
                if (liked == 0) {
                    liked = 1;
                    //-----------------------MAKES THE LIKE ON FIRESTORE-----------------------//
                    firestore.collection("events").document("event" + eventId).collection("about").document(documentId).update("likes", FieldValue.increment(1))
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    // Redraws the icon and count colour for the new `liked` value.
                                    updateLikeButton(0);
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    AppLog.e(tag, "Error updating document", e);
                                    // On failure the flag goes back to not liked and the saved
                                    // preference is overwritten to match.
                                    liked = 0;
                                    helper.saveIntPreference("likeMade", liked, About.this);
                                    updateLikeButton(0);
                                }
                            });
                } else {
                    liked = 0;
                    // Tints the current icon pink at once, before the update finishes and the icon
                    // is redrawn.
                    likeButton.getDrawable().setColorFilter(Color.argb(255, 251, 0, 73), PorterDuff.Mode.SRC_ATOP);
                    //-----------------------REMOVES THE LIKE ON FIRESTORE----------------------//
                    firestore.collection("events").document("event" + eventId).collection("about").document(documentId).update("likes", FieldValue.increment(-1))
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    updateLikeButton(0);
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    AppLog.e(tag, "Error updating document", e);
                                    // On failure the like is restored in memory and in the
                                    // preference.
                                    liked = 1;
                                    helper.saveIntPreference("likeMade", liked, About.this);
                                    updateLikeButton(0);
                                }
                            });
                }
                // The flag is saved as soon as the user taps, before the Firestore update reports
                // success or failure, and is restored if the update fails.
                helper.saveIntPreference("likeMade", liked, About.this);
            }
        });
        likeTitle = findViewById(R.id.likeTitle);
        secondTitle = findViewById(R.id.secondTitle);
        aboutText = findViewById(R.id.aboutTextView);
        emptyImageView = findViewById(R.id.emptyImageView);
        emptyTextView = findViewById(R.id.emptyTextView);
        emptyButton = findViewById(R.id.emptyButton);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent startNewActivity = new Intent(About.this, AboutEdit.class);
                startNewActivity.putExtra("photo", photoUrl);
                startActivity(startNewActivity);
            }
        });
        helper.applyFont(firstTitle, "demi", this);
        helper.applyFont(likeTitle, "demi", this);
        helper.applyFont(secondTitle, "demi", this);
        helper.applyFont(aboutText, "regular", this);
        // Initial pink tint for the icon set by the layout.
        likeButton.getDrawable().setColorFilter(Color.argb(255, 251, 0, 73), PorterDuff.Mode.SRC_ATOP);
    }

    //--------------------------------------------------------------------------------//
    //-----------------------------ONCREATE-------------------------------------------//
    //--------------------------------------------------------------------------------//
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // Views must be bound before the listener is attached, because its callback writes to
        // them.
        bindViews();
        firestore = FirebaseFirestore.getInstance();
        prefs = getSharedPreferences("profile", MODE_PRIVATE);
        // With no stored number the default "" makes the document path just "event".
        eventId = prefs.getString("eventNumber", "");
        liked = helper.getIntPreference("likeMade", About.this);
        // The like views stay hidden until a snapshot decides whether there is content.
        likeTitle.setVisibility(View.INVISIBLE);
        likeButton.setVisibility(View.INVISIBLE);
        // The helper decides whether this user sees the edit button.
        helper.setButtonVisibleForUser(editButton, this);
        helper.loadBackgroundImage(backgroundImage, picassoTargets, this);
        //----------------------CALLS FIRESTORE DATABASE FOR THIS EVENT AND GET THE TEXT ON DOCUMENT---//
        aboutListener = firestore.collection("events").document("event" + eventId).collection("about").whereEqualTo("type", "about")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot snapshots,
                                        FirebaseFirestoreException e) {
                        // On a listen error the empty state is shown in mode 1 with no button
                        // text, and the method returns before documentId or the content views
                        // change.
                        if (e != null) {
                            AppLog.e(tag, "Listen failed.", e);
                            helper.showEmptyState(emptyImageView, emptyTextView, emptyButton, "About", 1, "", getBaseContext());
                            return;
                        }
                        // Reset for each snapshot so the empty check below reflects this snapshot
                        // only.
                        documentId = "";
                        // If several documents match, each overwrites the views and ids, so the
                        // last one wins and receives later like updates.
                        for (final QueryDocumentSnapshot document : snapshots) {
                            documentId = document.getId();
                            photoUrl = document.get("photo").toString();
                            helper.loadImageIntoView(photoUrl, "emptysquarephoto", aboutImageView, picassoTargets, true, About.this);
                            firstTitle.setText(document.get("firstTitle").toString());
                            secondTitle.setText(document.get("secondTitle").toString());
                            // The like count is shown as the text of likeTitle.
                            likeTitle.setText(document.get("likes").toString());
                            updateLikeButton(0);
                            updateSecondTitleVisibility();
                            aboutText.setText(document.get("text").toString());
                        }
                        // An empty documentId means no document matches in this snapshot, and the
                        // add prompt is shown instead of the content.
                        if (documentId.length() == 0) {
                            // With no document there is nothing to like, so both like views are
                            // hidden.
                            updateLikeButton(1);
                            // Shows the add prompt in mode 0, with the button label chosen from
                            // the six given translations.
                            helper.showEmptyState(emptyImageView, emptyTextView, emptyButton, "About", 0, helper.localize("AÑADIR", "ADD", "ADICIONAR", "AJOUTER", "EINFÜGEN", "ДОБАВИТЬ", About.this.getBaseContext()), About.this.getBaseContext());
                        } else {
                            // Hides the empty-state views once content exists, so they do not stay
                            // over a document that was just added.
                            helper.hideViews(emptyImageView, emptyTextView, emptyButton);
                        }
                    }
                });
        helper.setFullscreenSystemUi(getWindow());
        helper.applyTextColor(secondTitle, this.getBaseContext());
        helper.applyTextColor(aboutText, this.getBaseContext());
    }

    @Override
    protected void onDestroy() {
        // A null check, as the registration is only set once onCreate reaches the listener;
        // removing it stops callbacks into a destroyed activity.
        if (aboutListener != null) {
            aboutListener.remove();
        }
        super.onDestroy();
    }

}
