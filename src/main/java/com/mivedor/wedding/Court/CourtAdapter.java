/*
 * Shows a read-only list of rows, each pairing two people with a title, a name and a photo, and
 * gives a row heavier styling when its "type" value is "main". getItemViewType picks one of two
 * layouts from that value, onCreateViewHolder inflates it, and onBindViewHolder fills both halves
 * from the row map and then hides any half whose title and name are both empty. Photos load
 * through the helper using the photoCache of the hosting activity, so the context passed in has to
 * be a Court.
 */
package com.mivedor.wedding.Court;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.List;
import java.util.Map;

public class CourtAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each row holds "type", "title1", "name1", "photo1", "title2", "name2" and "photo2"; binding
     * calls toString or equals on every one of these without a null check, so all seven keys must
     * be present.
     */
    private List<Map<String,Object>> items=null;

    WeddingViewHelper helper=new WeddingViewHelper();

    /**
     * Cast to Court on each bind to reach its photoCache.
     */
    Context context;

    public CourtAdapter(Context context, List<Map<String,Object>> items){
        this.context=context;
        this.items=items;
        LayoutInflater.from(context);
    }

    /**
     * Swaps in the new list reference and redraws every row, since no finer change notice is
     * given.
     */
    public void setItems(List<Map<String,Object>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public class CourtViewHolder extends RecyclerView.ViewHolder {

        TextView titleView1;
        TextView nameView1;
        ImageView photoView1;

        TextView titleView2;
        TextView nameView2;
        ImageView photoView2;

        LinearLayout divider;
        LinearLayout layout1;
        LinearLayout layout2;

        public CourtViewHolder(View itemView) {
            super(itemView);

            titleView1=(TextView)itemView.findViewById(R.id.title1);
            nameView1=(TextView)itemView.findViewById(R.id.name1);
            photoView1=(ImageView)itemView.findViewById(R.id.photo1);

            titleView2=(TextView)itemView.findViewById(R.id.title2);
            nameView2=(TextView)itemView.findViewById(R.id.name2);
            photoView2=(ImageView)itemView.findViewById(R.id.photo2);

            divider=(LinearLayout) itemView.findViewById(R.id.view0);
            layout1=(LinearLayout) itemView.findViewById(R.id.view1);
            layout2=(LinearLayout) itemView.findViewById(R.id.view2);

        }

    }

    // 1 = main entry, 2 = regular entry
    @Override
    public int getItemViewType(int position) {
        if(items.get(position).get("type").equals("main")){
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Any type other than 1 gets the regular layout; both layouts feed the same holder, so
        // each must contain all nine ids the holder looks up.
        if(viewType!=1){
            View itemView= LayoutInflater.from(parent.getContext()).inflate(R.layout.court_item_regular, parent,false);

            return new CourtViewHolder(itemView);
        } else {
            View itemView= LayoutInflater.from(parent.getContext()).inflate(R.layout.court_item_main, parent,false);

            return new CourtViewHolder(itemView);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        CourtViewHolder myHolder=(CourtViewHolder)holder;

        myHolder.titleView1.setText(items.get(position).get("title1").toString());
        myHolder.nameView1.setText(items.get(position).get("name1").toString());
        helper.loadImageIntoView(items.get(position).get("photo1").toString(), "emptyuserphoto", myHolder.photoView1, ((Court)context).photoCache, true,context);

        myHolder.titleView2.setText(items.get(position).get("title2").toString());
        myHolder.nameView2.setText(items.get(position).get("name2").toString());
        helper.loadImageIntoView(items.get(position).get("photo2").toString(), "emptyuserphoto", myHolder.photoView2, ((Court)context).photoCache, true,context);

        // Main rows get bold titles, demi names and the 60, 3 photo background; other rows get
        // demi titles, regular names and 40, 2.
        if(items.get(position).get("type").toString().equals("main")) {
            helper.applyFont(myHolder.titleView1,"bold",context);
            helper.applyFont(myHolder.nameView1,"demi",context);
            helper.applyFont(myHolder.titleView2,"bold",context);
            helper.applyFont(myHolder.nameView2,"demi",context);
            helper.styleImageViewBackground(myHolder.photoView1,60,3,context);
            helper.styleImageViewBackground(myHolder.photoView2,60,3,context);

        } else {
            helper.applyFont(myHolder.titleView1,"demi",context);
            helper.applyFont(myHolder.nameView1,"regular",context);
            helper.applyFont(myHolder.titleView2,"demi",context);
            helper.applyFont(myHolder.nameView2,"regular",context);
            helper.styleImageViewBackground(myHolder.photoView1,40,2,context);
            helper.styleImageViewBackground(myHolder.photoView2,40,2,context);        }

        // Both branches set visibility explicitly because a recycled holder may still carry GONE
        // from the row it showed before.
        if(items.get(position).get("title1").toString().length()==0 && items.get(position).get("name1").toString().length()==0) {
            myHolder.layout1.setVisibility(View.GONE);
            myHolder.divider.setVisibility(View.GONE);
        } else {
            myHolder.layout1.setVisibility(View.VISIBLE);
            myHolder.divider.setVisibility(View.VISIBLE);
        }

        // The divider ends up visible only when both halves have text: an empty first half hides
        // it above and nothing here restores it, and an empty second half hides it here. Example:
        // title1 "Best man" with title2 and name2 both "" leaves layout1 visible but hides layout2
        // and the divider.
        if(items.get(position).get("title2").toString().length()==0 && items.get(position).get("name2").toString().length()==0) {
            myHolder.layout2.setVisibility(View.GONE);
            myHolder.divider.setVisibility(View.GONE);
        } else {
            myHolder.layout2.setVisibility(View.VISIBLE);
        }

        // Colour is reapplied to all four text views on every bind, whatever the row type.
        helper.applyTextColor(myHolder.nameView1,context);
        helper.applyTextColor(myHolder.nameView2,context);
        helper.applyTextColor(myHolder.titleView1,context);
        helper.applyTextColor(myHolder.titleView2,context);

    }

    @Override
    public int getItemCount() {
        // Reads the current list, so a list swapped in by setItems changes the count at the next
        // layout pass.
        return items.size();
    }

}
