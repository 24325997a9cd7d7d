// Stand-in for an Amazon APS bid request: recorded in sentRequests; it answers on the main looper,
// with a DTBAdResponse once AdRegistration has an app id, else with an AdError.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DTBAdRequest {
    public static final List<DTBAdRequest> sentRequests = new ArrayList<>();

    public List<DTBAdSize> sizes = new ArrayList<>();

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = Arrays.asList(sizes);
    }

    /**
     * Any app id gets a bid here; the APS SDK asks its server.
     */
    public void loadAd(DTBAdCallback callback) {
        sentRequests.add(this);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (AdRegistration.appId == null || AdRegistration.appId.isEmpty()) {
                callback.onFailure(new AdError("AdRegistration is not initialized"));
            } else {
                callback.onSuccess(new DTBAdResponse());
            }
        });
    }
}
