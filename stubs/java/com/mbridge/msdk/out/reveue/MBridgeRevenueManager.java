// Stand-in for Mintegral's revenue manager: records each tracked postback.
package com.mbridge.msdk.out.reveue;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class MBridgeRevenueManager {
    public static final List<MBridgeRevenueParamsEntityForMax> tracked = new ArrayList<>();

    public static void track(Context context, MBridgeRevenueParamsEntityForMax params) {
        tracked.add(params);
    }
}
