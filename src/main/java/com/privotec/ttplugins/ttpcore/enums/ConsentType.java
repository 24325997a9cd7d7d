package com.privotec.ttplugins.ttpcore.enums;

/**
 * State of the user's consent as reported by PrivacySettings.
 */
public enum ConsentType {
    /**
     * UNKNOWN is separate from NOT_GIVEN, and consumers must handle it on its own.
     */
    UNKNOWN,
    GIVEN,
    NOT_GIVEN
}
