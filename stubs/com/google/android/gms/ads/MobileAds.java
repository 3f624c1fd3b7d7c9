// Stand-in for Google Mobile Ads, a service that is not rebuilt: there is no ad network, so no ad
// ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
