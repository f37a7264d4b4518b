// Stand-in for the ads SDK's MobileAds (no registry here serves the SDK): nothing to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
