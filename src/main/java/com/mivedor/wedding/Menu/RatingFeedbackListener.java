package com.mivedor.wedding.Menu;

import com.codemybrainsout.ratingdialog.RatingDialog;

/**
 * Stores and sends the rating the user picked; the Play prompt reads "appRating" later.
 */
class RatingFeedbackListener implements RatingDialog.Builder.RatingDialogListener {
  final Menu menu;

  RatingFeedbackListener(Menu menu) {
    this.menu = menu;
  }

  @Override
  public void onRatingSelected(float rating, boolean thresholdCleared) {
    menu.prefs.saveIntPreference("appRating", (int) rating, menu.getBaseContext());
    menu.sendRating(rating, null);
  }
}
