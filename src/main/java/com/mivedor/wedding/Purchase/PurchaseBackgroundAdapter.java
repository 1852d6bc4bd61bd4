/*
 * Shows a list of background images that can be bought or installed for an event. Each row has a
 * preview that can be expanded, a price and a buy or install button. The adapter reads shared
 * state from the hosting PurchaseBackground activity: purchased ids, localized prices, event
 * number, storage, Firestore and analytics. Installing compresses the shown bitmap to a local JPEG
 * and uploads it to Firebase Storage. It then passes the download URL to UploadCompleteListener,
 * which writes it to Firestore and chains UploadSuccessListener or UploadFailureListener to
 * restore the button. Paid items that are not yet owned are handed to the activity's
 * confirmPurchase instead.
 */
package com.mivedor.wedding.Purchase;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class PurchaseBackgroundAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * Each map is expected to hold "image", "price" and "purchaseId" values, which are read while
	 * binding and clicking. A null list is tolerated only by getItemCount.
	 */
	private List<Map<String,Object>> items = null;
	String logTag = "PurchaseSectionAdapter";
	/**
	 * The upload listener classes use this helper through adapter.helper, so it is shared with
	 * them.
	 */
	WeddingViewHelper helper = new WeddingViewHelper();

	// Data is passed into the constructor
	Context context;

	/**
	 * The context must be a PurchaseBackground activity, because every bind, click and upload
	 * casts it to that type.
	 */
	public PurchaseBackgroundAdapter(Context context, List<Map<String,Object>> items)
	{
		this.context = context;
		this.items = items;
		LayoutInflater mInflater = LayoutInflater.from(context);
	}

	/**
	 * Replaces the list reference rather than copying it, then redraws every row.
	 */
	public void setItems(List<Map<String,Object>> items)
	{
		this.items = items;
		notifyDataSetChanged();
	}

	/**
	 * The activity's prices map is keyed by the item's raw price string and also holds a
	 * "currency" entry, which is appended after the amount. For example, price "1.99" with prices
	 * {"1.99": "2,29", "currency": "€"} gives "2,29€". With no locale or no matching entry it
	 * falls back to "1.99$".
	 */
	public String getPriceText(Map<String, Object> item)
	{
		String price = item.get("price").toString();
		// All three checks must pass (a locale loaded, a non-empty map and an entry for this
		// price) before the localized amount is used.
		if(((PurchaseBackground) context).priceLocale.length() > 0 && ((PurchaseBackground) context).prices.size() > 0 && ((PurchaseBackground) context).prices.get(item.get("price").toString()) != null)
		{
			String priceCurrency = ((PurchaseBackground) context).prices.get(item.get("price").toString()).toString();
			String priceEnding = ((PurchaseBackground) context).prices.get("currency").toString();
			price = priceCurrency + priceEnding;
		}
		else
		{
			String priceCurrency = price;
			String priceEnding = "$";
			price = priceCurrency + priceEnding;
		}

		return price;
	}

	/**
	 * Saves the bitmap locally, uploads it, then chains a request for its download URL. The button
	 * stays in its loading state until UploadCompleteListener or one of its follow-up listeners
	 * resets it.
	 */
	public void uploadBackground(final Button button, final ProgressBar progressBar, Bitmap bitmap)
	{
		helper.showLoadingButton(button, progressBar, 255, 255, 255);
		// The storage path depends only on the event number, so every install for an event
		// overwrites the same background object.
		String location = "/events/event" + ((PurchaseBackground) context).eventNumber + "/background";
		StorageReference storageLocation = ((PurchaseBackground) context).storageReference.child(location);
		ContextWrapper cw = new ContextWrapper(context);
		// The local file name is fixed in the app-private directory, so each call overwrites the
		// previous temporary image.
		File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
		File path = new File(directory, "profile.jpg");

		// Save the bitmap to a local file before uploading it
		FileOutputStream fos = null;
		// This flag stays false if compress fails or throws. It is also cleared when close fails,
		// so a file that may be incomplete is never uploaded.
		boolean saved = false;
		try
		{
			fos = new FileOutputStream(path);
			saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (fos != null)
				{
					fos.close();
				}
			}
			catch (IOException e)
			{
				saved = false;
				e.printStackTrace();
			}
		}

		// Stops before any upload, and restores the button, when the local save did not succeed.
		if (!saved)
		{
			helper.resetLoadingButton(button, progressBar, 255, 255, 255);
			helper.showErrorToast("Error al guardar la imagen",
					"Error while uploading the image",
					"Erro ao salvar a imagem",
					"Erreur de téléchargement de l'image",
					"Beim Laden des Bildes ist ein Fehler aufgetreten",
					"Ошибка при загрузке изображения",
					context);
			return;
		}

		// Create file metadata including the content type
		StorageMetadata.Builder builder = new StorageMetadata.Builder();
		builder.setContentType("image/jpg");
		StorageMetadata metadata = builder.build();

		UploadTask uploadTask = storageLocation.putFile(Uri.fromFile(new File(path.getAbsolutePath())), metadata);

		// Listen for errors and completion of the upload.
		uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>()
		{
			@Override
			public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception
			{
				// Rethrowing makes the chained task fail, so UploadCompleteListener takes its
				// error branch instead of requesting a URL.
				if (!task.isSuccessful())
				{
					throw task.getException();
				}

				// Continue with the task to get the download URL
				return storageLocation.getDownloadUrl();
			}
		}).addOnCompleteListener(new UploadCompleteListener(this, button, progressBar));
	}

	// Usually involves inflating a layout from XML and returning the holder
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.purchasebackground_item, parent, false);
		BackgroundViewHolder viewHolder = new BackgroundViewHolder(view);

		return viewHolder;

	}

	// Involves populating data into the item through holder
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		// Set item views based on your views and data model
		BackgroundViewHolder vh = (BackgroundViewHolder) holder;

		// pendingTargets belongs to the activity, and the helper is given it alongside the target
		// view.
		helper.loadImageIntoView(items.get(position).get("image").toString(), "background", vh.backgroundImage, ((PurchaseBackground) context).pendingTargets, true, context);

		// When no purchases are known, this whole block is skipped and the button and price keep
		// whatever text the layout or a recycled row already had.
		if(((PurchaseBackground) context).purchasedIds.size() > 0)
		{
			// Items that are already owned, and the id "idBackgroundFree", show the install label.
			// INVISIBLE hides the price but keeps its space, so the row layout does not shift.
			if (((PurchaseBackground) context).purchasedIds.contains(items.get(position).get("purchaseId").toString()) || items.get(position).get("purchaseId").toString().equals("idBackgroundFree"))
			{
				vh.purchaseButton.setText(helper.localize("INSTALAR", "SET", "INSTALAR", "ÉTABLIR", "FESTLEGEN", "УСТАНОВИТЬ", context));
				vh.price.setVisibility(View.INVISIBLE);
				vh.priceTitle.setVisibility(View.INVISIBLE);
			}
			else
			{
				// Float.parseFloat throws NumberFormatException if the stored price is not
				// numeric. A value of 0 or below counts as free.
				float priceValue = Float.parseFloat(items.get(position).get("price").toString());
				if(priceValue > 0)
				{
					vh.purchaseButton.setText(helper.localize("COMPRAR", "PURCHASE", "COMPRAR", "ACHETER", "KAUFEN", "КУПИТЬ", context));
					vh.price.setText(getPriceText(items.get(position)));
				}
				else
				{
					vh.purchaseButton.setText(helper.localize("INSTALAR", "SET", "INSTALAR", "ÉTABLIR", "FESTLEGEN", "УСТАНОВИТЬ", context));
					vh.price.setText(helper.localize("GRATIS", "FREE", "GRÁTIS", "GRATUIT", "KOSTENLOS", "БЕСПЛАТНО", context));
				}


				vh.priceTitle.setText(helper.localize("Precio:", "Price:", "Preço:", "Prix:", "Preis:", "Цена:", context));
				vh.price.setVisibility(View.VISIBLE);
				vh.priceTitle.setVisibility(View.VISIBLE);
			}
		}

		vh.viewButton.setText(helper.localize("Ver", "View", "Ver", "Étendre", "Vorschau", "Посмотреть", context));
		helper.styleGhostButton(vh.purchaseButton);
		helper.applyFont(vh.priceTitle, "regular", context);
		helper.applyFont(vh.price, "bold", context);
		helper.applyFont(vh.purchaseButton, "bold", context);
		helper.applyFont(vh.viewButton, "bold", context);
		// Recycled rows may have been left mid-upload, so the button is re-enabled and its spinner
		// hidden on every bind.
		vh.purchaseButton.setEnabled(true);
		vh.purchaseProgress.setVisibility(View.GONE);
	}

	// Returns the total count of items in the list
	@Override
	public int getItemCount()
	{
		// Returns 0 when items is null, so the adapter can be created before data arrives.
		if(items != null)
		{
			return items.size();
		}
		else
		{
			return 0;
		}

	}

	// Provide a direct reference to each of the views within a data item
	// Used to cache the views within the item layout for fast access
	public class BackgroundViewHolder extends RecyclerView.ViewHolder
	{
		// Your holder should contain and initialize a member variable
		// for any view that will be set as you render a row
		RelativeLayout viewContainer;
		ImageView backgroundImage;
		TextView priceTitle;
		TextView price;
		Button viewButton;
		Button purchaseButton;
		ProgressBar purchaseProgress;

		// We also create a constructor that accepts the entire item row
		// and does the view lookups to find each subview
		public BackgroundViewHolder(View itemView)
		{
			// Stores the itemView in a public final member variable that can be used
			// to access the context from any ViewHolder instance.
			super(itemView);

			// This container's height is what the view button and container taps toggle between
			// collapsed and expanded.
			viewContainer = (RelativeLayout) itemView.findViewById(R.id.view);
			backgroundImage = (ImageView) itemView.findViewById(R.id.background);
			priceTitle = (TextView) itemView.findViewById(R.id.priceTitle);
			price = (TextView) itemView.findViewById(R.id.price);
			viewButton = (Button) itemView.findViewById(R.id.viewButton);
			purchaseButton = (Button) itemView.findViewById(R.id.purchaseButton);
			purchaseProgress = (ProgressBar) itemView.findViewById(R.id.purchasePB);

			viewButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Toggle between the collapsed and the expanded preview height
					ViewGroup.LayoutParams params = viewContainer.getLayoutParams();
					// The collapsed height is 122 dp converted to pixels, for example 244 px at
					// density 2. An exact match expands the container to cardWidth (also given in
					// dp) and logs a viewBackground event. Any other height collapses it back to
					// 122 dp.
					if(params.height == helper.toPixels(122f, context))
					{
						params.height = (int) helper.toPixels(((PurchaseBackground) context).cardWidth, context);
						viewButton.setText(helper.localize("Cerrar", "Hide", "Ocultar", "Fermer", "Schließen", "Свернуть", context));

						((PurchaseBackground) context).analytics.logEvent("viewBackground");
					}
					else
					{
						params.height = (int) helper.toPixels(122f, context);
						viewButton.setText(helper.localize("Ver", "View", "Ver", "Étendre", "Vorschau", "Посмотреть", context));
					}

					viewContainer.setLayoutParams(params);
					TransitionManager.beginDelayedTransition(viewContainer);
				}
			});

			// Tapping the preview itself performs the same toggle as the view button.
			viewContainer.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ViewGroup.LayoutParams params = viewContainer.getLayoutParams();
					if(params.height == helper.toPixels(122f, context))
					{
						params.height = (int) helper.toPixels(((PurchaseBackground) context).cardWidth, context);
						viewButton.setText(helper.localize("Cerrar", "Hide", "Ocultar", "Fermer", "Schließen", "Свернуть", context));

						((PurchaseBackground) context).analytics.logEvent("viewBackground");
					}
					else
					{
						params.height = (int) helper.toPixels(122f, context);
						viewButton.setText(helper.localize("Ver", "View", "Ver", "Étendre", "Vorschau", "Посмотреть", context));
					}

					viewContainer.setLayoutParams(params);
					TransitionManager.beginDelayedTransition(viewContainer);
				}
			});

			purchaseButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A row that is being removed or rebound has no position; returning here
					// avoids indexing items with -1.
					if (getAdapterPosition() == RecyclerView.NO_POSITION)
					{
						return;
					}
					// With no known purchases this handler does nothing at all, including for free
					// items.
					if(((PurchaseBackground) context).purchasedIds.size() > 0)
					{
						// Owned items are installed by uploading the bitmap currently shown in the
						// preview. This requires the loaded drawable to be a BitmapDrawable.
						if (((PurchaseBackground) context).purchasedIds.contains(items.get(getAdapterPosition()).get("purchaseId").toString()))
						{
							BitmapDrawable drawable = (BitmapDrawable) backgroundImage.getDrawable();
							Bitmap bitmap = drawable.getBitmap();
							uploadBackground(purchaseButton, purchaseProgress, bitmap);
						}
						else
						{
							float priceValue = Float.parseFloat(items.get(getAdapterPosition()).get("price").toString());
							// Paid items reset the activity's retry counter, show the loading
							// state, and pass the purchaseId and parsed price to confirmPurchase.
							if(priceValue > 0)
							{
								((PurchaseBackground) context).retryCount = 0;
								helper.showLoadingButton(purchaseButton, purchaseProgress, 255, 255, 255);
								((PurchaseBackground) context).confirmPurchase(items.get(getAdapterPosition()).get("purchaseId").toString(), Float.parseFloat(items.get(getAdapterPosition()).get("price").toString()));
							}
							else
							{
								((PurchaseBackground) context).analytics.logEvent("setFreeBackground");
								// Free items that are not listed as owned skip the purchase flow
								// and are uploaded directly after logging setFreeBackground.
								BitmapDrawable drawable = (BitmapDrawable) backgroundImage.getDrawable();
								Bitmap bitmap = drawable.getBitmap();
								uploadBackground(purchaseButton, purchaseProgress, bitmap);
							}
						}
					}
				}
			});
		}
	}


}
