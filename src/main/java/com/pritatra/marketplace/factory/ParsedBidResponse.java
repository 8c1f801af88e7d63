/*
 * Package-private holder for fields read from a bid; its strings default to empty and its numbers
 * to zero, not null.
 */
package com.pritatra.marketplace.factory;

class ParsedBidResponse {
    public String auctionId = "";
    public String bidID = "";
    public String seatID = "";
    public double price = 0;
    public String campaignID = "";
    public String  creativeID = "";
    public String dealID = "";
    public int adWidth = 0;
    public int adHeight = 0;
    public int expiration = 0;
    public int mediaType = 0;
    public String advertiserDomain = "";
}
