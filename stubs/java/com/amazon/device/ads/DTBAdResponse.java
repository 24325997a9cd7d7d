// Stand-in for an Amazon APS bid response: the request it answers.
package com.amazon.device.ads;

public class DTBAdResponse {
    public final DTBAdRequest request;

    public DTBAdResponse(DTBAdRequest request) {
        this.request = request;
    }
}
