// Stand-in for the bidding client's loader (an ad service, not served). It plays the exchange on
// this machine: on another thread it answers the config's imp with an OpenRTB bid response, or
// with no bid. Settings (system properties, read when the request goes out), per media type
// ("display" or "video"):
//   marketplace.bidder.price.<type>  the bid price; "none" for no bid; unset: the imp's bidfloor
//   marketplace.bidder.delay.<type>  milliseconds before the answer (default 0)
package com.pritatra.marketplace.rendering.bidding.loader;

import com.pritatra.marketplace.api.exceptions.AdException;
import com.pritatra.marketplace.configuration.AdUnitConfiguration;
import com.pritatra.marketplace.rendering.bidding.data.bid.BidResponse;
import com.pritatra.marketplace.rendering.bidding.listeners.BidRequesterListener;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BidLoader {
    private final AdUnitConfiguration config;
    private final BidRequesterListener listener;

    public BidLoader(AdUnitConfiguration config, BidRequesterListener listener) {
        this.config = config;
        this.listener = listener;
    }

    /** Takes the settings as the request goes out, and answers on another thread. */
    public void load() {
        final JSONObject imp;
        try {
            imp = new JSONObject(config.getImpOrtbConfig());
        } catch (JSONException e) {
            new Thread(() -> listener.onError(new AdException("Bad request: " + e.getMessage()))).start();
            return;
        }
        final boolean video = imp.has("video");
        final String type = video ? "video" : "display";
        final long delay = Long.getLong("marketplace.bidder.delay." + type, 0L);
        final String price = System.getProperty("marketplace.bidder.price." + type);
        new Thread(() -> {
            try {
                Thread.sleep(delay);
                if ("none".equals(price)) {
                    listener.onError(new AdException("No bid"));
                    return;
                }
                listener.onFetchCompleted(new BidResponse(answer(imp, video,
                        price != null ? Double.parseDouble(price) : imp.optDouble("bidfloor", 0))));
            } catch (JSONException | NumberFormatException e) {
                listener.onError(new AdException("Bad answer: " + e.getMessage()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }).start();
    }

    /** One seat with one bid for the imp, carrying markup of the imp's kind. */
    private static JSONObject answer(JSONObject imp, boolean video, double price) throws JSONException {
        final JSONObject format = imp.optJSONObject(video ? "video" : "banner");
        final int w = format != null ? format.optInt("w") : 0;
        final int h = format != null ? format.optInt("h") : 0;
        final JSONObject bid = new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("impid", imp.optString("id"))
                .put("price", price)
                .put("cid", "campaign-" + (video ? "video" : "display"))
                .put("crid", "creative-" + (video ? "video" : "display"))
                .put("adomain", new JSONArray().put("advertiser.test"))
                .put("w", w)
                .put("h", h)
                .put("mtype", video ? 2 : 1)
                .put("adm", video ? vast(format != null ? format.optInt("maxduration", 15) : 15)
                        : "<html><body><a href=\"https://advertiser.test/\">Ad</a></body></html>");
        if (imp.has("exp")) bid.put("exp", imp.optInt("exp"));
        return new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("seatbid", new JSONArray().put(new JSONObject()
                        .put("seat", "stand-in-exchange")
                        .put("bid", new JSONArray().put(bid))));
    }

    private static String vast(int seconds) {
        return "<VAST version=\"4.0\"><Ad><InLine><Creatives><Creative><Linear><Duration>"
                + String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                + "</Duration></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }
}
