/*
 * Error codes grouped by hundreds: 1xx for monetization waterfalls and backfill, 2xx for file
 * download, unzip and MD5 checks.
 */
package com.privotec.ttplugins.ttpcore.common;

/**
 * Error codes recorded by TTPErrorCenter; rawValue is the number stored.
 */
public enum TTPErrorCode {
    Monetization_Inter_Waterfall_Empty(101),
    Monetization_RV_Waterfall_Empty(102),
    Monetization_Backfill_Load(103),
    File_Download_Md5_Not_Found(201),
    File_Download_Fail(202),
    File_Unzip_Fail(203),
    File_Md5_Validation_Failed(204);

    /**
     * Fixed per constant, so unlike ordinal() it does not change when the constants are reordered.
     */
    private final int rawValue;

    TTPErrorCode(int rawValue) {
        this.rawValue = rawValue;
    }

    public int getRawValue() {
        return rawValue;
    }
}
