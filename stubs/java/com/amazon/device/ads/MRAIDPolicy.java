// Stand-in for the Amazon APS MRAID policies.
package com.amazon.device.ads;

public enum MRAIDPolicy {
    CUSTOM
}
