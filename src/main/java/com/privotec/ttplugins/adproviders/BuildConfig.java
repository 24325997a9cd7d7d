package com.privotec.ttplugins.adproviders;

/**
 * Build constants of the ad providers: the version is the project's version in the pom.
 */
public final class BuildConfig {
    public static final String VERSION_NAME_ADPROVIDERS = "1.0";
}
