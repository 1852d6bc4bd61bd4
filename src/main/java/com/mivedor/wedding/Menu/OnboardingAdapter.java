/*
 * Supplies one page per step map, where each page is the inflated onboarding_item view used
 * directly as an ImageView. The step list is fixed at construction, so the page count is always
 * its size. Binding turns the step's "image" name into a drawable id through WeddingViewHelper.
 */
package com.mivedor.wedding.Menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.List;
import java.util.Map;

/** One full-width page a step, showing the step's picture; Onboarding shows the step's texts below. */
public class OnboardingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Final and never replaced: there is no update method, and the adapter never calls notify.
     */
    private final List<Map<String, Object>> steps;
    Context context;
    WeddingViewHelper helper = new WeddingViewHelper();

    public OnboardingAdapter(Context context, List<Map<String, Object>> steps) {
        this.context = context;
        this.steps = steps;
    }

    @Override
    public int getItemCount() {
        return steps.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.onboarding_item, parent, false);
        // An anonymous ViewHolder, because the item view itself is the image and needs no child
        // lookups.
        return new RecyclerView.ViewHolder(view) {};
    }

    /**
     * Requires the root of onboarding_item to be an ImageView, since the cast below depends on it.
     * Each step map also needs an "image" value.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ImageView) holder.itemView).setImageResource(helper.getDrawableId(steps.get(position).get("image").toString(), context));
    }
}
