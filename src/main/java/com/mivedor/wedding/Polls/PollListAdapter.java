package com.mivedor.wedding.Polls;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists polls and tints each icon by comparing the poll's "updated" time with the guest's own
 * "updated" time for that poll. The context must be a Polls activity, because it is cast to Polls
 * on every bind and every click.
 */
public class PollListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	private List<Map<String,Object>> items = null;
	WeddingViewHelper helper = new WeddingViewHelper();
	/**
	 * Runs parallel to items: pollIds.get(i) is the id of items.get(i). Per-poll entries in
	 * guestData are keyed by these ids.
	 */
	List<String> pollIds;

	// Data is passed into the constructor
	Context context;

	public PollListAdapter(Context context, List<Map<String,Object>> items, List<String> pollIds)
	{
		this.context = context;
		this.items = items;
		this.pollIds = pollIds;
		FirebaseFirestore firestore = FirebaseFirestore.getInstance();
		LayoutInflater mInflater = LayoutInflater.from(context);
	}

	/**
	 * Swaps both lists together so the index pairing between items and pollIds holds, then rebinds
	 * every row.
	 */
	public void updateData(List<Map<String,Object>> items, List<String> pollIds)
	{
		this.items = items;
		this.pollIds = pollIds;
		notifyDataSetChanged();
	}

	// Usually involves inflating a layout from XML and returning the holder
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.polls_item, parent, false);
		PollViewHolder viewHolder = new PollViewHolder(view);

		return viewHolder;
	}

	// Involves populating data into the item through holder
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		// Set item views based on your views and data model
		PollViewHolder vh = (PollViewHolder) holder;

		// Start from neutral grey on every bind because holders are recycled. Otherwise a row
		// could keep the green or yellow of an earlier poll.
		vh.pollIcon.setColorFilter(Color.argb(255, 239, 239, 244), PorterDuff.Mode.SRC_IN);
		// Only a non-empty guestId gets status colours. Everyone else always sees grey.
		if(((Polls) context).guestId != null && ((Polls) context).guestId.length() > 0)
		{
			if(((Polls) context).guestData.get(pollIds.get(position)) != null)
			{
				// Both "updated" values must be year-month-day with 24-hour time to the second. If
				// either fails to parse, the icon stays grey.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date pollDate = null;
				Date guestDate = null;
				try
				{
					pollDate = dateFormat.parse(items.get(position).get("updated").toString());
					guestDate = dateFormat.parse(((HashMap)((Polls) context).guestData.get(pollIds.get(position))).get("updated").toString());

				} catch (ParseException e) {
					e.printStackTrace();
				}

				if(pollDate != null && guestDate != null)
				{
					Calendar pollCalendar = Calendar.getInstance();     // creates calendar
					pollCalendar.setTimeInMillis(pollDate.getTime());
					Calendar guestCalendar = Calendar.getInstance();     // creates calendar
					guestCalendar.setTimeInMillis(guestDate.getTime());
					// Green when the guest answered after the last poll update, yellow otherwise
					long timeDiff = guestCalendar.getTimeInMillis() - pollCalendar.getTimeInMillis();
					// Green needs a strictly later answer. An answer stamped in the same second as
					// the update counts as not answered, so it shows yellow.
					if(timeDiff > 0)
					{
						vh.pollIcon.setColorFilter(Color.argb(255, 76, 218, 100), PorterDuff.Mode.SRC_IN);
					}
					else
					{
						vh.pollIcon.setColorFilter(Color.argb(255, 254, 239, 116), PorterDuff.Mode.SRC_IN);
					}
				}
			}

		}

		vh.pollTitle.setText(items.get(position).get("title").toString());
		helper.applyFont(vh.pollTitle, "demi", context);

	}

	// Returns the total count of items in the list
	@Override
	public int getItemCount()
	{
		return items.size();
	}

	// Provide a direct reference to each of the views within a data item
	// Used to cache the views within the item layout for fast access
	public class PollViewHolder extends RecyclerView.ViewHolder
	{
		CardView pollButton;
		ImageView pollIcon;
		TextView pollTitle;

		// We also create a constructor that accepts the entire item row
		// and does the view lookups to find each subview
		public PollViewHolder(View itemView)
		{
			// Stores the itemView in a public final member variable that can be used
			// to access the context from any ViewHolder instance.
			super(itemView);

			pollButton = (CardView) itemView.findViewById(R.id.pollButton);
			pollIcon = (ImageView) itemView.findViewById(R.id.pollIcon);
			pollTitle = (TextView) itemView.findViewById(R.id.pollTitle);

			pollButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(context, Poll.class);
					// A userId passes the guestId along. A userType of 2 without a userId passes
					// an empty guestId. In every other case no guestId extra is set.
					if(((Polls) context).userId != null && ((Polls) context).userId.length() > 0)
					{
						intent.putExtra("guestId", ((Polls) context).guestId);
					}
					else if(((Polls) context).userType == 2)
					{
						intent.putExtra("guestId", "");
					}

					if(((Polls) context).guestData != null && ((Polls) context).guestData.get("name") != null)
					{
						intent.putExtra("guestName", ((Polls) context).guestData.get("name").toString());
					}
					else
					{
						intent.putExtra("guestName", "");
					}
					// Read the position at click time, not bind time, so it still matches the row
					// after inserts or removals.
					final int i = getAdapterPosition();
					if(i == RecyclerView.NO_POSITION)
					{
						return;
					}
					String pollId = pollIds.get(i);
					intent.putExtra("pollId", pollId);
					// Kept when the guest has no entry for this poll or a date fails to parse.
					// Otherwise it is replaced below by the same rule that picks the icon colour.
					intent.putExtra("pollStatus", "new");

					if(((Polls) context).guestId != null && ((Polls) context).guestId.length() > 0)
					{
						if(((Polls) context).guestData.get(pollIds.get(i)) != null)
						{
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Date pollDate = null;
							Date guestDate = null;
							try
							{
								pollDate = dateFormat.parse(items.get(i).get("updated").toString());
								guestDate = dateFormat.parse(((HashMap)((Polls) context).guestData.get(pollIds.get(i))).get("updated").toString());

							} catch (ParseException e) {
								e.printStackTrace();
							}

							if(pollDate != null && guestDate != null)
							{
								Calendar pollCalendar = Calendar.getInstance();     // creates calendar
								pollCalendar.setTimeInMillis(pollDate.getTime());
								Calendar guestCalendar = Calendar.getInstance();     // creates calendar
								guestCalendar.setTimeInMillis(guestDate.getTime());
								long timeDiff = guestCalendar.getTimeInMillis() - pollCalendar.getTimeInMillis();
								if(timeDiff > 0)
								{
									intent.putExtra("pollStatus", "answered");
								}
								else
								{
									intent.putExtra("pollStatus", "updated");
								}
							}
						}

					}

					context.startActivity(intent);
				}
			});
		}


	}
}
