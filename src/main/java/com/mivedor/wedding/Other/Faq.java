/*
 * Shows a live, ordered list of help entries from a Firestore collection, plus a footer that lets
 * the user email support. onCreate lays out the views and reads the collection name from the
 * "profile" preferences, defaulting to "faq", which also sets the title. It then registers a
 * snapshot listener sorted by "number". Each snapshot rebuilds the item list for FaqAdapter. The
 * single document with id "email" is kept out of the list: it fills the footer text and the
 * support address that the send button puts into an email chooser. onDestroy removes the listener.
 */
package com.mivedor.wedding.Other;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Faq extends AppCompatActivity {

    String logTag = "Faq";

    FirebaseFirestore firestore;
    SharedPreferences preferences;

    WeddingViewHelper util = new WeddingViewHelper();

    /**
     * Rebuilt from scratch on every snapshot and handed to the adapter; it never contains the
     * "email" document.
     */
    List<Map<String,Object>> items;
    RecyclerView listView;
    FaqAdapter adapter;
    /**
     * Kept so onDestroy can detach the Firestore listener; without removal, snapshot callbacks
     * would keep touching this activity's views after it finishes.
     */
    ListenerRegistration registration;

    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton;
    RelativeLayout footer;
    TextView footerTextView;

    Button sendButton;
    /**
     * Set only when a snapshot contains the "email" document, so it stays null until then.
     */
    String supportEmail;

    /**
     * Built at field initialization with this activity as context, before onCreate runs; onCreate
     * attaches it to the RecyclerView.
     */
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);

    /**
     * Looks up views by id, so it must run after setContentView; onCreate calls it right after
     * setting the layout.
     */
    public void initViews() {
        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        footer = findViewById(R.id.footer);
        footerTextView = findViewById(R.id.footerTextView);
        sendButton = findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens a chooser for an ACTION_SEND plain-text message addressed to supportEmail
                // with a fixed subject; any exception while building or starting it is caught and
                // shown as an email error instead of crashing.
                try{
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {supportEmail});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "FAQ/Q&A");
                    emailIntent.setType("text/plain");
                    startActivity(Intent.createChooser(emailIntent, ""));
                }
                catch(Exception e){
                    e.printStackTrace();
                    util.showEmailSendError(getBaseContext());
                }
            }
        });

        util.applyFont(footerTextView,"regular",getBaseContext());
        util.applyFont(sendButton,"bold",getBaseContext());
        sendButton.setText(util.localize("Enviar email","Send email","Enviar email","Envoyer un email","E-Mail senden","Отправить письмо",getBaseContext()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq);

        initViews();

        firestore = FirebaseFirestore.getInstance();

        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        preferences.getString("eventNumber", "");

        util.styleNavigationBar(navigation, navigationTitle, backButton, null, null, "Edit",getBaseContext());

        listView = findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(layoutManager);

        // The preference chooses which collection is queried: "faq" (also the default when unset)
        // gives the FAQ title, and any other stored name gives the Q&A title and queries that
        // collection instead.
        String collection = preferences.getString("faq", "faq");
        if (collection.equals("faq")){
            navigationTitle.setText(
                    util.localize("FAQ","FAQ","FAQ","FAQ","FAQ","FAQ",getBaseContext())
            );
        } else {
            navigationTitle.setText(
                    util.localize("Q&A","Q&A","Q&A","RÉPONSES","ANTWORTEN","ОТВЕТЫ НА ВОПРОСЫ",getBaseContext())
            );
        }

        // The listener fires once with the current results and again on every change, always in
        // "number" order; Firestore leaves out documents that lack the ordered field.
        registration = firestore.collection(collection).orderBy("number").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException e) {
                // A new list is made per event rather than clearing the old one. On an error it
                // stays empty, but the adapter is not updated, so the previous items remain shown.
                items = new ArrayList<>();
                if (e != null) {
                    AppLog.e(logTag, "Listen failed.", e);
                    util.showNetworkError(getBaseContext());
                } else {
                    for (QueryDocumentSnapshot doc : snapshot) {
                        // The "email" document holds the footer text and the support address
                        if(doc.getId().equals("email")){
                            // The stored text contains literal backslash-n pairs; the replace
                            // turns each one into a real line break, so "Hi\\nThere" shows on two
                            // lines.
                            footerTextView.setText(
                                util.localize(
                                    doc.get("textEs").toString(),
                                    doc.get("textEn").toString(),
                                    doc.get("textPt").toString(),
                                    doc.get("textFr").toString(),
                                    doc.get("textDe").toString(),
                                    doc.get("textRu").toString(),
                                    getBaseContext()
                                ).replace("\\n","\n")
                            );
                            supportEmail = doc.get("address").toString();
                            // Also saved to preferences under "supportEmail" so other screens can
                            // read the address without querying this collection.
                            util.saveStringPreference("supportEmail",supportEmail,getBaseContext());
                            // The footer is made visible only after the "email" document has been
                            // seen, so the send button appears once an address exists.
                            footer.setVisibility(View.VISIBLE);
                        } else {
                            items.add(doc.getData());
                        }
                    }
                    // The first successful snapshot creates and attaches the adapter; later
                    // snapshots only swap in the new list.
                    if (adapter == null) {
                        adapter = new FaqAdapter(Faq.this, items);
                        try {
                            listView.setAdapter(adapter);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        adapter.setItems(items);
                    }
                    // An empty result is reported as a network error; this includes a collection
                    // whose only document is "email".
                    if (items.size() == 0){
                        util.showNetworkError(getBaseContext());
                    }
                }
            }
        });

        util.setFullscreenSystemUi(getWindow());
    }

    @Override
    protected void onDestroy() {
        // Detaches the snapshot listener; nulling the field keeps a repeated call from removing it
        // twice.
        if (registration != null) {
            registration.remove();
            registration = null;
        }
        super.onDestroy();
    }

}
