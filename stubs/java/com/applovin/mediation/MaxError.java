// Stand-in for an AppLovin MAX error: a message and the (empty) waterfall of the failed request.
package com.applovin.mediation;

import java.util.Collections;

public class MaxError {
    private final String message;

    public MaxError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public MaxAdWaterfallInfo getWaterfall() {
        // Always empty here; MAX lists the networks tried for the failed load.
        return new MaxAdWaterfallInfo(Collections.emptyList());
    }
}
