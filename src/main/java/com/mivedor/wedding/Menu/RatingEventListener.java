package com.mivedor.wedding.Menu;

import com.codemybrainsout.ratingdialog.RatingDialog;

/**
 * A rating at or above the dialog's threshold: the dialog closes and the store's rating page opens.
 */
class RatingEventListener implements RatingDialog.Builder.RatingThresholdClearedListener {
  final Menu menu;

  RatingEventListener(Menu menu) {
    this.menu = menu;
  }

  @Override
  public void onThresholdCleared(RatingDialog dialog, float rating, boolean thresholdCleared) {
    dialog.dismiss();
    menu.prefs.saveIntPreference("appPreRated", 1, menu.getBaseContext());
    menu.prefs.openRateAppPage(menu);
  }
}
