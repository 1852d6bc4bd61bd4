// Stand-in for the AdMob mediation adapter class: only used as the key of a request's extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
