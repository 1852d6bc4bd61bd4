/*
 * On feedback-form submit, stores appPreRated as 1 through Menu's prefs, then sends the feedback
 * through Menu.sendRating with rating 0.
 */
package com.mivedor.wedding.Menu;

import com.codemybrainsout.ratingdialog.RatingDialog;

class RateListener implements RatingDialog.Builder.RatingDialogFormListener {
  final Menu menu;

  RateListener(Menu menu) {
    this.menu = menu;
  }

  @Override
  public void onFormSubmitted(String feedback) {

    menu.prefs.saveIntPreference("appPreRated", 1, menu.getBaseContext());

    menu.sendRating(0.0f,feedback);
  }
}
