package com.tappx.ads;

import android.net.Uri;

import java.util.TreeMap;

public abstract class BaseRequest {

    public final RequestProvider provider;

    public ErrorResponseCallback callback;

    public RetryPolicy settings;

    /**
     * The most times the request is retried.
     */
    public int maxRetries = 2;

    public BaseRequest(final RequestProvider provider,
                       final ErrorResponseCallback callback) {
        super();
        this.provider = provider;
        this.callback = callback;
    }

    /**
     * Runs the request.
     */
    public NetworkResponse execute(final NetworkRequest response) {
        // Any exception here is returned as an error response with code 3 rather than thrown.
        try {
            return new NetworkResponse((Object) null);
        } catch (final Exception ex) {
            return new NetworkResponse(new ErrorResponse(3));
        }
    }

    /**
     * The request's headers.
     *
     * @return Map of headers.
     */
    public TreeMap getHeaders() {
        // Keys are case-insensitive, so a subclass putting "content-encoding" replaces this entry
        // rather than adding a second one.
        final TreeMap headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.put("Content-Encoding", "gzip");
        headers.put("Accept-Encoding", "gzip");
        return headers;
    }

    /**
     * Builds the URL the request goes to.
     *
     * @return The endpoint's full URL.
     */
    public String buildUrl() {
        final Uri uri = Uri.parse(StringDecoder.decrypt("L6AMiu9M3Gzzgb1DcC9zrDR9fhKqyqubFhk/uJfuERU")
                .concat(StringDecoder.decrypt("gDWtbcFSm7JXR6j4ZaXsRQ"))); // base url
        final Uri.Builder uriBuilder = uri.buildUpon();
        // The current time in milliseconds is added on every call, so two builds of the same
        // request give different URLs.
        uriBuilder.appendQueryParameter(UrlParams.timestampKey, String.valueOf(System.currentTimeMillis()));
        uriBuilder.appendQueryParameter(UrlParams.queryKey, UrlParams.queryValue);
        uriBuilder.appendQueryParameter(UrlParams.extraKey, UrlParams.extraValue);
        uriBuilder.appendQueryParameter(UrlParams.flagKey, "1");
        return uriBuilder.build().toString();
    }

    /**
     * The request's body.
     *
     * @return The request's body, or null
     */
    public byte[] getBody() {
        // Null means the request carries no body; subclasses override this to send one.
        return null;
    }

    /**
     * The request's method.
     *
     * @return Method.
     */
    public int getMethod() {
        return 2;
    }
}
