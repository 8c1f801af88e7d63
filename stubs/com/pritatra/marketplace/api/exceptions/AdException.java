// Stand-in for the bidding client's error (an ad service, not served).
package com.pritatra.marketplace.api.exceptions;

public class AdException extends Exception {
    public AdException(String message) {
        super(message);
    }

    @Override
    public String toString() {
        return "AdException: " + getMessage();
    }
}
