// Stand-in for the AppLovin SDK utilities: a tablet is a screen at least 600 dp wide on its short side.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkUtils {
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
