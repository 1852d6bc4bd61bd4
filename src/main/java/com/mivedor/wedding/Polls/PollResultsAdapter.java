/*
 * Shows poll results as a read-only list in which each question row is followed by answer rows
 * that carry their rating. Rows with a "question" key get the question layout; all other rows get
 * the answer layout, which reads both "answer" and "rating". setItems swaps in a whole new list
 * and redraws every row. No listeners are attached, so the adapter never changes the data it is
 * given.
 */
package com.mivedor.wedding.Polls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.List;
import java.util.Map;

public class PollResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /* This is a simple adapter class for visualising the results of polls
     */

    private List<Map<String, Object>> items = null;
    /**
     * Used only to style bound views: the font on every row and the rounded background behind each
     * rating.
     */
    WeddingViewHelper ui = new WeddingViewHelper();
    /**
     * Only passed to applyFont; unlike the other poll adapters, it is never cast to a screen
     * class.
     */
    Context context;


    ////////////////////////////////
    //        Constructor         //
    ////////////////////////////////
    public PollResultsAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
        LayoutInflater.from(context);
    }

    public void setItems(List<Map<String, Object>> items) {
        // The list must not be null, since getItemCount reads its size as soon as RecyclerView
        // redraws.
        this.items = items;
        // There is no diffing, so every visible row is rebound, even when only one result changed.
        notifyDataSetChanged();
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
        // Any row without "question" becomes an answer row, so every such row needs both "answer"
        // and "rating", or binding throws NullPointerException.
        if(items.get(position).get("question") != null)
            viewType = 1;
        else {
            viewType = 2;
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
        switch(viewType) {
            case 1:
                // The line item is a question
                questionHolder = (ResultQuestionViewHolder) holder;

                // Set the question text
                ((ResultQuestionViewHolder) holder).questionText.setText(items.get(position).get("question").toString());

                ui.applyFont(((ResultQuestionViewHolder) questionHolder).questionText,"demi",context);

                break;
            case 2:
                // The line item is an answer with its rating
                questionHolder = (ResultAnswerViewHolder) holder;
                ((ResultAnswerViewHolder) questionHolder).answerText.setText(items.get(position).get("answer").toString());
                ((ResultAnswerViewHolder) questionHolder).answerRating.setText(items.get(position).get("rating").toString());

                // Give the rating a rounded green background
                ui.setRoundedTextBackground(((ResultAnswerViewHolder) questionHolder).answerRating,12.5F,76,218,100);

                ui.applyFont(((ResultAnswerViewHolder) questionHolder).answerText,"regular",context);
                // The rating uses a bold font on top of its rounded background, so it stands apart
                // from the answer text beside it.
                ui.applyFont(((ResultAnswerViewHolder) questionHolder).answerRating,"bold",context);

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
                questionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_answers_item_question, parent, false);
                holder = new ResultQuestionViewHolder(questionView);
                break;
            // Type 2 lands here, as would any other value, so every non-question row gets the
            // answer layout.
            default:
                // The line item is an answer
                questionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_answers_item_answer, parent, false);
                holder = new ResultAnswerViewHolder(questionView);
                break;
        }
        return holder;
    }


    ///////////////////////////
    //    Question ViewHolder  //
    ///////////////////////////
    public class ResultQuestionViewHolder extends RecyclerView.ViewHolder {

        TextView questionText;

        public ResultQuestionViewHolder(View itemView) {
            super(itemView);

            questionText = itemView.findViewById(R.id.question);
        }

    }


    /////////////////////////////
    //    Answer ViewHolder    //
    /////////////////////////////
    public class ResultAnswerViewHolder extends RecyclerView.ViewHolder {

        TextView answerText;
        TextView answerRating;

        public ResultAnswerViewHolder(View itemView) {
            super(itemView);

            answerText = itemView.findViewById(R.id.answerText);
            answerRating = itemView.findViewById(R.id.answerRating);
        }
    }
}
