/*
 * A fetched ad as AdController uses it: the bid and ad unit configuration build the view, isVideo
 * picks the rewarded timer length, and the bid and auction IDs tag every analytics event.
 */
package com.pritatra.marketplace.factory;

import com.pritatra.marketplace.configuration.AdUnitConfiguration;
import com.pritatra.marketplace.rendering.bidding.data.bid.BidResponse;

public class AdResponse {
    public AdType adType = AdType.BANNER;
    public int requestWidth = 0;
    public int requestHeight = 0;

    public double responseCPM = 0;

    public long expiresAtMs = 0;

    public boolean isVideo = false;

    public String bidID = "";
    public String auctionID = "";
    public String creativeID = "";
    public BidResponse bidResponse = null;
    public AdUnitConfiguration adConfig = null;
}
