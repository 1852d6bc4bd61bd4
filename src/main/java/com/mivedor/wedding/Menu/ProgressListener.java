/*
 * Rating-dialog listener that keeps a Menu reference but does nothing when a rating is selected.
 */
package com.mivedor.wedding.Menu;

import com.codemybrainsout.ratingdialog.RatingDialog;

class ProgressListener implements RatingDialog.Builder.RatingDialogListener {
  final Menu menu;

  ProgressListener(Menu menu) {
    this.menu = menu;
  }

  @Override
  public void onRatingSelected(float position, boolean moving) {
  }
}
