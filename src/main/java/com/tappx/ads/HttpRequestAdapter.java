/*
 * Turns a TrackingRequest into a network request. The URL, body and method come from config, no
 * headers are added, and any response becomes an empty result, so a tracking call carries no
 * payload back.
 */
package com.tappx.ads;

import java.util.TreeMap;

public final class HttpRequestAdapter extends BaseRequest {
    
    public final TrackingRequest config;
    
    public HttpRequestAdapter(TrackingRequest config) {
        super(null, null);
        this.config = config;
        this.callback = new RetryPolicy(0, 0.0F);
        this.maxRetries = 1;
    }
    
    @Override
    public final NetworkResponse execute(NetworkRequest response) {
        return new NetworkResponse((Object) null);
    }
    
    @Override
    public final TreeMap getHeaders() {
        return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }
    
    @Override
    public final int getMethod() {
        // Config method 1 maps to request method 1; every other value maps to 2.
        if (config.method == 1) {
            return 1;
        } else {
            return 2;
        }
    }
    
    @Override
    public final String buildUrl() {
        return config.url;
    }
    
    @Override
    public final byte[] getBody() {
        String body = config.body;
        // A null body is sent as an empty array; a present one is encoded with the platform
        // default charset.
        if (body != null) {
            return body.getBytes();
        } else {
            return new byte[0];
        }
    }
}
