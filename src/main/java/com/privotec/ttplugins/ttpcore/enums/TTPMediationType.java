package com.privotec.ttplugins.ttpcore.enums;

/**
 * Mediation platform behind the ads manager.
 */
public enum TTPMediationType {
    ADMOB,
    /**
     * MAX network names get the "max-" prefix in TTPUtils.convertMaxMedName.
     */
    MAX
}
