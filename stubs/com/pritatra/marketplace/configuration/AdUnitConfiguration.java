// Stand-in for the bidding client's ad unit configuration (an ad service, not served): it holds
// what AdFactory sets, for the stand-in bidder and renderer to read back.
package com.pritatra.marketplace.configuration;

import com.pritatra.marketplace.api.data.AdFormat;
import com.pritatra.marketplace.api.data.Position;

public class AdUnitConfiguration {
    private String configId;
    private String impOrtbConfig;
    private AdFormat adFormat;
    private Position closeButtonPosition;
    private boolean muted = true;
    private int skipDelay;
    private boolean soundButtonVisible;
    private int maxVideoDuration;

    public void setConfigId(String configId) { this.configId = configId; }
    public String getConfigId() { return configId; }

    public void setImpOrtbConfig(String impOrtbConfig) { this.impOrtbConfig = impOrtbConfig; }
    public String getImpOrtbConfig() { return impOrtbConfig; }

    public void setAdFormat(AdFormat adFormat) { this.adFormat = adFormat; }
    public AdFormat getAdFormat() { return adFormat; }

    public void setCloseButtonPosition(Position position) { this.closeButtonPosition = position; }
    public Position getCloseButtonPosition() { return closeButtonPosition; }

    public void setIsMuted(boolean muted) { this.muted = muted; }
    public boolean isMuted() { return muted; }

    public void setSkipDelay(int seconds) { this.skipDelay = seconds; }
    public int getSkipDelay() { return skipDelay; }

    public void setIsSoundButtonVisible(boolean visible) { this.soundButtonVisible = visible; }
    public boolean isSoundButtonVisible() { return soundButtonVisible; }

    public void setMaxVideoDuration(int seconds) { this.maxVideoDuration = seconds; }
    public int getMaxVideoDuration() { return maxVideoDuration; }
}
