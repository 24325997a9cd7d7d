/*
 * Declares four enum constants as a fixed set of modes, carrying no fields or behavior.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public enum TTPInterstitialRvMode
{
    TTP_INTER_NORMAL,
    TTP_INTER_RV_BACKFILL,
    TTP_INTER_RV_BACKFILL_MAX_VALUE,
    TTP_INTER_RV_BACKFILL_AND_MAX_VALUE;
}
