package com.mivedor.wedding.Menu;

import android.content.DialogInterface;

/** "Cancel" in the Play prompt: only closes it. */
class RateDialogCancelListener implements DialogInterface.OnClickListener {
  final Menu menu;

  RateDialogCancelListener(Menu menu) {
    this.menu = menu;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
}
