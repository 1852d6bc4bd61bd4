/*
 * Receives the result of the upload and download-URL chain started in
 * PurchaseBackgroundAdapter.uploadBackground. On success it merges the URL into the event's
 * images/background document in Firestore and passes itself to UploadSuccessListener and
 * UploadFailureListener, which read its adapter, button and progress bar. On failure it restores
 * the button and shows a localized error.
 */
package com.mivedor.wedding.Purchase;

import android.net.Uri;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.SetOptions;
import com.mivedor.wedding.AppLog;

import java.util.HashMap;
import java.util.Map;

class UploadCompleteListener implements OnCompleteListener<Uri>
{
	/**
	 * These references are read directly by the success and failure listeners, so they must stay
	 * set for the life of the chain.
	 */
	final PurchaseBackgroundAdapter adapter;
	final Button button;
	final ProgressBar progressBar;

	UploadCompleteListener(PurchaseBackgroundAdapter adapter, Button button, ProgressBar progressBar)
	{
		this.adapter = adapter;
		this.button = button;
		this.progressBar = progressBar;
	}

	@Override
	public void onComplete(Task<Uri> task)
	{
		if (task.isSuccessful())
		{
			// Grab the download URL
			AppLog.d(adapter.logTag, "metadata: " + task.getResult());

			Map<String, Object> urlData = new HashMap<>();
			// The task result is the download Uri from Storage, stored as a string under "image".
			urlData.put("image", task.getResult().toString());
			DocumentReference backgroundRef = ((PurchaseBackground) adapter.context).firestore.collection("events").document("event" + ((PurchaseBackground) adapter.context).eventNumber).collection("images").document("background");

			// Merging keeps any other fields already in the background document.
			backgroundRef.set(urlData, SetOptions.merge())
					.addOnSuccessListener(new UploadSuccessListener(this))
					.addOnFailureListener(new UploadFailureListener(this));
		}
		else
		{
			adapter.helper.resetLoadingButton(button, progressBar, 255, 255, 255);
			adapter.helper.showErrorToast("Error al guardar la imagen", "Error while uploading the image", "Erro ao salvar a imagem", "Erreur de téléchargement de l'image", "Beim Laden des Bildes ist ein Fehler aufgetreten", "Ошибка при загрузке изображения", adapter.context);

			AppLog.e(adapter.logTag, "Error updating document", task.getException());
		}
	}
}
