// Stand-in for the bidding client's bid response (an ad service, not served): the exchange's
// OpenRTB answer.
package com.pritatra.marketplace.rendering.bidding.data.bid;

import org.json.JSONObject;

public class BidResponse {
    private final JSONObject responseJson;

    public BidResponse(JSONObject responseJson) {
        this.responseJson = responseJson;
    }

    /** The response's id. */
    public String getId() {
        return responseJson.optString("id");
    }

    public JSONObject getResponseJson() {
        return responseJson;
    }

    /** The markup of the first bid, or null when it has none. */
    public String getAdMarkup() {
        final JSONObject bid = responseJson.optJSONArray("seatbid").optJSONObject(0).optJSONArray("bid").optJSONObject(0);
        return bid.has("adm") ? bid.optString("adm") : null;
    }
}
