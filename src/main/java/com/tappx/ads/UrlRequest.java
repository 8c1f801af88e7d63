/*
 * Request for a fixed URL with no headers, no body and method code 2. Its result is empty on
 * status 200 and carries an ErrorResponse with code 5 on any other status, including other 2xx
 * codes such as 204.
 */
package com.tappx.ads;

import java.util.TreeMap;

public final class UrlRequest extends BaseRequest {
    
    public final String url;
    
    public UrlRequest(String url, RequestListener wrapper, RequestListener callback) {
        super(wrapper, callback);
        this.url = url;
        this.callback = new RetryPolicy(0, 1.0F);
    }
    
    @Override
    public final TreeMap getHeaders() {
        return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }
    
    @Override
    public final byte[] getBody() {
        return null;
    }
    
    @Override
    public final int getMethod() {
        return 2;
    }
    
    @Override
    public final String buildUrl() {
        return url;
    }
    
    @Override
    public final NetworkResponse execute(NetworkRequest response) {
        if (response.statusCode == 200) {
            return new NetworkResponse((Object) null);
        }
        ErrorResponse errorResponse = new ErrorResponse(5);
        return new NetworkResponse(errorResponse);
    }
}
