/*
 * Feeds a reward ad's load and show events into the adapter's two listeners and prints what they
 * pass on. Both listeners write log lines through the first lambda and forward to the same
 * MaxRewardedAdapterListener. That listener is a dynamic proxy that prints every call it gets, so
 * the output pairs each network event with the MAX callbacks it produced.
 */
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.kwai.network.maxadapter.feature.reward.KwaiRewardAdListener;
import com.kwai.network.maxadapter.feature.reward.KwaiRewardAdLoaderListener;
import com.kwai.network.sdk.loader.business.reward.data.KwaiRewardAd;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MAX on one side, the ad network's rewarded-ad callbacks on the other, through the adapter's listeners. */
@RunWith(RobolectricTestRunner.class)
public class AdNetworkListenersExample {
    @Test
    public void run() {
        // The proxy implements every listener method at once; args is null for a method without
        // parameters, hence the check.
        MaxRewardedAdapterListener max = (MaxRewardedAdapterListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {MaxRewardedAdapterListener.class},
                (proxy, method, args) -> {
                    System.out.println("MAX heard: " + method.getName()
                            + (args == null ? "" : " " + Arrays.toString(args)));
                    return null;
                });
        MaxReward coins = new MaxReward() {
            @Override public String getLabel() { return "coins"; }
            @Override public int getAmount() { return 50; }
            // Makes the reward print as 50 coins when it shows up among a callback's arguments.
            @Override public String toString() { return getAmount() + " " + getLabel(); }
        };

        KwaiRewardAdLoaderListener loader = new KwaiRewardAdLoaderListener(
                line -> System.out.println("log: " + line), max);
        // Start and success carry the same track id, which ties them to one load.
        loader.onAdLoadStart("track-1");
        loader.onAdLoadSuccess("track-1", new KwaiRewardAd());

        KwaiRewardAdListener shown = new KwaiRewardAdListener(
                line -> System.out.println("log: " + line), () -> coins, max);
        shown.onAdShow();
        shown.onAdPlayComplete();
        shown.onRewardEarned();
        shown.onAdClick();
        shown.onAdClose();
    }
}
