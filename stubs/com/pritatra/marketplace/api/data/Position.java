// Stand-in for the bidding client's button positions (an ad service, not served).
package com.pritatra.marketplace.api.data;

public enum Position {
    TOP_RIGHT
}
