/*
 * Runs when the Firestore write fails after a successful upload. The stored file then stays in
 * Storage while the document is unchanged. It restores the button through the complete listener's
 * references and shows a localized error.
 */
package com.mivedor.wedding.Purchase;

import com.google.android.gms.tasks.OnFailureListener;
import com.mivedor.wedding.AppLog;

class UploadFailureListener implements OnFailureListener
{
	final UploadCompleteListener listener;

	UploadFailureListener(UploadCompleteListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onFailure(Exception e)
	{
		listener.adapter.helper.resetLoadingButton(listener.button, listener.progressBar, 255, 255, 255);
		listener.adapter.helper.showErrorToast("Error al guardar la imagen", "Error while uploading the image", "Erro ao salvar a imagem", "Erreur de téléchargement de l'image", "Beim Laden des Bildes ist ein Fehler aufgetreten", "Ошибка при загрузке изображения", listener.adapter.context);

		AppLog.e(listener.adapter.logTag, "Error updating document", e);
	}
}
