package com.mivedor.wedding.Polls;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows form one flat list: a question row followed by its answer rows. Each row's "number" indexes
 * the Poll's questions list. A guest's answer is stored in Poll.answers under that question's
 * "questionNumber" string, so each question holds a single answer, whether it is an option or free
 * text. The context must be a Poll, because every binder and listener casts it.
 */
public class PollAnswerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /* This is a special adapter class for the questions and answers pages for polls.
     * Normal questions are displayed without ability to answer.
     * Questions where the poll creator specified [text answer] are shown with a text field for the guest to enter their answer.
     * Other lines for a question are displayed as options to be selected from those created by the poll creator.
     */

    private List<Map<String, Object>> items = null;
    WeddingViewHelper ui = new WeddingViewHelper();
    Context context;


    ////////////////////////////////
    //        Constructor         //
    ////////////////////////////////
    public PollAnswerAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        // The list is kept by reference, so changes the caller makes to it appear here once the
        // adapter is notified.
        this.items = items;
        LayoutInflater.from(context);
    }


    /////////////////////////////////////////
    //        Get number from items        //
    /////////////////////////////////////////
    public int getNumber(int id) {
        // Get answer number from items
        return Integer.parseInt(items.get(id).get("number").toString());
    }

    private void ensureAnswers() {
        // Create the answers map when nothing has been answered yet
        if (((Poll) context).answers == null) {
            ((Poll) context).answers = new HashMap<>();
        }
    }


    ///////////////////////////////
    //        getItemCount       //
    ///////////////////////////////
    @Override
    public int getItemCount() {
        return items.size();
    }


    ///////////////////////////////
    //        getItemViewType    //
    ///////////////////////////////
    @Override
    public int getItemViewType(int position) {
        // Here we determine the type of view should be displayed for a line.
        // The lines can either be questions or answers
        int viewType;
        // A row with a non-null "question" is a question header. Any other row must carry an
        // "answer", or toString below throws NullPointerException.
        if(items.get(position).get("question") != null)
            viewType = 1;
        else {
            // "[text answer]" is the option text a poll creator enters to request a free-text
            // field. The match is exact and case-sensitive, and must agree with the same test in
            // PollEditAdapter.
            if (items.get(position).get("answer").toString().equals("[text answer]"))
                viewType = 2;
            else
                viewType = 3;
        }

        return viewType;
    }


    ///////////////////////////
    //        onBindView     //
    ///////////////////////////
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        RecyclerView.ViewHolder questionHolder;

        int viewType = holder.getItemViewType();
        // Each case casts to the holder class that onCreateViewHolder builds for the same code (1,
        // 2, otherwise 3). If the two switches drift apart, the cast throws ClassCastException. A
        // code with no case binds nothing.
        switch(viewType) {
            case 1:
                // The line item is a question
                questionHolder = (QuestionViewHolder) holder;

                // Set the question text
                ((QuestionViewHolder) holder).questionText.setText(items.get(position).get("question").toString());

                ui.applyFont(((QuestionViewHolder) questionHolder).questionText,"demi",context);

                break;
            // Every branch that shows no free-text answer sets the field to "". A recycled holder
            // may still hold text typed for another question, and the field is unfocused here, so
            // its watcher does not write this back.
            case 2:
                // The line item is an answer text field
                questionHolder = (TextAnswerViewHolder) holder;
                ((TextAnswerViewHolder) questionHolder).answerInput.clearFocus();

                ((TextAnswerViewHolder) questionHolder).answerInput.setHint(ui.localize("Escribe tu respuesta","Enter your answer","Insira sua resposta","Entrez votre réponse","Gib deine Antwort ein","Введите ваш ответ",context));

                // Set the text field icon as unselected
                ((TextAnswerViewHolder) questionHolder).answerIcon.setColorFilter(Color.argb(255, 239, 239, 244), android.graphics.PorterDuff.Mode.SRC_IN);

                // A null answers map means nothing has been answered yet, so the field stays
                // empty.
                if(((Poll) context).answers != null) {
                    // If an answer exists, it is displayed and the text field icon is set as selected
                    if (((Poll) context).answers.get(((Poll) context).questions.get(getNumber(position)).get("questionNumber").toString()) != null) {
                        // An answer that is not one of the options is displayed in the text field
                        ArrayList<String> options = (ArrayList<String>) ((Poll) context).questions.get(getNumber(position)).get("options");
                        // A stored answer counts as free text only when it is not one of the
                        // question's options. For example, with options ["Yes","No","[text
                        // answer]"], a stored "Maybe" fills the field and marks the icon selected,
                        // while a stored "Yes" leaves the field empty. "options" must be a
                        // non-null list here.
                        if (!options.contains(((Poll) context).answers.get(((Poll) context).questions.get(getNumber(position)).get("questionNumber").toString()).toString())) {
                            if (((Poll) context).answers.get(((Poll) context).questions.get(getNumber(position)).get("questionNumber").toString()) != null) {
                                ((TextAnswerViewHolder) questionHolder).answerInput.setText(((Poll) context).answers.get(((Poll) context).questions.get(getNumber(position)).get("questionNumber").toString()).toString());
                                ((TextAnswerViewHolder) questionHolder).answerIcon.setColorFilter(Color.argb(255, 76, 218, 100), android.graphics.PorterDuff.Mode.SRC_IN);
                            } else {
                                ((TextAnswerViewHolder) questionHolder).answerInput.setText("");
                            }
                        } else {
                            // The guest has not provided an answer not found in the options
                            ((TextAnswerViewHolder) questionHolder).answerInput.setText("");
                        }
                    } else {
                        ((TextAnswerViewHolder) questionHolder).answerInput.setText("");
                    }
                } else {
                    ((TextAnswerViewHolder) questionHolder).answerInput.setText("");
                }

                ui.applyFont(((TextAnswerViewHolder) questionHolder).answerInput,"regular",context);

                break;
            case 3:
                // The line item is an answer option button
                questionHolder = (OptionAnswerViewHolder) holder;
                ((OptionAnswerViewHolder) questionHolder).answerText.setText(items.get(position).get("answer").toString());
                ((OptionAnswerViewHolder) questionHolder).answerIcon.setColorFilter(Color.argb(255, 239, 239, 244), android.graphics.PorterDuff.Mode.SRC_IN);
                // The icon was reset to the unselected colour just above, so a recycled row never
                // keeps a selection that belonged to another question.
                if(((Poll) context).answers != null) {
                    // If the guest has already provided an answer that is included in the options,
                    // the answer option icon is set as selected
                    if (((Poll) context).answers.get(((Poll) context).questions.get(getNumber(position)).get("questionNumber").toString()) != null) {
                        // If an answer for the current line exists
                        ArrayList<String> options = (ArrayList<String>) ((Poll) context).questions.get(getNumber(position)).get("options");
                        // An option is marked selected only when the stored answer equals its text
                        // exactly, including case and spacing.
                        if (((Poll) context).answers.get(((Poll) context).questions.get(getNumber(position)).get("questionNumber").toString()).toString().equals(items.get(position).get("answer").toString())) {
                            ((OptionAnswerViewHolder) questionHolder).answerIcon.setColorFilter(Color.argb(255, 76, 218, 100), android.graphics.PorterDuff.Mode.SRC_IN);
                        }
                    }
                }

                ui.applyFont(((OptionAnswerViewHolder) questionHolder).answerText,"regular",context);

                break;
        }
    }


    //////////////////////////////////
    //        onCreate ViewHolder   //
    //////////////////////////////////
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        View questionView;

        switch(viewType) {
            case 1:
                // The line item is a question
                questionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_item_question, parent, false);
                holder = new QuestionViewHolder(questionView);
                break;
            case 2:
                // The line item is a text field
                questionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_item_answer_text, parent, false);
                holder = new TextAnswerViewHolder(questionView);
                break;
            default:
                // The line item is an answer option
                questionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_item_answer_option, parent, false);
                holder = new OptionAnswerViewHolder(questionView);
                break;
        }
        return holder;
    }


    ///////////////////////////
    //    Question ViewHolder  //
    ///////////////////////////
    public class QuestionViewHolder extends RecyclerView.ViewHolder {

        TextView questionText;

        public QuestionViewHolder(View itemView) {
            super(itemView);

            questionText = itemView.findViewById(R.id.question);
        }

    }


    /////////////////////////////
    //    Option ViewHolder    //
    /////////////////////////////
    public class OptionAnswerViewHolder extends RecyclerView.ViewHolder {

        TextView answerText;
        RelativeLayout answerButton;
        ImageView answerIcon;

        public OptionAnswerViewHolder(View itemView) {
            super(itemView);

            answerText = itemView.findViewById(R.id.answer);
            answerIcon = itemView.findViewById(R.id.icon);
            answerButton = itemView.findViewById(R.id.answerButton);

            // Selecting an option overwrites whatever is stored under the question's key,
            // including typed free text. The full refresh then redraws the previous choice as
            // unselected and empties the text field.
            answerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Tapping the option that is already stored does nothing, which avoids a
                    // needless full refresh.
                    if(((Poll)context).answers == null || ((Poll)context).answers.get(((Poll)context).questions.get(getNumber(getAdapterPosition())).get("questionNumber").toString()) == null || !(((Poll)context).answers.get(((Poll)context).questions.get(getNumber(getAdapterPosition())).get("questionNumber").toString()).toString().equals(items.get(getAdapterPosition()).get("answer").toString()))) {
                        // If the touched option is not yet the stored answer, we store it in our answers map.
                        // We then call notifyDataSetChanged to reinitialise the content of the RecyclerView.
                        ensureAnswers();
                        ((Poll)context).answers.put(((Poll)context).questions.get(getNumber(getAdapterPosition())).get("questionNumber").toString(), items.get(getAdapterPosition()).get("answer").toString());
                        // Every row is rebound, because one selection changes the icons of sibling
                        // rows and the text field of the same question.
                        notifyDataSetChanged();
                    }
                }
            });
        }

    }


    /////////////////////////////////
    //    Text field ViewHolder    //
    /////////////////////////////////
    public class TextAnswerViewHolder extends RecyclerView.ViewHolder {

        EditText answerInput;
        ImageView answerIcon;

        public TextAnswerViewHolder(View itemView) {
            super(itemView);

            answerInput = itemView.findViewById(R.id.answer);
            answerIcon = itemView.findViewById(R.id.icon);

            // A text change listener is attached to the text field to get live informed about changes to the text
            answerInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Binding calls setText, which fires this watcher too. Requiring focus limits
                    // writes to the guest's own typing. Clearing the field removes the key instead
                    // of storing "", so an erased answer reads as unanswered.
                    if(answerInput.hasFocus()) {
                        // Make sure the text field is currently focused to avoid random event triggers
                        ensureAnswers();
                        if (answerInput.getText().toString().length() > 0) {
                            // If there is any text we store it in our answers map
                            // under the answer key of the current question
                            ((Poll) context).answers.put(((Poll) context).questions.get(getNumber(getAdapterPosition())).get("questionNumber").toString(), answerInput.getText().toString());
                        } else {
                            // If the text field is empty, we remove any answer under the answer key of the current question
                            ((Poll) context).answers.remove(((Poll) context).questions.get(getNumber(getAdapterPosition())).get("questionNumber").toString());
                        }
                    }
                }
            });

            answerInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The refresh waits for Done instead of running on each keystroke. Rebinding
                    // calls setText on this very field, which would disturb typing in progress.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // After clicking the Done button on the keyboard we call notifyDataSetChanged
                        // to reinitialise the content of the RecyclerView.
                        notifyDataSetChanged();
                    }
                    // Returning false leaves the event unconsumed, so the default Done handling,
                    // such as closing the keyboard, still runs.
                    return false;
                }
            });
        }
    }
}
