/*
 * Final step of the install chain, run once the image URL is written to Firestore. It restores the
 * button and shows a localized success message.
 */
package com.mivedor.wedding.Purchase;

import com.google.android.gms.tasks.OnSuccessListener;

class UploadSuccessListener implements OnSuccessListener<Void>
{
	final UploadCompleteListener listener;

	UploadSuccessListener(UploadCompleteListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onSuccess(Void aVoid)
	{
		listener.adapter.helper.resetLoadingButton(listener.button, listener.progressBar, 255, 255, 255);
		listener.adapter.helper.showSuccessToast("Has subido la imagen", "The image is uploaded", "Você fez upload de imagem", "Vous avez téléchargé l'image", "Du hast das Bild geladen", "Вы загрузили изображение", listener.adapter.context);
	}
}
