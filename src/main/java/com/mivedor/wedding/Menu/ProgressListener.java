package com.mivedor.wedding.Menu;

import lib.rating.dialog.ui.RateDialog;

class ProgressListener implements RateDialog.RatingChangeListener {
  final Menu menu;

  ProgressListener(Menu menu) {
    this.menu = menu;
  }

  @Override
  public void onRatingChanged(float position, boolean moving) {
  }
}
