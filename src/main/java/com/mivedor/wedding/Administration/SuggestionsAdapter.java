/*
 * Renders suggested sections and features, each with an icon, localized title and description, a
 * vote count and notify and vote buttons. Every item map must carry the keys the bind step reads.
 * The buttons pass the row's adapter position to the hosting Suggestions activity, which does the
 * notify or vote work. The activity's notifiedPurchaseIds and votedIds collections decide each
 * row's button labels and style. A More button lets the user expand or collapse the description in
 * place with an animated transition.
 */
package com.mivedor.wedding.Administration;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.transition.TransitionManager;

import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.List;
import java.util.Map;

public class SuggestionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    WeddingViewHelper utils = new WeddingViewHelper();

    Context context;
    private List<Map<String, Object>> items = null;

    public SuggestionsAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items   = items;

        LayoutInflater.from(context);
    }
    /**
     * Replaces the list reference and rebinds every row.
     */
    public void updateItems(List<Map<String, Object>> items) {
        this.items = items;

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final SuggestionViewHolder suggestionHolder = (SuggestionViewHolder) holder;

        // The icon name is resolved to a drawable id through the helper; when that leaves no
        // drawable, the "emptyicon" resource is used instead.
        suggestionHolder.icon.setImageResource(this.utils.getDrawableId(this.items.get(position).get("icon").toString(), context));
        if (suggestionHolder.icon.getDrawable() == null) suggestionHolder.icon.setImageResource(context.getResources().getIdentifier("emptyicon" , "drawable", context.getPackageName()));
        // Tints the icon opaque black; SRC_ATOP keeps the icon's own transparency, so only its
        // shape is coloured.
        if (suggestionHolder.icon.getDrawable() != null) suggestionHolder.icon.getDrawable().setColorFilter(Color.argb(255, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);

        suggestionHolder.title.setText(this.utils.localize(this.items.get(position).get("titleEs").toString(), this.items.get(position).get("titleEn").toString(), this.items.get(position).get("titlePt").toString(), this.items.get(position).get("titleFr").toString(), this.items.get(position).get("titleDe").toString(), this.items.get(position).get("titleRu").toString(), context));
        // Boolean.parseBoolean is true only for "true" in any letter case, so any other value
        // labels the row as a Feature.
        if (Boolean.parseBoolean(this.items.get(position).get("isSection").toString())) {
            suggestionHolder.type.setText(this.utils.localize("Sección", "Section", "Seção", "Section", "Abschnitt", "Раздел", context));
        } else {
            suggestionHolder.type.setText(this.utils.localize("Función", "Feature", "Função", "Fonction", "Feature", "Функция", context));
        }
        // The default label is set before the check because the check below only runs when
        // notifiedPurchaseIds is non-null and non-empty; a recycled row would otherwise keep its
        // old label.
        suggestionHolder.notifyButton.setText(this.utils.localize("Avisarme", "Notify me", "Notifique-me", "Notifiez-moi", "Mitteilungen abonnieren", "Уведомить меня", context));
        if ((((Suggestions)context).notifiedPurchaseIds != null) && (((Suggestions)context).notifiedPurchaseIds.size() > 0)) {
            // Membership is tested on the item's "purchaseId" as a string.
            if (((Suggestions)context).notifiedPurchaseIds.contains(this.items.get(position).get("purchaseId").toString())) {
                suggestionHolder.notifyButton.setText(this.utils.localize("Te avisaremos", "We will notify you", "Iremos notificá-lo", "Nous vous notifierons", "Du hast Mitteilungen abonniert", "Мы вас уведомим", context));
            } else {
                suggestionHolder.notifyButton.setText(this.utils.localize("Avisarme", "Notify me", "Notifique-me", "Notifiez-moi", "Mitteilungen abonnieren", "Уведомить меня", context));
            }
        }

        suggestionHolder.votesTitle.setText(this.utils.localize("Votos:", "Votes:", "Votos:", "Votes :", "Stimmen:", "Голосов:", context));
        suggestionHolder.votes.setText(this.items.get(position).get("votes").toString());
        // Default unvoted look, set up front for the same recycling reason as the notify label:
        // green outline with green text.
        this.utils.styleOutlineButton(suggestionHolder.voteButton, 76, 218, 100);
        suggestionHolder.voteButton.setTextColor(Color.argb(255, 76, 218, 100));
        suggestionHolder.voteButton.setText(this.utils.localize("VOTAR", "VOTE", "VOTAR", "VOTER", "ABSTIMMEN", "ГОЛОСОВАТЬ", context));
        if ((((Suggestions)context).votedIds != null) && (((Suggestions)context).votedIds.size() > 0)) {
            // A row whose "votesId" is in votedIds gets a solid green button with white text and
            // the voted label.
            if (((Suggestions)context).votedIds.contains(this.items.get(position).get("votesId").toString())) {
                suggestionHolder.voteButton.setText(this.utils.localize("VOTADO", "VOTED", "VOTADO", "VOTÉ", "ABGESTIMMT", "ПРОГОЛОСОВАЛИ", context));
                this.utils.styleSolidButton(suggestionHolder.voteButton, 76, 218, 100);
                suggestionHolder.voteButton.setTextColor(Color.argb(255, 255, 255, 255));
            } else {
                suggestionHolder.voteButton.setText(this.utils.localize("VOTAR", "VOTE", "VOTAR", "VOTER", "ABSTIMMEN", "ГОЛОСОВАТЬ", context));
                this.utils.styleOutlineButton(suggestionHolder.voteButton, 76, 218, 100);
                suggestionHolder.voteButton.setTextColor(Color.argb(255, 76, 218, 100));
            }
        }

        // The description starts on one line, and the More button expands it.
        suggestionHolder.description.setText(this.utils.localize(this.items.get(position).get("descriptionEs").toString(), this.items.get(position).get("descriptionEn").toString(), this.items.get(position).get("descriptionPt").toString(), this.items.get(position).get("descriptionFr").toString(), this.items.get(position).get("descriptionDe").toString(), this.items.get(position).get("descriptionRu").toString(), context));
        suggestionHolder.moreButton.setText(this.utils.localize("Más", "More", "Mais", "Voir plus", "Mehr", "Раскрыть", context));

        this.utils.applyFont(suggestionHolder.title, "demi", context);
        this.utils.applyFont(suggestionHolder.type, "regular", context);
        this.utils.applyFont(suggestionHolder.votes, "bold", context);
        this.utils.applyFont(suggestionHolder.votesTitle, "regular", context);
        this.utils.applyFont(suggestionHolder.notifyButton, "bold", context);
        this.utils.applyFont(suggestionHolder.voteButton, "bold", context);
        this.utils.applyFont(suggestionHolder.description, "regular", context);
        this.utils.applyFont(suggestionHolder.moreButton, "demi", context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mItemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.suggestions_item, parent, false);
        return new SuggestionViewHolder(mItemView);
    }

    /**
     * Holds one row's views; root is the container that the expand transition animates.
     */
    public class SuggestionViewHolder extends RecyclerView.ViewHolder {
        ImageButton icon;
        TextView  title;
        TextView  type;
        RelativeLayout root;
        TextView  votesTitle;
        TextView  votes;
        Button    notifyButton;
        Button    voteButton;
        TextView  description;
        Button    moreButton;

        public SuggestionViewHolder(View itemView) {
            super(itemView);

            root = (RelativeLayout) itemView.findViewById(R.id.view);

            icon = (ImageButton) itemView.findViewById(R.id.icon);
            title = (TextView) itemView.findViewById(R.id.title);
            type  = (TextView) itemView.findViewById(R.id.type);
            votesTitle = (TextView) itemView.findViewById(R.id.votesTitle);
            votes = (TextView) itemView.findViewById(R.id.votes);
            notifyButton = (Button) itemView.findViewById(R.id.notifyButton);
            notifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    ((Suggestions)context).notifyMe(getAdapterPosition());
                    // Rebinds this row so the notify button shows the new label from the
                    // activity's updated state.
                    SuggestionsAdapter.this.notifyItemChanged(getAdapterPosition());
                }
            });
            voteButton = (Button) itemView.findViewById(R.id.voteButton);
            // The vote is handled entirely by the activity; the adapter passes only the position.
            voteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    ((Suggestions)context).vote(getAdapterPosition());
                }
            });
            description  = (TextView) itemView.findViewById(R.id.description);
            moreButton  = (Button) itemView.findViewById(R.id.moreButton);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggle between a one-line and an expanded description
                    if (description.getMaxLines() == 1) {
                        // A maximum of 200 lines allows the full text. Single-line mode must be
                        // turned off too, because while it is on the text stays on one line
                        // whatever maxLines is.
                        description.setMaxLines(200);
                        description.setSingleLine(false);
                    } else {
                        // Collapses the description back to one line, so the next tap expands it
                        // again.
                        description.setMaxLines(1);
                    }
                    // Animates the size change of the row that follows from the new line limit.
                    TransitionManager.beginDelayedTransition(root);
                }
            });
        }
    }
}
