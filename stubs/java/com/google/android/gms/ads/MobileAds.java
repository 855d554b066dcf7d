// Plain stand-in for Google Mobile Ads (play-services-ads, not served here): no network, never
// reports a purchase; initialisation is written to the Android log under the tag "MobileAds".
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context, String appId) {
        Log.i("MobileAds", "initialize " + appId);
    }
}
