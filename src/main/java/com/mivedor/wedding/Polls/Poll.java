/*
 * Shows one event poll as a list of question and option rows and saves the guest's answers to
 * Firestore. onCreate binds the views, reads the event number and user id from the "profile"
 * preferences and the guest and poll ids from the intent, then starts up to two snapshot
 * listeners. loadAnswers fills the shared answers map from the guest document, and loadPoll
 * rebuilds questions and items from the poll document; both then give a new PollAnswerAdapter to
 * the list. The send button checks answers against questions, then updates or creates the guest
 * document, and on success sends a completion notice and finishes. onDestroy removes both
 * listeners.
 */
package com.mivedor.wedding.Polls;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The screen for one poll. Its fields are shared by the two Firestore listeners, the send button's
 * click handler and sendCompletionNotice, so the order in which snapshots arrive decides what the
 * adapter and the send check see.
 */
public class Poll extends AppCompatActivity {
    
    FirebaseFirestore firestore;
    SharedPreferences preferences;
    PollAnswerAdapter adapter;
    String logTag = "Poll", eventNumber;
    Map<String, Object> pollData;
    /**
     * Answers keyed by the question's "questionNumber" as a string, which is the key the send
     * check reads. loadAnswers replaces this map with the saved one from the guest document.
     */
    HashMap<String, Object> answers = new HashMap<>();
    /**
     * questions is the raw list from the poll document and is read by the send check. items is the
     * flattened row list given to the adapter.
     */
    List<Map<String, Object>> questions, items;
    WeddingViewHelper helper = new WeddingViewHelper();
    /**
     * pollStatus starts as "new" but bindViews overwrites it from the intent extra.
     */
    String guestId = "", guestName = "", pollId = "", pollStatus = "new";
    /**
     * userId comes from preferences. Only the values 2 and 0 change the guest name written when a
     * new guest document is created.
     */
    int rowCount = 0, userId;
    boolean notificationsEnabled = true;
    /**
     * Kept so onDestroy can stop both snapshot listeners.
     */
    ListenerRegistration answersListener, pollListener;
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);

    /**
     * Set from 0 to 1 by onResume so fadeIn plays only on the first resume.
     */
    int animationShown = 0;
    final ArrayList<Target> targets = new ArrayList<>();
    
    ImageView backgroundImage, emptyImageView;

    LinearLayout navigationLayout, headerLayout;
    TextView navigationTitle, headerTitle, emptyTextView;
    ImageButton backButton, editButton;

    RecyclerView recyclerView;

    Button confirmButton;

    ProgressBar confirmProgressBar;

    /**
     * Listens to guests/<guestId> under the document "event"+eventNumber. That guest document
     * holds each poll's result in a field named by the poll id, a map with "answers" and
     * "updated", the same shape the send button writes. MetadataChanges.INCLUDE also fires the
     * callback on metadata-only changes, such as a local write being confirmed.
     */
    public void loadAnswers() {
        answersListener = firestore.collection("events").document("event"+eventNumber).collection("guests").document(guestId)
            .addSnapshotListener(MetadataChanges.INCLUDE, new EventListener<DocumentSnapshot>() {
                @Override public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
                // On an error or an empty document the callback returns early and answers keeps
                // whatever it held before.
                if (e != null || snapshot == null || snapshot.getData() == null) {
                AppLog.e(logTag, "Listen failed.", e); return;
                }
                // answers is replaced only when this poll has a saved entry with a non-null
                // "answers" map; otherwise the earlier map stays.
                if (snapshot.getData() != null && snapshot.getData().containsKey(pollId)) {
                    HashMap<String, Object> data = (HashMap<String, Object>) snapshot.getData().get(pollId);
                    if (data.get("answers") != null)
                        answers = (HashMap<String, Object>) data.get("answers");
                }
                // items stays null until loadPoll's first snapshot. In that case loadPoll builds
                // the adapter later; otherwise the adapter is rebuilt here so the rows reflect the
                // answers just loaded.
                if (items != null) {
                    adapter = new PollAnswerAdapter(Poll.this, items);
                    try { recyclerView.setAdapter(adapter); } catch (Exception ee) { ee.printStackTrace(); }
                }
            }
        });
    }

    /**
     * Listens to polls/<pollId> for the same event and rebuilds the row list on every snapshot, so
     * edits to the poll show up while this screen is open.
     */
    public void loadPoll() {
        pollListener = firestore.collection("events").document("event"+eventNumber).collection("polls").document(pollId)
            .addSnapshotListener(MetadataChanges.INCLUDE, new EventListener<DocumentSnapshot>() {
                @Override public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
                // When the poll can't be read, the instruction header is hidden and the previous
                // list is left unchanged.
                if (e != null || snapshot == null || snapshot.getData() == null) {
                    AppLog.e(logTag, "Listen failed.", e);
                    headerTitle.setVisibility(View.GONE); return;
                }
                pollData = (HashMap<String, Object>) snapshot.getData();
                // The fresh questions list is overwritten by the poll's own list two lines down,
                // so questions becomes null when the document has no "questions" field, and the
                // send button then does nothing.
                questions = new ArrayList<>();
                items = new ArrayList<>();
                questions = (ArrayList<Map<String, Object>>) pollData.get("questions");
                // Boolean.parseBoolean gives true only for the text "true", ignoring case, so any
                // other value turns the completion notice off.
                notificationsEnabled = Boolean.parseBoolean(pollData.get("notifications").toString());

                // each question becomes a header row followed by one row per option
                rowCount = 0;
                // Example: two questions with 3 and 2 options give a header, 3 answer rows, a
                // header and 2 answer rows, so 7 items and rowCount 7. Each row's "number" is the
                // question's index in the list, not its questionNumber. A question with null or
                // empty options adds no rows, but the send check still requires an answer for it.
                if (questions != null) {
                    for (int i=0;i<questions.size();i++) {
                        if (questions.get(i).get("options") != null) {
                            ArrayList<String> options = (ArrayList<String>) questions.get(i).get("options");
                            if (options != null && options.size() > 0) {
                                rowCount += options.size()+1;
                                Map<String, Object> item = new HashMap<>();
                                item.put("question", questions.get(i).get("question").toString());
                                item.put("number", i); items.add(item);
                                for (int j=0;j<options.size();j++) {
                                    item = new HashMap<>();
                                    item.put("answer", options.get(j));
                                    item.put("number", i); items.add(item);
                                }
                            }
                        }
                    }
                }
                // The adapter is rebuilt from scratch on each snapshot. Exceptions from setAdapter
                // are printed and otherwise ignored.
                adapter = new PollAnswerAdapter(Poll.this, items);
                try { recyclerView.setAdapter(adapter); } catch (Exception ee) { ee.printStackTrace(); }
            }
        });
    }

    /**
     * Skipped when guestId or guestName is "[demo]" or when the poll has notifications turned off.
     * An "[admin]" guestId or guestName gets a second-person message. Anyone else is named by
     * guestName. Must run before
     * finish() while pollData is still set.
     */
    public void sendCompletionNotice() {
        if (!guestId.equals("[demo]") && !"[demo]".equals(guestName) && notificationsEnabled) {
            String message;
            if (guestId.equals("[admin]") || "[admin]".equals(guestName)) {
                // The fifth language slot is the German text, which puts its verb after the title,
                // so a second localize call with empty strings appends " beantwortet" only in that
                // language.
                message = helper.localize("Has completado la encuesta", "You have completed the poll",
                "Você respondeu à enquete", "Vous avez répondu au questionnaire", "Du hast die Umfrage",
                "Вы прошли опрос", getBaseContext()) + " \"" + pollData.get("title").toString() + "\"" +
                helper.localize("", "", "", "", " beantwortet", "", getBaseContext());
            } else {
                message = guestName + " " + helper.localize("ha completado la encuesta", "has completed the poll",
                "respondeu à enquete", "a répondu au questionnaire", "hat die Umfrage", "прошел(-ла) опрос",
                getBaseContext()) + " \"" + pollData.get("title").toString() + "\"" +
                helper.localize("", "", "", "", " beantwortet", "", getBaseContext());
            }
            // The finished message is handed to the helper with "polls" as its second argument.
            helper.sendPushNotification(message, "polls", getBaseContext());
        }
    }

    /**
     * Must run after setContentView, because it looks up views by id. It also reads pollStatus
     * from the intent, which picks the header text.
     */
    public void bindViews() {
        pollStatus = getIntent().getStringExtra("pollStatus");

        backgroundImage = findViewById(R.id.backgroundImage);
        navigationLayout = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { finish(); } });
        editButton = findViewById(R.id.editButton);
        // Opens PollEdit for this poll. pollId is read when the button is clicked, by which time
        // onCreate has set it from the intent.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Intent intent = new Intent(Poll.this, PollEdit.class);
                intent.putExtra("pollId", pollId);
                intent.putExtra("nextNumber", 0);
                startActivity(intent);
            }
        });
        helper.applyFont(navigationTitle, "demi", getBaseContext());
        headerLayout = findViewById(R.id.header);
        headerTitle = findViewById(R.id.headerTitle);
        confirmProgressBar = findViewById(R.id.confirmPB);
        confirmButton = findViewById(R.id.confirmButton);
        emptyImageView = findViewById(R.id.emptyImageView);
        emptyTextView = findViewById(R.id.emptyTextView);

        helper.applyFont(headerTitle, "regular", getBaseContext());
        helper.styleWhiteButton(confirmButton);
        helper.applyFont(confirmButton, "bold", getBaseContext());
        helper.applyTextColor(headerTitle, getBaseContext());

        // Only "new", "updated" and "answered" set a header text; any other status leaves the text
        // from the layout.
        if (pollStatus.equals("new"))
            headerTitle.setText(helper.localize("Por favor, contesta las preguntas y envía el formulario",
            "Please, answer all the questions and send your form", "Por favor, responda a todas as perguntas e envie o formulário",
            "S'il vous plaît, répondez à toutes les questions et envoyez vos réponses", "Bitte beantworte alle Fragen und sende die Antworten ab",
            "Пожалуйста, ответьте на все вопросы и отправьте форму", getBaseContext()));

        else if (pollStatus.equals("updated"))
            headerTitle.setText(helper.localize("La encuesta se ha actualizado desde que enviaste tus respuestas, por eso, complétala de nuevo, por favor",
            "The poll has been updated since you sent your answers, so please complete it again", "A enquete foi atualizada desde que você enviou suas respostas, então, por favor, responda às preguntas novamente",
            "Le questionnaire a été actualisé depuis le moment où vous avez envoyé vos réponses. S'il vous plaît, répondez encore une fois.",
            "Die Umfrage wurde aktualisiert, nachdem du deine Antworten abgesandt hast. Bitte beantworte sie noch einmal.",
            "Опрос обновился с момента, когда вы отправили свои ответы, поэтому, пожалуйста, пройдите его еще раз", getBaseContext()));
        
        else if (pollStatus.equals("answered"))
            headerTitle.setText(helper.localize("Has completado la encuesta y has enviado el formulario con las respuestas",
            "You have already completed this poll and sent your form with the answers", "Você já concluiu esta enquete e enviou seu formulário com as respostas",
            "Vous avez déjà répondu à ce questionnaire et avez envoyé vos réponses", "Du hast diese Umfrage schon beantwortet und deine Antworten abgesandt",
            "Вы уже прошли этот опрос и отправили свою форму с ответами", getBaseContext()));

        confirmButton.setText(helper.localize("ENVIAR", "SEND", "ENVIAR", "ENVOYER", "SENDEN", "ОТПРАВИТЬ", getBaseContext()));

        // Validates every question before anything is written. Each path that stops early, and
        // each Firestore result, resets the loading button with the same three numbers passed to
        // showLoadingButton.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helper.showLoadingButton(confirmButton, confirmProgressBar, 76, 218, 100);
                // questions is null before the first poll snapshot or when the poll has no
                // "questions" field; nothing is sent.
                if (questions == null) {
                    helper.resetLoadingButton(confirmButton, confirmProgressBar, 76, 218, 100);
                    return;
                }

                // Each question needs an answer under its questionNumber string. When options
                // exist, the answer must equal one of them unless the options include "[text
                // answer]", in which case any text passes. Example: options ["Yes","No"] with a
                // stored answer "Maybe" shows the toast and stops.
                for (int i=0;i<questions.size();i++) {
                    if (answers.get(questions.get(i).get("questionNumber").toString()) == null) {
                        helper.showAlertToast("Por favor, contesta a todas las preguntas", "Please answer all the questions",
                        "Por favor, responda a todas as perguntas", "S'il vous plaît, répondez à toutes les questions",
                        "Bitte beantworte alle Fragen", "Пожалуйста, ответьте на все вопросы", getBaseContext());
                        helper.resetLoadingButton(confirmButton, confirmProgressBar, 76, 218, 100);
                        return;
                    } else {
                        if (questions.get(i).get("options") != null) {
                            ArrayList<String> options = (ArrayList<String>) questions.get(i).get("options");
                            if (!options.contains(answers.get(questions.get(i).get("questionNumber").toString()).toString()) && !options.contains("[text answer]")) {
                                helper.showAlertToast("Por favor, contesta a todas las preguntas", "Please answer all the questions",
                                "Por favor, responda a todas as perguntas", "S'il vous plaît, répondez à toutes les questions",
                                "Bitte beantworte alle Fragen", "Пожалуйста, ответьте на все вопросы", getBaseContext());
                                helper.resetLoadingButton(confirmButton, confirmProgressBar, 76, 218, 100);
                                return;
                            }
                        }
                    }
                }

                // The value written under the poll id field is the answers map plus an "updated"
                // time in "yyyy-MM-dd HH:mm:ss" form, taken in the Europe/London time zone
                // whatever the device's zone is.
                Map<String, Object> item = new HashMap<>();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone("Europe/London"));
                String currentDateandTime = formatter.format(Calendar.getInstance().getTime());
                item.put("answers", answers); item.put("updated", currentDateandTime);

                // An existing guest document is changed with update, which replaces only this
                // poll's field and leaves the other fields alone.
                if (guestId != null && guestId.length() > 0) {
                    firestore.collection("events").document("event"+eventNumber).collection("guests").document(guestId)
                        .update(pollId, item)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override public void onSuccess(Void asVoid) {
                            helper.showSuccessToast("Has enviado tus respuestas", "You have sent your answers", "Você enviou suas respostas",
                            "Vous avez envoyé les réponses", "Du hast deine Antworten abgesandt", "Вы отправили свои ответы", getBaseContext());
                            helper.resetLoadingButton(confirmButton, confirmProgressBar, 76, 218, 100);
                            sendCompletionNotice(); finish();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override public void onFailure(Exception e) {
                        helper.showErrorToast("Error al enviar las respuestas", "Error while sending answers", "Erro ao enviar respostas",
                        "Erreur d'envoi des réponses", "Beim Absenden der Antworten ist ein Fehler aufgetreten", "Ошибка при отправке ответов",
                        getBaseContext());
                        helper.resetLoadingButton(confirmButton, confirmProgressBar, 76, 218, 100);
                        AppLog.e(logTag, "Error updating document", e);
                    }
                });
            } else {
                // no guest document yet: admin and demo users get a marker name
                if (userId == 2) guestName = "[admin]";
                else if (userId == 0) guestName = "[demo]";

                Map<String, Object> guestItem = new HashMap<>();
                // A new guest document is created holding the name, a login value of 1 and this
                // poll's entry.
                guestItem.put("name", guestName); guestItem.put("login", 1);
                guestItem.put(pollId, item);

                firestore.collection("events").document("event"+eventNumber).collection("guests").add(guestItem)
                    .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                        @Override public void onSuccess(DocumentReference documentReference) {
                            // The new document id is saved to preferences and to guestId so the
                            // same guest is used next time. A second write then sets "agent" to
                            // that id, and the success toast, notice and finish happen only after
                            // that write succeeds.
                            helper.saveStringPreference("guestId", documentReference.getId(), getBaseContext());
                            guestId = documentReference.getId();

                            firestore.collection("events").document("event"+eventNumber).collection("guests").document(guestId)
                            .update("agent", guestId)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override public void onSuccess(Void asVoid) {
                                helper.showSuccessToast("Has enviado tus respuestas", "You have sent your answers", "Você enviou suas respostas",
                                "Vous avez envoyé les réponses", "Du hast deine Antworten abgesandt", "Вы отправили свои ответы", getBaseContext());
                                helper.resetLoadingButton(confirmButton, confirmProgressBar, 76, 218, 100);
                                sendCompletionNotice(); finish();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override public void onFailure(Exception e) {
                            helper.showErrorToast("Error al enviar las respuestas", "Error while sending answers", "Erro ao enviar respostas",
                            "Erreur d'envoi des réponses", "Beim Absenden der Antworten ist ein Fehler aufgetreten", "Ошибка при отправке ответов",
                            getBaseContext());
                            helper.resetLoadingButton(confirmButton, confirmProgressBar, 76, 218, 100);
                            AppLog.e(logTag, "Error updating document", e);
                        }
                        });
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override public void onFailure(Exception e) {
                helper.showErrorToast("Error al enviar las respuestas", "Error while sending answers", "Erro ao enviar respostas",
                "Erreur d'envoi des réponses", "Beim Absenden der Antworten ist ein Fehler aufgetreten", "Ошибка при отправке ответов",
                getBaseContext());
                helper.resetLoadingButton(confirmButton, confirmProgressBar, 76, 218, 100);
                AppLog.e(logTag, "Error updating document", e);
            }
            });
            }
            }
        });

    }

    /**
     * Fades the list and the send button from transparent to opaque over one second. setFillAfter
     * keeps them fully visible once the animation ends.
     */
    public void fadeIn() {
        AlphaAnimation animation = new AlphaAnimation((float) 0, (float) 1);
        animation.setDuration(1000); animation.setFillAfter(true);
        recyclerView.startAnimation(animation);
        confirmButton.startAnimation(animation);
        new Handler().postDelayed(new Runnable() {@Override public void run() {

        }}, 1000);
    }

    /**
     * bindViews runs before the preferences and intent ids are read. That works only because its
     * click handlers read eventNumber, guestId and pollId later, when clicked.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poll);
        bindViews();

        firestore = FirebaseFirestore.getInstance();
        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber", "");
        userId = preferences.getInt("userId", 0);

        helper.loadBackgroundImage(backgroundImage, targets, this);
        helper.styleNavigationBar(navigationLayout, navigationTitle, backButton, editButton, null,
        "Polls", getBaseContext());
        helper.setButtonVisibleForUser(editButton, this);

        recyclerView = findViewById(R.id.listView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        guestId = getIntent().getStringExtra("guestId");
        guestName = getIntent().getStringExtra("guestName");
        pollId = getIntent().getStringExtra("pollId");
        // Saved answers are loaded only for a known guest. Otherwise guestId becomes "" so the
        // send button takes the branch that creates a new guest document.
        if (guestId != null && guestId.length() > 0) loadAnswers();
        else { guestId = ""; answers = new HashMap<>(); }
        loadPoll();
        helper.setFullscreenSystemUi(getWindow());
    }

    /**
     * The fade runs once per activity instance. A "pollDeleted" preference of 1 is reset to 0 and
     * closes this screen, so returning from the editor after a deletion does not show the poll.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (animationShown == 0) { fadeIn(); animationShown = 1; }
        if (helper.getIntPreference("pollDeleted", getBaseContext()) == 1) {
            helper.saveIntPreference("pollDeleted", 0, getBaseContext());
            finish();
        }
    }

    /**
     * Removing the registrations stops snapshot callbacks from touching the views and the adapter
     * after the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (answersListener != null) answersListener.remove();
        if (pollListener != null) pollListener.remove();
        super.onDestroy();
    }

}
