package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

/**
 * Told when the user earns the reward of an ad.
 */
public interface TTPEarnedRewardListener {
    /**
     * adNetwork names the network alongside the reward's amount and label.
     */
    void onUserEarnedReward(int amount, String label, String adNetwork);
}
