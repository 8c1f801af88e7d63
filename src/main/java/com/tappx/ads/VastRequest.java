/*
 * Request to the ad server that sends gzip encoding headers with no body and method code 2.
 * execute parses the request data with ResponseParser and stamps an absolute expiry time from the
 * parsed max age. Any exception in execute, from building the URL or from parsing, becomes an
 * error response with code 3 and is not thrown.
 */
package com.tappx.ads;

import java.util.TreeMap;

/**
 * Request used to get the ad response data from the ad server end point.
 */
public final class VastRequest extends BaseRequest {

    public static final String encryptedValue1 = Decryptor.decrypt("7lAm3cGZz4MMRzfjNT4s5w");
    public static final String encryptedValue2 = Decryptor.decrypt("4Z1p2VUaFh9SAWYDUwLnXQ");
    public static final String encryptedValue3 = Decryptor.decrypt("WzSy6jsUSuXuoVg1+m4oRWU6BoVrdPrcG2iu5tcTpJUN6XUaBZTjcG8KAA5RcDUo");
    public static final String encryptedValue4 = Decryptor.decrypt("etxBc7UoPU810uyoZf6JMA");
    public static final String encryptedValue5 = Decryptor.decrypt("iBtzzz04ypQgatJHIsuj8w");
    public static final String encryptedValue6 = Decryptor.decrypt("AysxpX05kZ12OnTdkiR7Pw");

    public VastRequest(ResponseParser responseParser, HttpProvider httpProvider, HeaderProvider headerProvider, RetryPolicyProvider retryPolicyProvider) {

        super(httpProvider, headerProvider);
        callback = new RetryPolicy(1, 1.0F);
    }

    @Override
    public final TreeMap<String, String> getHeaders() {

        // Case-insensitive ordering makes header lookups match whatever the letter case of the
        // name.
        TreeMap<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        map.put("Content-Encoding", "gzip");
        map.put("Accept-Encoding", "gzip");
        return map;
    }

    @Override
    public final byte[] getBody()  {
        return null;
    }

    @Override
    public final NetworkResponse execute(NetworkRequest request) {

        try {
            buildUrl();

            // Parse data from the data received from server
            ResponseData responseData = ResponseParser.parse(request.getData());
            // maxAge is added to epoch milliseconds, e.g. a maxAge of 60000 at time T gives an
            // expiry of T + 60000.
            responseData.expiresAt = System.currentTimeMillis() + responseData.maxAge;

            return new NetworkResponse(responseData);

        } catch (Exception ex) {

            // If an error occurs, return an error response
            ErrorResponse error = new ErrorResponse(3);
            return new NetworkResponse(error);
        }
    }

    @Override
    public final int getMethod() {
        return 2;
    }

}
