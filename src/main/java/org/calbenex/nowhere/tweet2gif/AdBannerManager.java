/*
 * Builds a banner AdView in the constructor, makes it the container's only child and requests an
 * ad; the object keeps nothing afterwards.
 */
package org.calbenex.nowhere.tweet2gif;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Puts a new banner ad into the given container, replacing what it held.
 */
public class AdBannerManager {

    private static final String TEST_AD_UNIT_ID = "ca-app-pub-3940256099942544/6300978111";
    private static final String AD_UNIT_ID = "YOUR_ADMOB_BANNER_ID";

    public AdBannerManager(Activity activity, ViewGroup container, boolean debug, boolean isLive) {
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        // The test unit is used whenever debug is set or the app is not live; only a live
        // non-debug build gets AD_UNIT_ID.
        adView.setAdUnitId(debug || !isLive ? TEST_AD_UNIT_ID : AD_UNIT_ID);
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
