/*
 * Edits one poll of an event, stored in Firestore at events/event<eventNumber>/polls/<pollId>. It
 * either loads an existing document through a live snapshot listener or builds a blank poll when
 * the intent carries a non-zero "nextNumber". The poll map holds the document fields, questions
 * holds each question map with its options list, and answerRows flattens both for PollEditAdapter:
 * a header row per question, then one row per option, each row tagged with the question's index
 * under "number". The add-question, add-option and add-text handlers change questions and
 * answerRows together and pass the adapter the index where a row went in, so the two lists must
 * stay in matching order. Saving copies only non-empty questions and options into poll and writes
 * them with set or add, or deletes the stored poll when nothing is left; the listener registration
 * is removed in onDestroy.
 */
package com.mivedor.wedding.Polls;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

import ui.dialog.actionsheet.view.widget.list.ActionSheet;
import ui.dialog.actionsheet.view.widget.list.listener.OnItemClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class PollEdit extends AppCompatActivity {
  SharedPreferences prefs;
  String eventNumber;
  FirebaseFirestore db;
  /**
   * Collects the snapshot listener added by loadPoll so onDestroy can remove it and Firestore
   * stops calling back once the activity is gone.
   */
  List<ListenerRegistration> registrations = new ArrayList<>();
  String logTag = "PollEdit";
  WeddingViewHelper helper = new WeddingViewHelper();

  /**
   * Firestore id of the edited document. onCreate replaces it with the "pollId" extra, which can
   * be null. The first successful add stores the generated id here, and the NEW button clears it
   * again. A non-empty value makes save overwrite that document with set instead of adding a new
   * one.
   */
  String pollId = "";
  /**
   * Zero means an existing poll is being edited. Any other value is the number written into a new
   * poll's "number" field. It comes from the "nextNumber" extra and rises by one each time the
   * delete button, labelled NEW in this mode, starts another poll.
   */
  int pollNumber = 1;
  /**
   * Counter behind each question's "questionNumber", while a question's "number" is its index in
   * questions. It rises by one for each added question and is copied into poll so a reloaded poll
   * continues from the same value.
   */
  int lastQuestionNumber = 1;
  /**
   * Set to 1 when the next save should restamp "updated": addTextField and the NEW button set it,
   * and a successful write or delete clears it.
   */
  int pollChanged = 0;
  /**
   * Set to 1 by the title watcher once the user types a title; while it is 1 the back button shows
   * the exit dialog instead of closing. A successful save clears it.
   */
  int titleEdited = 0;

  Map<String, Object> poll;
  /**
   * Question maps in display order; after loadPoll these are the very maps inside the list stored
   * under poll's "questions".
   */
  List<Map<String, Object>> questions;
  /**
   * Adapter rows. Each question has a header row, then option rows, each holding "answer" and
   * "number". "answer" is the option text, "" for a new option, or the "[text answer]" marker.
   * "number" is the question's index in questions, which every search below relies on.
   */
  List<Map<String, Object>> answerRows;

  LinearLayout navLayout, header;
  TextView navTitle, headerTitle, titleLabel, groupTitle, notificationsTitle, answersTitle;
  ImageButton backButton;
  EditText titleInput;
  Button groupButton, notificationsButton, addQuestionButton, addOptionButton, addTextButton,
    deleteButton, saveButton, answersButton;
  ProgressBar deletePb, savePb;
  RecyclerView pollList;
  LinearLayoutManager layoutManager = new LinearLayoutManager(this);
  RelativeLayout deleteLayout, answersLayout;
  PollEditAdapter adapter;

  /**
   * Adds an empty option to the question at index position in two places: its options list and a
   * new row in answerRows. Both inserts keep a "[text answer]" marker last, and the adapter is
   * then told the row index.
   */
  public void addOption(final int position) {
    List<String> options = new ArrayList<>();

    // The cast list is the question's own options list, so the add calls below change the stored
    // question in place.
    if (questions.get(position).get("options") != null)
      options = (ArrayList<String>)questions.get(position).get("options");

    int index = 0;

    // The new option row goes before the text answer row, if the question has one
    if (position == questions.size() - 1) {
      if (!options.contains("[text answer]")) {
        options.add("");

        index = answerRows.size();
      }
      else {
        // Inserting at size - 1 depends on the marker being the last option. addTextField appends
        // it and this method always inserts before it, so that order holds.
        options.add((options.size() - 1), "");

        index = answerRows.size() - 1;
      }
    }
    else {
      // Find the header row of the next question and insert just above it
      for (int j = 0; j < answerRows.size(); j++) {
        HashMap<String, Object> item = (HashMap<String, Object>)answerRows.get(j);

        // The first row whose "number" is position + 1 is the next question's header. Example:
        // rows [Q0, A0, Q1, A1] and addOption(0) stop at j = 2 and insert at 2, giving [Q0, A0,
        // new, Q1, A1]. With rows [Q0, A0, T0, Q1] the index is j - 1 = 2, placing the new row
        // before T0.
        if (item.get("number") != null && Integer.parseInt(item.get("number").toString()) == position + 1) {
          if (options.contains("[text answer]"))
            options.add((options.size() - 1), "");
          else {
            options.add("");

            index = j;

            break;
          }

          index = (j - 1);

          break;
        }
      }
    }

    // Putting the list back matters when options was freshly created because the question had
    // none; otherwise it is the same list object.
    HashMap<String, Object> question = (HashMap<String, Object>)questions.get(position);
    question.put("options", options);

    questions.set(position, question);

    HashMap<String, Object> item = new HashMap<>();
    // The row takes the question's index so later searches by "number" group it with that
    // question's header and other options.
    item.put("number", position);
    item.put("answer", "");

    // An index at or past the end appends; any smaller index shifts the rows from there down by
    // one.
    if (index >= answerRows.size())
      answerRows.add(item);
    else
      answerRows.add(index, item);

    // The adapter is created on first use; after that it receives the whole list together with the
    // insertion index.
    if (adapter == null) {
      adapter = new PollEditAdapter(this, answerRows);

      try {
        pollList.setAdapter(adapter);
      }
      catch (Exception exc) {
        exc.printStackTrace();
      }
    }
    else
      adapter.updateItems(answerRows, index);
  }

  /**
   * Appends the "[text answer]" marker to the options of the question at index position. A
   * matching row then goes in directly after that question's last row in answerRows, and
   * pollChanged is marked.
   */
  public void addTextField(final int questionNumber, final int position) {
    List<String> options = new ArrayList<>();

    int index = 0;

    for (int j = 0; j < answerRows.size(); j++) {
      HashMap<String, Object> item = (HashMap<String, Object>)answerRows.get(j);

      // The first row carrying position is where the question's rows begin; the inner scan
      // continues from there to find where they end.
      if (item.get("number") != null && Integer.parseInt(item.get("number").toString()) == position) {
        if (questions.get(position).get("options") != null) {
          options = (ArrayList<String>)questions.get(position).get("options");

          options.add("[text answer]");
        }

        // The text answer row goes after the last row of this question
        index = answerRows.size();

        // The first row with another number starts the next question. Example: rows [Q0, A0, Q1,
        // A1, A1]. For position 0, k = 2 hits Q1 and the text row goes in at 2. For position 1 no
        // later row differs, so index stays 5 and the row is appended.
        for (int k = j; k < answerRows.size(); k++) {
          HashMap<String, Object> anotherItem = (HashMap<String, Object>)answerRows.get(k);

          if (anotherItem.get("number") != null && Integer.parseInt(anotherItem.get("number").toString()) != position) {
            index = k;

            break;
          }
        }

        break;
      }
    }

    HashMap<String, Object> question = (HashMap<String, Object>)questions.get(position);
    question.put("options", options);

    questions.set(position, question);

    HashMap<String, Object> item = new HashMap<>();
    item.put("number", position);
    item.put("answer", "[text answer]");

    if (index >= answerRows.size())
      answerRows.add(item);
    else
      answerRows.add(index, item);

    if (adapter == null) {
      adapter = new PollEditAdapter(this, answerRows);

      try {
        pollList.setAdapter(adapter);
      }
      catch (Exception exc) {
        exc.printStackTrace();
      }
    }
    else
      adapter.updateItems(answerRows, index);

    pollChanged = 1;
  }

  /**
   * Resets poll, questions and answerRows to a blank poll with one untitled question and one empty
   * option, then attaches a fresh adapter. The defaults are notifications on and group "all". The
   * question map itself is added as the header row, so header and question share one map.
   */
  public void initNewPoll() {
    lastQuestionNumber = 1;

    poll = new HashMap<>();
    questions = new ArrayList<>();
    answerRows = new ArrayList<>();

    poll.put("title", "");
    poll.put("notifications", true);
    poll.put("group", "all");
    // Takes pollNumber as it stands, so after the NEW button it is the raised value.
    poll.put("number", pollNumber);
    poll.put("lastQuestionNumber", 1);

    Map<String, Object> question = new HashMap<>();
    question.put("question", "");
    question.put("questionNumber", 1);
    // "questionNumber" starts at 1, matching lastQuestionNumber, while "number" is the index 0.
    question.put("number", 0);

    List<String> options = new ArrayList<>();
    options.add("");

    question.put("options", options);

    questions.add(question);

    HashMap<String, Object> item = new HashMap<>();
    item.put("number", 0);
    item.put("answer", "");

    answerRows.add(question);
    answerRows.add(item);

    // "updated" is text in Europe/London time with this pattern; save uses the same format when it
    // restamps.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    formatter.setTimeZone(TimeZone.getTimeZone("Europe/London"));

    String time = formatter.format(Calendar.getInstance().getTime());

    poll.put("updated", time);

    // Both label updates read poll, so they run only after poll is filled.
    updateNotificationsLabel();
    updateGroupLabel();

    adapter = new PollEditAdapter(this, answerRows);

    try {
      pollList.setAdapter(adapter);
    }
    catch (Exception exc) {
      exc.printStackTrace();
    }
  }

  /**
   * Listens to the poll document. On each snapshot that carries data it rebuilds poll, questions,
   * answerRows and a new adapter from the stored fields, so anything not yet saved is replaced
   * whenever an event arrives. With MetadataChanges.INCLUDE, metadata-only changes such as a local
   * write being confirmed trigger the rebuild too.
   */
  public void loadPoll() {
    registrations.add(db.collection("events").document("event" + eventNumber)
      .collection("polls").document(pollId).addSnapshotListener(MetadataChanges.INCLUDE, new EventListener<DocumentSnapshot>() {

      @Override
      public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException exc) {
        if (exc == null && snapshot != null && snapshot.getData() != null) {
          poll = (HashMap<String, Object>)snapshot.getData();

          questions = new ArrayList<>();
          answerRows = new ArrayList<>();

          // questions holds the very maps inside poll, so edits change poll directly.
          questions = (ArrayList<Map<String, Object>>)poll.get("questions");

          // A question gets rows only when its options list is non-empty. Its header row is a new
          // map holding just the text and index, unlike initNewPoll and the add-question handler,
          // which reuse the question map.
          if (questions != null) {
            for (int i = 0; i < questions.size(); i++) {
              if (questions.get(i).get("options") != null) {
                List<String> options = (ArrayList<String>)questions.get(i).get("options");

                if (options != null && options.size() > 0) {
                  Map<String, Object> question = new HashMap<>();
                  question.put("question", questions.get(i).get("question").toString());
                  question.put("number", i);

                  answerRows.add(question);

                  for (int j = 0; j < options.size(); j++) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("answer", options.get(j));
                    item.put("number", i);

                    answerRows.add(item);
                  }
                }
              }
            }
          }

          // Restoring the counter lets newly added questions continue past the highest
          // "questionNumber" handed out so far.
          lastQuestionNumber = Integer.parseInt(snapshot.get("lastQuestionNumber").toString());

          // setText fires the title watcher, but the watcher writes only while the field has
          // focus, so loading neither changes poll nor sets titleEdited.
          titleInput.setText(snapshot.get("title").toString());

          updateNotificationsLabel();
          updateGroupLabel();

          adapter = new PollEditAdapter(PollEdit.this, answerRows);

          try {
            pollList.setAdapter(adapter);
          }
          catch (Exception exc2) {
            exc2.printStackTrace();
          }
        }
        else {
          // Also reached with exc null when the document is missing or has no data.
          AppLog.e(logTag, "Listen failed.", exc);
        }
      }
    }));
  }

  /**
   * Looks up, styles and localizes the views and installs every click and text handler. The
   * handlers read pollList, db, eventNumber and the poll state only when they run, which is why
   * onCreate can set those after calling this.
   */
  public void bindViews() {
    navLayout = (LinearLayout)findViewById(R.id.navigation);
    navTitle = (TextView)findViewById(R.id.navigationTitle);
    backButton = (ImageButton)findViewById(R.id.backButton);

    backButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // titleEdited is set by the title watcher and cleared by a successful save; only then is
        // the exit dialog shown.
        if (titleEdited == 1)
          helper.showExitDialog(PollEdit.this);
        else
          finish();
      }
    });

    helper.applyFont(navTitle, "demi", getBaseContext());

    header = (LinearLayout)findViewById(R.id.header);

    headerTitle = (TextView)findViewById(R.id.headerTitle);
    titleInput = (EditText)findViewById(R.id.pollTitle);
    titleLabel = (TextView)findViewById(R.id.pollTitleLabel);
    groupButton = (Button)findViewById(R.id.groupButton);
    groupTitle = (TextView)findViewById(R.id.groupTitle);
    notificationsButton = (Button)findViewById(R.id.notificationsButton);
    notificationsTitle = (TextView)findViewById(R.id.notificationsTitle);
    addQuestionButton = (Button)findViewById(R.id.addQuestionButton);
    addOptionButton = (Button)findViewById(R.id.addOptionButton);
    addTextButton = (Button)findViewById(R.id.addTextButton);
    deleteLayout = (RelativeLayout)findViewById(R.id.deleteLayout);
    deleteButton = (Button)findViewById(R.id.deleteButton);
    deletePb = (ProgressBar)findViewById(R.id.deletePB);
    saveButton = (Button)findViewById(R.id.saveButton);
    savePb = (ProgressBar)findViewById(R.id.savePB);
    answersLayout = (RelativeLayout)findViewById(R.id.answersLayout);
    answersTitle = (TextView)findViewById(R.id.answersTitle);
    answersButton = (Button)findViewById(R.id.answersButton);

    answersButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent intent = new Intent(PollEdit.this, PollAnswers.class);
        // PollAnswers receives the id. For a new poll the layout holding this button stays hidden
        // until the first save sets pollId.
        intent.putExtra("pollId", pollId);
        startActivity(intent);
      }
    });

    helper.applyFont(titleInput, "demi", getBaseContext());
    helper.applyFont(titleLabel, "regular", getBaseContext());
    helper.applyFont(groupButton, "bold", getBaseContext());
    helper.applyFont(groupTitle, "regular", getBaseContext());
    helper.applyFont(notificationsButton, "bold", getBaseContext());
    helper.applyFont(notificationsTitle, "regular", getBaseContext());
    helper.applyFont(headerTitle, "regular", getBaseContext());
    helper.applyFont(addQuestionButton, "bold", getBaseContext());
    helper.applyFont(addOptionButton, "bold", getBaseContext());
    helper.applyFont(addTextButton, "bold", getBaseContext());
    helper.applyFont(deleteButton, "bold", getBaseContext());
    helper.applyFont(saveButton, "bold", getBaseContext());
    helper.applyFont(answersTitle, "regular", getBaseContext());
    helper.applyFont(answersButton, "bold", getBaseContext());

    helper.styleOutlineButton(addQuestionButton, 0, 0, 0);
    helper.styleOutlineButton(addOptionButton, 0, 0, 0);
    helper.styleOutlineButton(addTextButton, 0, 0, 0);
    helper.styleOutlineButton(saveButton, 76, 218, 100);
    helper.styleOutlineButton(answersButton, 0, 122, 255);

    titleInput.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Returns the label to gray after save turned it to the error color for an empty title.
        helper.setGrayTextColor(titleLabel);
      }

      @Override
      public void afterTextChanged(Editable s) {
        // The focus check keeps programmatic setText calls, from loadPoll or the NEW button, from
        // writing into poll or setting titleEdited.
        if (titleInput.hasFocus() && poll != null) {
          poll.put("title", titleInput.getText().toString());
          titleEdited = 1;
        }
      }
    });

    titleInput.setHint(helper.localize("Nombre de la encuesta", "Poll title", "Título da enquete", "Nom du questionnaire", "Umfragetitel", "Название опроса", getBaseContext()));
    titleLabel.setText(helper.localize("Indica el nombre de la encuesta", "Specify the poll title", "Digite o título da enquete", "Spécifiez le nom du questionnaire", "Gib den Umfragetitel an", "Укажите название опроса", getBaseContext()));
    groupTitle.setText(helper.localize("Puedes elegir, si quieres mostrar esta encuesta a todos los invitados o sólo a los que han confirmado la asistencia en la sección RSVP, que se compra aparte", "You can choose to show this poll to all guests or only to those who have already confirmed participation in the event in the RSVP section, which is purchased separately", "Você pode optar por mostrar essa enquete a todos os convidados ou apenas àqueles que já confirmaram a participação no evento na seção RSVP adquirida separadamente", "Vous pouvez choisir d'afficher ce questionnaire à tous les invités ou seulement à ceux qui ont accepté l'invitation dans la section RSVP qui est accessible après l'achat", "Du kannst auswählen, ob diese Umfrage allen Gästen angezeigt wird oder nur denjenigen, die ihre Teilnahme am Event im Abschnitt u.A.w.g schon bestätigt haben, den man extra kaufen muss", "Вы можете выбрать, показывать ли этот опрос всем гостям или только тем, кто уже подтведил участие в мероприятии в разделе RSVP, который покупается отдельно", getBaseContext()));
    notificationsTitle.setText(helper.localize("Puedes activar o desactivar las notificaciones de la encuesta que han completado tus invitados", "Specify if you would like to be notified, whether your guests have completed the polls", "Você pode ativar ou desativar as notificações da enquete respondida por seus convidados", "Vous pouvez activer ou désactiver les notifications sur les réponses des invités aux questionnaires", "Du kannst die Mitteilungen über die von Gästen beantworteten Umfragen aktivieren oder deaktivieren", "Вы можете включить или выключить уведомления о прохождении опросов гостями", getBaseContext()));
    headerTitle.setText(helper.localize("Puedes añadir cualquier número de preguntas. Cada pregunta puede contener una o varias opciones y/o campo de texto para que el invitado pueda escribir su opción.", "You can add as many questions as youu want. Each question  can have many options as an answer and/or a text answer.", "Você pode adicionar qualquer número de perguntas. Cada pergunta pode ter qualquer número de opções e/ou uma opção de texto, onde o convidado escreverá sua resposta.", "Vous pouvez ajouter autant de questions que vous voulez. Chaque question peut avoir autant de variantes qu'il faut et/ou un champ texte où l'invité(e) peut spécifier autre variante.", "Du kannst eine beliebige Anzahl der Fragen hinzufügen. Jede Frage kann eine beliebige Anzahl der Optionen und/oder ein Textfeld haben, in dem der Gast seine eigene Antwort angibt.", "Вы можете добавить любое количество вопросов. Каждый вопрос может иметь любое количество вариантов и/или текстовое поле, в котором гость укажет свой вариант ответа.", getBaseContext()));
    addQuestionButton.setText(helper.localize("+PREGUNTA", "+QUESTION", "+PERGUNTA", "+QUESTION", "+FRAGE", "+ВОПРОС", getBaseContext()));
    addOptionButton.setText(helper.localize("+OPCIÓN", "+OPTION", "+OPÇÃO", "+VARIANTE", "+OPTION", "+ВАРИАНТ", getBaseContext()));
    addTextButton.setText(helper.localize("+TEXTO", "+TEXT", "+TEXTO", "+TEXTE", "+TEXTFELD", "+ТЕКСТ", getBaseContext()));
    saveButton.setText(helper.localize("GUARDAR", "SAVE", "SALVAR", "SAUVEGARDER", "SPEICHERN", "СОХРАНИТЬ", getBaseContext()));
    answersTitle.setText(helper.localize("Aquí puedes ver la estadística de las respuestas de tus invitados", "Here you can view statistics on guest answers for polls", "Aqui você pode ver as estatísticas das respostas dos convidados às enquetes", "Ici vous pouvez regarder la statistique sur les réponses de vos invités aux questionnaires", "Hier kannst du dir die Statistik zu den Umfrageantworten der Gäste ansehen", "Здесь вы можете просмотреть статистику по ответам гостей на опросы", PollEdit.this));
    answersButton.setText(helper.localize("RESPUESTAS", "ANSWERS", "RESPOSTAS", "RÉPONSES", "ANTWORTEN", "ОТВЕТЫ", PollEdit.this));

    notificationsButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Nothing to change until the poll has loaded.
        if (poll == null)
          return;

        // parseBoolean treats anything but "true" (case ignored) as false, so any other stored
        // value switches to true and true switches to false.
        if (!Boolean.parseBoolean(poll.get("notifications").toString()))
          poll.put("notifications", true);
        else
          poll.put("notifications", false);

        updateNotificationsLabel();
      }
    });

    groupButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Nothing to change until the poll has loaded.
        if (poll == null)
          return;

        // Any group other than "confirmed", such as "all", switches to "confirmed", and
        // "confirmed" switches back to "all".
        if (!poll.get("group").toString().equals("confirmed"))
          poll.put("group", "confirmed");
        else
          poll.put("group", "all");

        updateGroupLabel();
      }
    });

    addQuestionButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (poll == null)
          return;

        // Example: after questions numbered 1 and 2, the new question gets questionNumber 3 and
        // number 2. That number is its index, because questions.size() is read before the add.
        lastQuestionNumber++;

        poll.put("lastQuestionNumber", lastQuestionNumber);

        Map<String, Object> question = new HashMap<>();
        question.put("question", "");
        question.put("questionNumber", lastQuestionNumber);
        question.put("number", questions.size());
        question.put("options", new ArrayList<String>());

        // The same map serves as question and header row. No option row is created, so options
        // come from the +OPTION button.
        questions.add(question);
        answerRows.add(question);

        if (adapter == null) {
          adapter = new PollEditAdapter(PollEdit.this, answerRows);

          try {
            pollList.setAdapter(adapter);
          }
          catch (Exception exc) {
            exc.printStackTrace();
          }
        }
        else
          adapter.updateItems(answerRows, (answerRows.size() - 1));
      }
    });

    addOptionButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // With a single question there is nothing to choose, so the option goes to index 0
        // directly.
        if (questions != null && questions.size() > 0) {
          if (questions.size() == 1)
            addOption(0);
          else {
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> numbers = new ArrayList<>();

            // items follows questions one to one, so the position picked in the sheet is the
            // question index passed to addOption.
            for (int i = 0; i < questions.size(); i++) {
              String question = helper.localize("Pregunta vacía", "Empty question", "Pergunta vazia", "Champ question vide", "Leere Frage", "Пустой вопрос", getBaseContext());

              if (questions.get(i).get("question") != null && questions.get(i).get("question").toString().length() > 0)
                question = questions.get(i).get("question").toString();

              items.add(question);

              String number = questions.get(i).get("questionNumber").toString();

              numbers.add(number);
            }

            new ActionSheet(PollEdit.this, items).setTitle(helper.localize("Añadir la opción\n\nElige, en que pregunta quieres añadir la opción", "Add the answer option\n\nChoose the question, to which yo want to add the answer option", "Adicionar opção de resposta\n\nEscolha para qual pergunta você deseja adicionar resposta", "Ajouter la variante\n\nChoisissez la question pour ajouter la variante", "Option einfügen\n\nWähle ein Frage aus, in die du eine Option hinzufügen möchtest", "Добавить вариант ответа\n\nВыберите, в какой вопрос вы хотите добавить вариант ответа", PollEdit.this)).setCancelText(helper.localize("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Отменить", PollEdit.this)).setTitleColor(Color.argb(255, 170, 170, 170)).setCancelColor(Color.argb(255, 21, 125, 249)).setItemColor(Color.argb(255, 21, 125, 249)).show(new OnItemClickListener() {

              @Override
              public void onItemClick(String item, int position) {
                addOption(position);
              }
            });
          }
        }
        else
          helper.showAlertToast("Primero, añade la pregunta", "First, add the question", "Adicionar pergunta primeiro", "Il faut ajouter la question", "Füge zuerst eine Frage hinzu", "Сначала добавьте вопрос", getBaseContext());
      }
    });

    addTextButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (questions != null && questions.size() > 0) {
          if (questions.size() == 1) {
            ArrayList<String> options = new ArrayList<>();

            if (questions.get(0).get("options") != null) {
              options = (ArrayList<String>)questions.get(0).get("options");

              if (options.contains("[text answer]"))
                helper.showAlertToast("Has añadido los campos de texto en cada pregunta", "You have already added the text fields to each of the questions", "Você já adicionou opções de texto a cada uma das perguntas", "Vous avez déjà ajouté les champs texte dans chaque question", "Du hast Textfelder bereits in alle Fragen hinzugefügt", "Вы уже добавили текстовые поля в каждый из вопросов", getBaseContext());
              else {
                // The first argument is the question's questionNumber and the second its index 0.
                int pos = Integer.parseInt(questions.get(0).get("questionNumber").toString());

                addTextField(pos, 0);
              }
            }
          }
          else {
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> numbers = new ArrayList<>();
            ArrayList<Integer> positions = new ArrayList<>();

            // Only questions without a text field yet can be offered
            for (int i = 0; i < questions.size(); i++) {
              ArrayList<String> options = new ArrayList<>();

              if (questions.get(i).get("options") != null) {
                options = (ArrayList<String>)questions.get(i).get("options");

                if (!options.contains("[text answer]")) {
                  String question = helper.localize("Pregunta vacía", "Empty question", "Pergunta vazia", "Champ question vide", "Leere Frage", "Пустой вопрос", getBaseContext());

                  if (questions.get(i).get("question") != null && questions.get(i).get("question").toString().length() > 0)
                    question = questions.get(i).get("question").toString();

                  items.add(question);

                  String number = questions.get(i).get("questionNumber").toString();

                  numbers.add(number);

                  // positions maps each sheet entry back to its index in questions, since
                  // questions that are skipped make the two differ. Example: of three questions,
                  // if question 1 already has a text field, items hold questions 0 and 2, and
                  // positions is [0, 2].
                  positions.add(i);
                }
              }
            }

            // One candidate is added without showing a sheet; no candidates means every question
            // with options already has a text field.
            if (items.size() > 0) {
              if (items.size() == 1) {
                int pos = Integer.parseInt(numbers.get(0).toString());

                addTextField(pos, positions.get(0));
              }
              else
                new ActionSheet(PollEdit.this, items).setTitle(helper.localize("Añadir campo de texto\n\nElige la pregunta en la que quieres añadir el campo de texto", "Add the text field\n\nChoose the question, to which you want to add the text field", "Adicionar opção de texto\n\nEscolha para qual pergunta você quer adicionar opção de texto", "Ajouter le champ texte\n\nChoisissez la question pour ajouter le champ texte", "Textfeld einfügen\n\nWähle eine Frage aus, in die du ein Textfeld hinzufügen möchtest", "Добавить текстовое поле\n\nВыберите, в какой вопрос вы хотите добавить текстовое поле", PollEdit.this)).setCancelText(helper.localize("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Отменить", PollEdit.this)).setTitleColor(Color.argb(255, 170, 170, 170)).setCancelColor(Color.argb(255, 21, 125, 249)).setItemColor(Color.argb(255, 21, 125, 249)).show(new OnItemClickListener() {

                  @Override
                  public void onItemClick(String item, int position) {
                    int number = Integer.parseInt(numbers.get(position).toString());

                    addTextField(number, positions.get(position));
                  }
                });
            }
            else
              helper.showAlertToast("Has añadido los campos de texto en cada pregunta", "You have already added the text fields to each of the questions", "Você já adicionou opções de texto a cada uma das perguntas", "Vous avez déjà ajouté les champs texte dans chaque question", "Du hast Textfelder bereits in alle Fragen hinzugefügt", "Вы уже добавили текстовые поля в каждый из вопросов", getBaseContext());
          }
        }
        else
          helper.showAlertToast("Primero, añade la pregunta", "First, add the question", "Adicionar pergunta primeiro", "Il faut ajouter la question", "Füge zuerst eine Frage hinzu", "Сначала добавьте вопрос", getBaseContext());
      }
    });

    deleteButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // In edit mode this button deletes the stored poll. For a new poll it is labelled NEW and
        // starts another blank poll instead.
        if (pollNumber == 0) {
          ArrayList<String> items = new ArrayList<>();
          items.add(helper.localize("Eliminar", "Delete", "Excluir", "Supprimer", "Entfernen", "Удалить", PollEdit.this));

          new ActionSheet(PollEdit.this, items).setTitle(helper.localize("Eliminar la encuesta\n\n¿Seguro que quieres eliminar esta encuesta?", "Delete the poll\n\nAre you sure you want to delete this poll?", "Excluir enquete\n\nTem certeza de que deseja excluir esta enquete?", "Supprimer le questionnaire\n\nVous voulez supprimer le questionnaire ?", "Umfrage entfernen\n\nSicher, dass du die Umfrage entfernen möchtest?", "Удалить опрос\n\nВы уверены, что хотите удалить этот опрос?", PollEdit.this)).setCancelText(helper.localize("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Отменить", PollEdit.this)).setTitleColor(Color.argb(255, 170, 170, 170)).setCancelColor(Color.argb(255, 21, 125, 249)).setItemColor(Color.argb(255, 251, 0, 73)).show(new OnItemClickListener() {

            @Override
            public void onItemClick(String item, int position) {
              // The sheet holds a single Delete item, so position 0 is the confirmation.
              if (position == 0) {
                helper.showLoadingButton(deleteButton, deletePb, 251, 0, 73);

                // The spinner replaces the button until Firestore answers; both outcomes reset it
                // before anything else.
                db.collection("events").document("event" + eventNumber)
                  .collection("polls").document(pollId).delete()
                  .addOnSuccessListener(new OnSuccessListener<Void>() {

                    @Override
                    public void onSuccess(Void v) {
                      helper.resetLoadingButton(deleteButton, deletePb, 251, 0, 73);

                      helper.showSuccessToast("Has eliminado la encuesta", "You have deleted the poll", "Você excluiu a enquete", "Vous avez supprimé le questionnaire", "Du hast die Umfrage entfernt", "Вы удалили опрос", getBaseContext());

                      helper.saveIntPreference("pollDeleted", 1, PollEdit.this);

                      finish();
                    }
                  }).addOnFailureListener(new OnFailureListener() {

                  @Override
                  public void onFailure(Exception exc) {
                    helper.resetLoadingButton(deleteButton, deletePb, 251, 0, 73);

                    helper.showErrorToast("Error al eliminar la encuesta", "Poll deleting error", "Erro ao excluir a enquete", "Erreur de suppression du questionnaire", "Beim Entfernen der Umfrage ist ein Fehler aufgetreten", "Ошибка при удалении опроса", getBaseContext());

                    AppLog.e(logTag, "Error updating document", exc);
                  }
                });
              }
            }
          });
        }
        else {
          // Example: opened with nextNumber 3, the first NEW press makes 4, which initNewPoll then
          // writes as the new poll's "number".
          pollNumber++;

          // Cleared before initNewPoll; when the field is focused, the watcher writes this empty
          // title into the poll about to be replaced.
          titleInput.setText("");

          initNewPoll();

          // Cleared after initNewPoll so the next save adds a new document rather than overwriting
          // the one just saved. The delete and answers rows stay hidden until that save.
          pollId = "";
          pollChanged = 1;

          deleteLayout.setVisibility(View.GONE);
          answersLayout.setVisibility(View.GONE);
        }
      }
    });

    saveButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (poll == null)
          return;

        // Builds the stored question list from copies, leaving questions and answerRows exactly as
        // the editor shows them.
        List<Map<String, Object>> newQuestions = new ArrayList<>();

        // Keep only questions with a text and at least one non-empty option
        for (int i = 0; i < questions.size(); i++) {
          // Example: "Menu?" with options ["Fish", "", "[text answer]"] is stored with ["Fish",
          // "[text answer]"]. A question with empty text, or with only "" options, is left out.
          if (questions.get(i).get("question") != null && questions.get(i).get("question").toString().length() > 0 && questions.get(i).get("options") != null) {
            List<String> options = (ArrayList<String>)questions.get(i).get("options");
            List<String> newOptions = new ArrayList<>();

            for (int j = 0; j < options.size(); j++) {
              if (options.get(j).length() > 0)
                newOptions.add(options.get(j));
            }

            if (newOptions.size() > 0) {
              // A copy, so the editor keeps its "number" and its empty options, one per row shown.
              HashMap<String, Object> newQuestion = new HashMap<>(questions.get(i));

              // The index is an editor value and is not stored; loadPoll derives it again from
              // list order.
              newQuestion.remove("number");
              newQuestion.put("options", newOptions);

              newQuestions.add(newQuestion);
            }
          }
        }

        if (newQuestions.size() > 0) {
          // The questions field keeps pointing at the editor's list, so later edits reach poll
          // only through the next save's filtering.
          poll.put("questions", newQuestions);

          // The timestamp is renewed only when pollChanged is 1, in the same format and zone as
          // initNewPoll.
          if (pollChanged == 1) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("Europe/London"));

            String time = formatter.format(Calendar.getInstance().getTime());

            poll.put("updated", time);
          }

          // A title is required; without one the field takes focus and its label shows the error
          // color until the next keystroke.
          if (poll.get("title") != null && poll.get("title").toString().length() > 0) {
            // set replaces the whole stored document with poll, filtered questions included. Once
            // a first add has stored pollId, later saves of a new poll also take this branch. In
            // edit mode the snapshot listener fires for this write too and rebuilds the rows from
            // the filtered questions.
            if (pollNumber == 0 || (pollId != null && pollId.length() > 0)) {
              helper.showLoadingButton(saveButton, savePb, 76, 218, 100);

              db.collection("events").document("event" + eventNumber)
                .collection("polls").document(pollId).set(poll)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                  @Override
                  public void onSuccess(Void aVoid) {
                    helper.showSuccessToast("Has actualizado la encuesta", "You have updated the poll", "Você atualizou a enquete", "Vous avez actualisé le questionnaire", "Du hast die Umfrage aktualisiert", "Вы обновили опрос", getBaseContext());

                    helper.resetLoadingButton(saveButton, savePb, 76, 218, 100);

                    pollChanged = 0;
                    titleEdited = 0;
                  }
                }).addOnFailureListener(new OnFailureListener() {

                @Override
                public void onFailure(Exception exc) {
                  helper.showErrorToast("Error al actualizar la encuesta", "Poll updating error", "Erro ao atualizar a enquete", "Erreur d'actualisation du questionnaire", "Bei der Aktualisierung der Umfrage ist ein Fehler aufgetreten", "Ошибка при обновлении опроса", getBaseContext());

                  helper.resetLoadingButton(saveButton, savePb, 76, 218, 100);

                  AppLog.e(logTag, "Error updating document", exc);
                }
              });
            }
            else {
              // add stores a new document under a generated id; keeping that id in pollId turns
              // the next save into an update.
              helper.showLoadingButton(saveButton, savePb, 76, 218, 100);

              db.collection("events").document("event" + eventNumber)
                .collection("polls").add(poll)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {

                  @Override
                  public void onSuccess(DocumentReference reference) {
                    helper.showSuccessToast("Has guardado la encuesta", "You have saved the poll", "Você salvou a enquete", "Vous avez sauvegardé le questionnaire", "Du hast die Umfrage gespeichert", "Вы сохранили опрос", getBaseContext());

                    helper.resetLoadingButton(saveButton, savePb, 76, 218, 100);

                    pollId = reference.getId();

                    // The saved poll now exists, so deleting it and viewing its answers become
                    // available.
                    deleteLayout.setVisibility(View.VISIBLE);
                    answersLayout.setVisibility(View.VISIBLE);

                    pollChanged = 0;
                    titleEdited = 0;
                  }
                }).addOnFailureListener(new OnFailureListener() {

                @Override
                public void onFailure(Exception exc) {
                  helper.showErrorToast("Error al guardar la encuesta", "Poll saving error", "Erro ao salvar a enquete", "Erreur de sauvegarde du questionnaire", "Beim Speichern der Umfrage ist ein Fehler aufgetreten", "Ошибка при сохранении опроса", getBaseContext());

                  helper.resetLoadingButton(saveButton, savePb, 76, 218, 100);

                  AppLog.e(logTag, "Error updating document", exc);
                }
              });
            }
          }
          else {
            titleInput.requestFocus();

            helper.setErrorTextColor(titleLabel);
          }
        }
        else {
          // Nothing left to save: an already stored poll is deleted
          if (pollId != null && pollId.length() > 0) {
            // With nothing worth keeping, the stored document is removed. On success the activity
            // records "pollDeleted" and closes, the same way the delete button does.
            db.collection("events").document("event" + eventNumber)
              .collection("polls").document(pollId)
              .delete().addOnSuccessListener(new OnSuccessListener<Void>() {

              @Override
              public void onSuccess(Void v) {
                helper.showSuccessToast("Has eliminado la encuesta", "You have deleted the poll", "Você excluiu a enquete", "Vous avez supprimé le questionnaire", "Du hast die Umfrage entfernt", "Вы удалили опрос", getBaseContext());

                helper.resetLoadingButton(saveButton, savePb, 76, 218, 100);

                pollChanged = 0;
                titleEdited = 0;

                helper.saveIntPreference("pollDeleted", 1, getBaseContext());

                finish();
              }
            }).addOnFailureListener(new OnFailureListener() {

              @Override
              public void onFailure(Exception exc) {
                helper.showErrorToast("Error al eliminar la encuesta", "Poll deleting error", "Erro ao excluir a enquete", "Erreur de suppression du questionnaire", "Beim Entfernen der Umfrage ist ein Fehler aufgetreten", "Ошибка при удалении опроса", getBaseContext());

                helper.resetLoadingButton(saveButton, savePb, 76, 218, 100);

                AppLog.e(logTag, "Error updating document", exc);
              }
            });
          }
          else
            helper.showAlertToast("Para guardar la encuesta hay que añadir al menos una pregunta con una opción", "Specify at least one question with at least one answer option to save the poll", "Para salvar a enquete, especifique pelo menos uma pergunta com pelo menos uma resposta", "Pour sauvegarder le questionnaire il faut spécifier au moins une question avec au moins une variante", "Um die Umfrage zu speichern, musst du mindestens eine Frage mit einer Option angeben", "Для сохранения опроса укажите хотя бы один вопрос с хотя бы одним вариантом ответа", getBaseContext());
        }
      }
    });
  }

  /**
   * Shows the audience on the group button. It is gray "for all guests" when poll is null or the
   * group is anything other than "confirmed", and green "confirmed guests only" otherwise.
   */
  public void updateGroupLabel() {
    if (poll == null || !poll.get("group").toString().equals("confirmed")) {
      groupButton.setText(helper.localize("Para todos los invitados", "For all guests", "Para todos os convidados", "Pour tous les invités", "Für alle Gäste", "Для всех гостей", getBaseContext()));
      groupButton.setTextColor(Color.argb(255, 170, 170, 170));
    }
    else {
      groupButton.setText(helper.localize("Solo para invitados confirmados", "For confirmed guests only", "Somente para convidados confirmados", "Seulement pour les invités qui ont accepté", "Nur für bestätigte Gäste", "Только для подтвердивших гостей", getBaseContext()));
      groupButton.setTextColor(Color.argb(255, 76, 218, 100));
    }
  }

  /**
   * Shows the notification state on its button: gray when poll is null or the value does not parse
   * as true, green when it does.
   */
  public void updateNotificationsLabel() {
    if (poll == null || !Boolean.parseBoolean(poll.get("notifications").toString())) {
      notificationsButton.setText(helper.localize("Notificaciones desactivadas", "Notifications disabled", "Notificações desativadas", "Les notifications sont désactivées", "Mitteilungen deaktiviert", "Уведомления отключены", getBaseContext()));
      notificationsButton.setTextColor(Color.argb(255, 170, 170, 170));
    }
    else {
      notificationsButton.setText(helper.localize("Notificaciones activadas", "Notifications enabled", "Notificações ativadas", "Les notifications sont activées", "Mitteilungen aktiviert", "Уведомления включены", getBaseContext()));
      notificationsButton.setTextColor(Color.argb(255, 76, 218, 100));
    }
  }

  /**
   * Binds views, then reads eventNumber from the "profile" preferences and configures the list. It
   * then picks the mode from the intent. pollList must be set before initNewPoll or loadPoll,
   * since both attach an adapter to it.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.poll_edit);

    bindViews();

    db = FirebaseFirestore.getInstance();
    prefs = getSharedPreferences("profile", MODE_PRIVATE);
    eventNumber = prefs.getString("eventNumber", "");

    prefs.getInt("userId", 0);

    helper.styleNavigationBar(navLayout, navTitle, backButton, null, null, "edit", getBaseContext());

    pollList = (RecyclerView)findViewById(R.id.listView);
    pollList.setHasFixedSize(false);
    pollList.setVerticalScrollBarEnabled(false);
    pollList.setLayoutManager(layoutManager);

    pollId = getIntent().getStringExtra("pollId");
    // A missing "nextNumber" extra reads as 0, which selects edit mode.
    pollNumber = getIntent().getIntExtra("nextNumber", 0);

    // A zero number means an existing poll is edited
    if (pollNumber == 0) {
      deleteButton.setText(helper.localize("ELIMINAR", "DELETE", "EXCLUIR", "SUPPRIMER", "ENTFERNEN", "УДАЛИТЬ", getBaseContext()));

      helper.styleOutlineButton(deleteButton, 251, 0, 73);

      deleteButton.setTextColor(Color.argb(255, 251, 0, 73));

      deleteLayout.setVisibility(View.VISIBLE);
      answersLayout.setVisibility(View.VISIBLE);

      // Without an id nothing loads and poll stays null, so the toggles, add-question and save
      // handlers return early.
      if (pollId != null && pollId.length() > 0)
        loadPoll();
    }
    else {
      navTitle.setText(helper.localize("NUEVA ENCUESTA", "NEW POLL", "NOVA ENQUETE", "NOUVEAU QUESTIONNAIRE", "NEUE UMFRAGE", "НОВЫЙ ОПРОС", getBaseContext()));

      deleteButton.setText(helper.localize("NUEVA", "NEW", "NOVA", "NOUVEAU", "NEU", "НОВЫЙ", getBaseContext()));

      helper.styleOutlineButton(deleteButton, 76, 218, 100);

      deleteButton.setTextColor(Color.argb(255, 76, 218, 100));

      deleteLayout.setVisibility(View.GONE);
      answersLayout.setVisibility(View.GONE);

      initNewPoll();
    }

    // Keeps the keyboard closed at start even though the title field can take focus.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    helper.setFullscreenSystemUi(getWindow());
  }

  @Override
  protected void onDestroy() {
    // Removes the loadPoll listener so its callback no longer rebuilds the views of a destroyed
    // activity.
    for (ListenerRegistration registration : registrations) {
      registration.remove();
    }
    super.onDestroy();
  }
}
