// Stand-in for an Amazon APS bid response.
package com.amazon.device.ads;

public class DTBAdResponse {
}
