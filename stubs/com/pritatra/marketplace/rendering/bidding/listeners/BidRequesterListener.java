// Stand-in for the bidding client's answer callback (an ad service, not served).
package com.pritatra.marketplace.rendering.bidding.listeners;

import com.pritatra.marketplace.api.exceptions.AdException;
import com.pritatra.marketplace.rendering.bidding.data.bid.BidResponse;

public interface BidRequesterListener {
    void onFetchCompleted(BidResponse response);

    void onError(AdException error);
}
