// Plain stand-in for Google Mobile Ads (play-services-ads, not served here): no network, never
// reports a purchase. The banner is a grey band of the ad size reading "Advertisement" once
// loaded; each load is written to the Android log under the tag "MobileAds".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private String adUnitId;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize size) {
        float density = getResources().getDisplayMetrics().density;
        setMinWidth((int) (size.width * density));
        setMinHeight((int) (size.height * density));
    }

    public void loadAd(AdRequest request) {
        setText("Advertisement");
        Log.i("MobileAds", "loadAd " + adUnitId);
    }
}
