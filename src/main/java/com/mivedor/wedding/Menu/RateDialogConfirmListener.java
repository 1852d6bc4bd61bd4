package com.mivedor.wedding.Menu;

import android.content.DialogInterface;

/** "Rate" in the Play prompt: opens the store's rating page. */
class RateDialogConfirmListener implements DialogInterface.OnClickListener {
  final Menu menu;

  RateDialogConfirmListener(Menu menu) {
    this.menu = menu;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    menu.prefs.openRateAppPage(menu);
  }
}
