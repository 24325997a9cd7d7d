package com.privotec.ttplugins.ttpcore.interfaces;

/**
 * Billing service: purchase state of the no-ads item and the subscription.
 */
public interface Billing {
    /**
     * Two separate checks: a bought no-ads item and an active subscription.
     */
    boolean isNoAdsItemPurchased();

    boolean isSubscriptionActive();
}
