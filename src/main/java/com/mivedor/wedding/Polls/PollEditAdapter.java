/*
 * Drives the poll editing screen. It shows one flat list in which each question row is followed by
 * its option rows and, optionally, a text-answer row, and it writes every edit straight back into
 * the hosting PollEdit screen. Each row's "number" indexes PollEdit.questions, and getItemViewType
 * picks one of three layouts. The holders' listeners copy typed text into both the question map
 * and the answerRows list, then set pollChanged and titleEdited to 1. Option edits find their slot
 * with getOptionIndex, so rows must stay in question-then-options order.
 */
package com.mivedor.wedding.Polls;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PollEditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /* This is a special adapter class for editing polls.
     * This adapter supports the questions themselves,
     * as well as their options and additional text fields provided the poll creator specified [text answer] as one of the options.
     */

    private List<Map<String, Object>> items = null;
    /**
     * Used for every hint, label and font in the bound rows.
     */
    WeddingViewHelper ui = new WeddingViewHelper();
    /**
     * Every listener casts this to PollEdit, so the adapter must be created with that screen as
     * its context; otherwise the first edit throws ClassCastException.
     */
    Context context;


    ////////////////////////////////
    //        Constructor         //
    ////////////////////////////////
    public PollEditAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
        LayoutInflater.from(context);
    }


    /////////////////////////////////////////
    //        Get number from items        //
    /////////////////////////////////////////
    public int getNumber(int id) {
        // The row's "number" is the index of its question in PollEdit.questions; it goes through
        // toString, so an Integer or a String both parse, and a missing key throws
        // NullPointerException.
        return Integer.parseInt(items.get(id).get("number").toString());
    }


    // Index of the option among the options of its question, counted from the question line above it
    public int getOptionIndex(int id) {
        // Walks upward from the row to the nearest question row and counts the rows between them:
        // for a question at 4 and an option at 6 the result is 6-4-1 = 1, the second option. The
        // text-answer row is counted like any option row.
        for(int i=id; i>=0; i--) {
            if(items.get(i).get("question") != null) {
                return id-i-1;
            }
        }
        // Reached only when no question row exists at or above id; if id is itself a question row,
        // the loop returns -1 on its first pass.
        return 0;
    }


    ////////////////////////////////////
    //        Change items          //
    ////////////////////////////////////
    public void updateItems(List<Map<String, Object>> items, int id) {
        // The new list must already hold the new row at id, because RecyclerView reads it right
        // after this notification.
        this.items = items;
        notifyItemInserted(id);
    }

    public void removeItem(int position) {
        // This only notifies: the row must already be gone from items, as the delete handler
        // ensures by reassigning items before calling this.
        this.notifyItemRemoved(position);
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
        // A row with a "question" key is a question whatever else it holds; every other row must
        // carry "answer", or toString throws.
        if(items.get(position).get("question") != null)
            viewType = 1;
        else {
            // Only the exact text "[text answer]" marks the guest text field; any other answer,
            // including an empty one, is an editable option.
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

        // Uses the holder's own type rather than recomputing it, so the casts below match the
        // holder built in onCreateViewHolder.
        int viewType = holder.getItemViewType();

        switch(viewType) {
            case 1:
                // The line item is a question
                questionHolder = (QuestionEditViewHolder) holder;

                // Set the question text
                ((QuestionEditViewHolder) holder).questionInput.setText(items.get(position).get("question").toString());

                ((QuestionEditViewHolder) holder).questionInput.setHint(ui.localize("Pregunta","Question","Pergunta","Question","Frage","Вопрос",context));

                ui.applyFont(((QuestionEditViewHolder) questionHolder).questionInput,"demi",context);

                break;
            // The text-answer row shows a fixed label rather than the stored "[text answer]" value
            // and has no input, so deleting it is the only way to change it.
            case 2:
                // The line item is an answer text field
                questionHolder = (DeleteOptionViewHolder) holder;

                ((DeleteOptionViewHolder) holder).answerText.setText(ui.localize("Texto de respuesta", "Text field for the guest's answer", "Texto de resposta do convidado", "Champ texte pour la variante de l'invité(e)", "Textfeld für die eigene Antwort des Gastes", "Текстовое поле для ответа гостя",context));
                ((DeleteOptionViewHolder) holder).deleteButton.setColorFilter(Color.argb(255, 251, 0, 73), android.graphics.PorterDuff.Mode.SRC_IN);

                ui.applyFont(((DeleteOptionViewHolder) questionHolder).answerText,"demi",context);

                break;
            // Setting the text here fires the option watcher, but that watcher writes back only
            // while the field has focus, so rebinding does not overwrite the poll.
            case 3:
                // The line item is an answer option button
                questionHolder = (OptionEditViewHolder) holder;
                ((OptionEditViewHolder) questionHolder).answerInput.setText(items.get(position).get("answer").toString());

                ((OptionEditViewHolder) questionHolder).answerInput.setHint(ui.localize("Añade la opción","Enter the answer option","Insira sua opção de resposta","Entrez la variante de la réponse","Gib eine Option ein","Введите вариант ответа",context));

                ui.applyFont(((OptionEditViewHolder) questionHolder).answerInput,"regular",context);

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

        // Type 3 falls to default, so any other type value also gets the option layout.
        switch(viewType) {
            case 1:
                // The line item is a question
                questionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_edit_item_question, parent, false);
                holder = new QuestionEditViewHolder(questionView);
                break;
            case 2:
                // The line item is a text field
                questionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_edit_item_text, parent, false);
                holder = new DeleteOptionViewHolder(questionView);
                break;
            default:
                // The line item is an answer option
                questionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_edit_item_option, parent, false);
                holder = new OptionEditViewHolder(questionView);
                break;
        }
        return holder;
    }


    ///////////////////////////
    //    Question Edit ViewHolder  //
    ///////////////////////////
    public class QuestionEditViewHolder extends RecyclerView.ViewHolder {

        EditText questionInput;

        public QuestionEditViewHolder(View itemView) {
            super(itemView);

            // Initialise the question text input
            questionInput = itemView.findViewById(R.id.question);

            // Done as the IME action plus a text type without the multi-line flag keeps a Done key
            // on the keyboard, while the next two lines let a long question wrap onto as many
            // lines as it needs.
            questionInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            questionInput.setRawInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            questionInput.setHorizontallyScrolling(false);
            questionInput.setMaxLines(Integer.MAX_VALUE);

            // A text change listener updates our poll with the questions.
            questionInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The focus check keeps the setText in onBindViewHolder, which fires this
                    // watcher on unfocused fields, from rewriting the poll and flagging it as
                    // changed.
                    if(questionInput.hasFocus()) {
                        // Here we save the question text to the corresponding question in our questions list
                        HashMap<String,Object> question = (HashMap<String, Object>) ((PollEdit)context).questions.get(getNumber(getAdapterPosition()));

                        // Changes the question map in place; the set call after it stores the same
                        // object back under the same index.
                        question.put("question", questionInput.getText().toString());

                        ((PollEdit)context).questions.set(getNumber(getAdapterPosition()),question);



                        // Here we update our rows list
                        HashMap<String,Object> chatRow = new HashMap<>();
                        // The row is rebuilt with only number and question, so any other keys of
                        // the old row are dropped, and it replaces the row at the holder's current
                        // position.
                        chatRow.put("number",getNumber(getAdapterPosition()));
                        chatRow.put("question",questionInput.getText().toString());
                        ((PollEdit)context).answerRows.set(getAdapterPosition(),chatRow);

                        // Here we specify that the poll must be updated by setting pollChanged to 1
                        ((PollEdit)context).pollChanged = 1;
                        ((PollEdit)context).titleEdited=1;
                    }
                }
            });

            questionInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Returning false leaves the action unconsumed, so the editor's default Done
                    // handling still runs after the full rebind.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // After clicking the Done button on the keyboard we call notifyDataSetChanged to reinitialise the content of the RecyclerView.
                        notifyDataSetChanged();
                    }
                    return false;
                }
            });
        }

    }


    /////////////////////////////////
    //    Option Edit ViewHolder   //
    /////////////////////////////////
    public class OptionEditViewHolder extends RecyclerView.ViewHolder {

        EditText answerInput;

        public OptionEditViewHolder(View itemView) {
            super(itemView);

            // Initialise the option text field
            answerInput = itemView.findViewById(R.id.answer);

            // Same keyboard setup as the question field: a Done key with wrapping text.
            answerInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            answerInput.setRawInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            answerInput.setHorizontallyScrolling(false);
            answerInput.setMaxLines(Integer.MAX_VALUE);

            // A text change listener updates our poll with the options.
            answerInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only react while the text field has focus
                    if(answerInput.hasFocus()) {
                        // Here we save the option content to the corresponding key of the question in our questions list
                        HashMap<String,Object> question = (HashMap<String, Object>) ((PollEdit)context).questions.get(getNumber(getAdapterPosition()));

                        // The options list is changed in place at the slot from getOptionIndex.
                        // For a question row at 2 and this option at 5, that slot is 5-2-1 = 2, so
                        // the list order must match the row order.
                        List<String> options = (List<String>) ((PollEdit)context).questions.get(getNumber(getAdapterPosition())).get("options");

                        options.set(getOptionIndex(getAdapterPosition()),answerInput.getText().toString());

                        // Puts back the same list object, so the map already held the change.
                        question.put("options", options);

                        ((PollEdit)context).questions.set(getNumber(getAdapterPosition()),question);



                        // Here we update our rows list
                        HashMap<String, Object> chatRow = new HashMap<>();
                        // As for questions, the row is replaced by a fresh map holding only number
                        // and answer.
                        chatRow.put("number", getNumber(getAdapterPosition()));
                        chatRow.put("answer", answerInput.getText().toString());

                        ((PollEdit) context).answerRows.set(getAdapterPosition(), chatRow);
                        // Here we specify that the poll must be updated by setting pollChanged to 1
                        ((PollEdit)context).pollChanged = 1;
                        ((PollEdit)context).titleEdited=1;
                    }
                }
            });

            answerInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // Rebinds every row once typing is done, so each field shows the value
                        // just stored.
                        notifyDataSetChanged();
                    }
                    return false;
                }
            });
        }

    }


    /////////////////////////////////////
    //    Delete Option ViewHolder     //
    /////////////////////////////////////
    public class DeleteOptionViewHolder extends RecyclerView.ViewHolder {

        TextView answerText;
        ImageButton deleteButton;

        public DeleteOptionViewHolder(View itemView) {
            super(itemView);

            answerText = itemView.findViewById(R.id.answer);
            deleteButton = itemView.findViewById(R.id.deleteButton);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A detached or removed holder has no row to delete, and -1 would otherwise be
                    // used as an index below.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The sheet has a single entry at index 0 that confirms deletion; cancelling
                    // leaves everything unchanged.
                    ArrayList<String> dialogItems = new ArrayList<String>();
                    dialogItems.add(ui.localize("Eliminar", "Delete", "Excluir", "Supprimer", "Entfernen", "Удалить", context));
                    new ui.dialog.actionsheet.view.widget.list.ActionSheet(context, dialogItems)
                            .setTitle(ui.localize("Eliminar el campo de texto\n\n¿Seguro que quieres eliminar el campo de texto?", "Delete the text field\n\nAre you sure you want to delete the text field?", "Excluir a opção\n\nTem certeza que deseja excluir a opção?", "Supprimer le champ texte\n\nVous voulez supprimer le champ texte ?", "Textfeld entfernen\n\nSicher, dass du das Textfeld entfernen möchtest?", "Удалить текстовое поле\n\nВы уверены, что хотите удалить текстовое поле?", context))
                            .setCancelText(ui.localize("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Отменить", context))
                            .setTitleColor(Color.argb(255, 170, 170, 170))
                            .setCancelColor(Color.argb(255, 21, 125, 249))
                            .setItemColor(Color.argb(255, 251, 0, 73))
                            .show(new ui.dialog.actionsheet.view.widget.list.listener.OnItemClickListener() {
                                @Override
                                public void onItemClick(String itemLabel, int position) {
                                    // Here position is the index of the tapped sheet entry, not a
                                    // row position; 0 is the Delete entry.
                                    if (position == 0) {
                                        // Here we save the questions
                                        HashMap<String, Object> question = (HashMap<String, Object>) ((PollEdit) context).questions.get(getNumber(getAdapterPosition()));

                                        List<String> options = (ArrayList<String>) ((PollEdit) context).questions.get(getNumber(getAdapterPosition())).get("options");

                                        // Removes the last option, whichever row was tapped, so
                                        // the text-answer entry must be stored last in its
                                        // question's options list.
                                        options.remove(options.size() - 1);
                                        question.put("options", options);

                                        ((PollEdit) context).questions.set(getNumber(getAdapterPosition()), question);

                                        ((PollEdit) context).answerRows.remove(getAdapterPosition());
                                        // The adapter then reads answerRows directly, so the row
                                        // removal is visible before removeItem notifies
                                        // RecyclerView.
                                        items = ((PollEdit) context).answerRows;
                                        // Called before any notification, so getAdapterPosition
                                        // still returns the position of the row just removed.
                                        removeItem(getAdapterPosition());
                                        // Here we specify that the poll must be updated by setting pollChanged to 1
                                        ((PollEdit) context).pollChanged = 1;
                                        ((PollEdit) context).titleEdited = 1;
                                    }
                                }
                            });
                }
            });
        }

    }
}
