/*
 * Ad formats the plug-ins handle, one constant per provider getter in TTPAdProvider.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

/**
 * Ad formats.
 */
public enum TTPAdType {
    INTERSTITIALS,
    REWARDED_ADS,
    BANNERS,
    APP_OPEN,
    REWARDED_INTERSTITIAL
}
