/*
 * Shows FAQ entries in a RecyclerView, where each entry is a map holding question and answer texts
 * in six languages. onCreateViewHolder inflates one row layout with two text views.
 * onBindViewHolder has the helper's localize call pick one question and one answer using the
 * context, then sets a font on each. setItems replaces the whole list and redraws every row.
 */
package com.mivedor.wedding.Other;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.List;
import java.util.Map;

public class FaqAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each map must hold all twelve keys, questionEs through answerRu, with non-null values,
     * because binding calls toString on each lookup. The list itself must be non-null before the
     * view asks for its size.
     */
    private List<Map<String, Object>> items = null;
    Context context;
    WeddingViewHelper textHelper = new WeddingViewHelper();

    public FaqAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
        LayoutInflater.from(context);
    }

    public void setItems(List<Map<String, Object>> items){
        this.items = items;
        // The whole data set is marked changed because no finer detail of what differs between the
        // old and new lists is known.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // This cast holds because onCreateViewHolder only ever creates FaqViewHolder rows.
        FaqViewHolder faqHolder = (FaqViewHolder) holder;

        // The six texts go in the fixed order Es, En, Pt, Fr, De, Ru, and that order must match
        // the parameter order localize expects.
        faqHolder.question.setText(textHelper.localize(items.get(position).get("questionEs").toString(),
                items.get(position).get("questionEn").toString(),
                items.get(position).get("questionPt").toString(),
                items.get(position).get("questionFr").toString(),
                items.get(position).get("questionDe").toString(),
                items.get(position).get("questionRu").toString(),
                context));

        faqHolder.answer.setText(textHelper.localize(items.get(position).get("answerEs").toString(),
                items.get(position).get("answerEn").toString(),
                items.get(position).get("answerPt").toString(),
                items.get(position).get("answerFr").toString(),
                items.get(position).get("answerDe").toString(),
                items.get(position).get("answerRu").toString(),
                context));
        // Fonts are set on every bind, so a recycled row also gets them: "demi" for the question
        // and "regular" for the answer.
        textHelper.applyFont(faqHolder.question, "demi", context);
        textHelper.applyFont(faqHolder.answer, "regular", context);

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false lets the row take layout params from the
        // RecyclerView, which attaches the view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.faq_item, parent, false);
        return new FaqViewHolder(view);
    }

    public class FaqViewHolder extends RecyclerView.ViewHolder {
        TextView question, answer;

        /**
         * Looks up both text views once per row so later binds reuse them.
         */
        public FaqViewHolder(@NonNull View itemView) {
            super(itemView);
            question = (TextView) itemView.findViewById(R.id.question);
            answer = (TextView) itemView.findViewById(R.id.answer);
        }
    }
}
