/*
 * Shows the event's launch image and keeps it current through a live Firestore listener on the
 * "images" subcollection of the event named by the stored eventNumber. Each snapshot resets
 * selectedId and imageUrl, looks for the document with id "launch", loads its image and then
 * either hides or shows the empty-state views. The edit button and the empty-state button both
 * open FullScreenCrop with "launch" and the current imageUrl. The listener registration is kept so
 * onDestroy can remove it.
 */
package com.mivedor.wedding.Launch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.Other.FullScreenCrop;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;
import com.squareup.picasso.Target;

import java.util.ArrayList;

public class Launch extends AppCompatActivity {
    String TAG = "Launch";
    WeddingViewHelper helper = new WeddingViewHelper();
    SharedPreferences prefs;
    FirebaseFirestore firestore;
    String eventNumber;
    ImageButton backButton;
    ImageButton editButton;
    ImageView emptyImageView;
    TextView emptyTextView;
    Button emptyButton;
    ImageView launchImageView;
    /**
     * Both fields are rewritten by every snapshot; imageUrl stays "" until a snapshot holds a
     * launch document, and the crop buttons pass whatever value it has when clicked.
     */
    String selectedId = "";
    String imageUrl = "";
    /**
     * The same list is handed to every loadImageIntoView call, so it persists across snapshots.
     */
    final ArrayList<Target> imageTargets = new ArrayList<>();
    /**
     * Held only so onDestroy can detach the listener.
     */
    ListenerRegistration imagesRegistration;

    /**
     * Uses findViewById, so it must run after setContentView, as onCreate does.
     */
    public void initViews() {
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        editButton  = findViewById(R.id.editButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // imageUrl is read at click time, so the crop screen gets the latest snapshot's
                // URL rather than the value at setup.
                Intent intent = new Intent(Launch.this, FullScreenCrop.class);
                intent.putExtra("cropImage","launch");
                intent.putExtra("photo",imageUrl);
                startActivity(intent);
            }
        });

        //Empty

        emptyImageView = findViewById(R.id.emptyImageView);
        emptyTextView = findViewById(R.id.emptyTextView);
        emptyButton = findViewById(R.id.emptyButton);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Launch.this, FullScreenCrop.class);
                intent.putExtra("cropImage","launch");
                intent.putExtra("photo",imageUrl);
                startActivity(intent);
            }
        });

        launchImageView = findViewById(R.id.launchImageView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch);
        initViews();

        firestore = FirebaseFirestore.getInstance();
        prefs = getSharedPreferences("profile", MODE_PRIVATE);

        // With no stored eventNumber the default "" makes the document id plain "event".
        eventNumber = prefs.getString("eventNumber","");
        helper.setButtonVisibleForUser(editButton,Launch.this);

        imagesRegistration = firestore.collection("events").document("event" + eventNumber).collection("images").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot querySnapshot, FirebaseFirestoreException e) {
                // On a listener error the empty state is shown with mode 1 and no button text, and
                // the method returns, leaving the previous image and fields unchanged.
                if (e != null) {
                    AppLog.error(TAG, "Listen failed.", e);
                    helper.showEmptyState(emptyImageView, emptyTextView, emptyButton, "Launch", 1,"",getBaseContext());
                    return;
                }

                selectedId = "";
                imageUrl = "";
                for (DocumentSnapshot doc : querySnapshot) {
                    // Only the document whose id is "launch" counts; document ids are unique
                    // within a collection, so at most one matches.
                    if (doc.getId().equals("launch")) {
                        selectedId = doc.getId();
                        imageUrl = doc.get("image").toString();
                        helper.loadImageIntoView(doc.get("image").toString(), "null-notfit", launchImageView, imageTargets, false, Launch.this);
                    }
                }

                // selectedId is cleared for each snapshot, so the empty state shows whenever
                // the latest snapshot holds no launch document.
                if (selectedId.length() == 0) {
                    // Clears any image from an earlier snapshot so a removed launch document does
                    // not keep showing.
                    launchImageView.setImageDrawable(null);
                    helper.showEmptyState(emptyImageView, emptyTextView, emptyButton, "Launch", 0,helper.localize("SUBIR","UPLOAD","CARREGAR","TÉLÉCHARGER","LADEN","ЗАГРУЗИТЬ",getBaseContext()),getBaseContext());
                } else {
                    helper.hideViews(emptyImageView, emptyTextView, emptyButton);
                }
            }
        });

        helper.setFullscreenSystemUi(getWindow());
    }

    @Override
    protected void onDestroy() {
        // The null check and reset let this run once per registration; removing it stops snapshot
        // callbacks from touching views after destruction.
        if (imagesRegistration != null) {
            imagesRegistration.remove();
            imagesRegistration = null;
        }
        super.onDestroy();
    }
}
