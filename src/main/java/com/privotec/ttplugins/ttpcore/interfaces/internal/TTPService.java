package com.privotec.ttplugins.ttpcore.interfaces.internal;

/**
 * A service registered in the service map.
 */
public interface TTPService {
    /**
     * AdsStartTest expects "1.0" from the ad provider's service.
     */
    String getServiceVersion();
}
