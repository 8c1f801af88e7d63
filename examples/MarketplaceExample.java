/*
 * Fetches a banner, an interstitial and a rewarded ad through AdFactory, then loads and shows them
 * with AdController on a Robolectric activity. Bid prices come from system properties set before
 * each fetch, so changing a property between fetches changes what the next fetch can get. Each
 * fetch blocks until its listener answers, and one shared sink prints every analytics event from
 * both the factory and the controller. Main-thread work posted by the library runs only when idle
 * advances the paused main looper, so each load is followed by an idle before the next step.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.pritatra.marketplace.analytics.Analytics;
import com.pritatra.marketplace.controller.AdController;
import com.pritatra.marketplace.controller.AdControllerDesc;
import com.pritatra.marketplace.controller.AdListener;
import com.pritatra.marketplace.factory.AdFactory;
import com.pritatra.marketplace.factory.AdFactoryDesc;
import com.pritatra.marketplace.factory.AdRequest;
import com.pritatra.marketplace.factory.AdRequestListener;
import com.pritatra.marketplace.factory.AdResponse;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game's part for the marketplace: fetch bids from the stand-in bidder, then show the ads. */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceExample {
    /**
     * One sink serves both descriptors, so factory and controller events interleave in the output
     * in the order they were enqueued.
     */
    private static final Analytics PRINT = event -> System.out.println("  analytics " + event.name + " " + event.values);

    @Test
    public void run() throws Exception {
        AdFactoryDesc factoryDesc = new AdFactoryDesc();
        factoryDesc.analytics = PRINT;
        factoryDesc.cacheLimit = 4;
        factoryDesc.fetchTimeout = 2000;
        factoryDesc.partnerName = "game";
        factoryDesc.partnerVersion = "1.0";
        factoryDesc.expirationBanner = 60;
        factoryDesc.interstitialVideoDurationMax = 15000;
        factoryDesc.rewardedVideoDurationMax = 30000;
        AdFactory factory = new AdFactory(factoryDesc);

        // The stand-in exchange bids 2.5 on display and 3.0 on video.
        System.setProperty("marketplace.bidder.price.display", "2.5");
        System.setProperty("marketplace.bidder.price.video", "3.0");
        AdResponse banner = fetch("banner", listener -> factory.fetchBanner(request(320, 50), listener));
        AdResponse interstitial = fetch("interstitial", listener -> factory.fetchInterstitial(request(480, 320), listener));
        // The rewarded HTML ad is the display bid; video bids nothing this time.
        System.setProperty("marketplace.bidder.price.video", "none");
        AdResponse rewarded = fetch("rewarded", listener -> factory.fetchRewarded(request(480, 320), listener));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdControllerDesc controllerDesc = new AdControllerDesc();
        controllerDesc.analytics = PRINT;
        controllerDesc.rewardedThresholdHTML = 5000;
        AdController controller = new AdController(controllerDesc);

        // The banner's view is added to the activity's content frame so that it is attached to a
        // window before the later steps.
        controller.loadBanner(activity, banner, new Printing("banner") {
            @Override public void onLoaded(View view) {
                super.onLoaded(view);
                ((FrameLayout) activity.findViewById(android.R.id.content)).addView(view);
            }
        });
        // idleFor(0) runs only tasks already due on the main looper, not delayed ones.
        idle(0);
        controller.loadInterstitial(activity, interstitial, new Printing("interstitial"));
        idle(0);
        System.out.println("interstitial shown: " + controller.tryShowInterstitial());
        // Advances 15 s of looper time, so delayed work from the shown interstitial runs before
        // the rewarded load begins.
        idle(15_000);
        controller.loadRewarded(activity, rewarded, new Printing("rewarded"));
        idle(0);
        System.out.println("rewarded shown: " + controller.tryShowRewarded());
        idle(5_000);
    }

    private static AdRequest request(int width, int height) {
        AdRequest request = new AdRequest();
        request.ID = "main-menu";
        request.width = width;
        request.height = height;
        request.CPM = 2.0;
        return request;
    }

    private interface Fetch {
        void start(AdRequestListener listener);
    }

    private static AdResponse fetch(String kind, Fetch fetch) throws InterruptedException {
        // Holds either an AdResponse or an error string, whichever the listener delivers first.
        BlockingQueue<Object> result = new LinkedBlockingQueue<>();
        fetch.start(new AdRequestListener() {
            @Override public void onAdFetchSuccess(AdResponse response) { result.add(response); }
            @Override public void onAdFetchFail(String error) { result.add(error); }
        });
        // poll returns null after 5 s with no answer, and the check below reports that as failed:
        // null.
        Object answer = result.poll(5, TimeUnit.SECONDS);
        Thread.sleep(100); // the analytics that follow the callback
        // An error string such as no bid becomes the message rewarded fetch failed: no bid.
        if (!(answer instanceof AdResponse)) throw new AssertionError(kind + " fetch failed: " + answer);
        AdResponse ad = (AdResponse) answer;
        System.out.println(kind + " fetched: cpm " + ad.responseCPM + ", " + (ad.isVideo ? "video" : "html")
                + ", bid " + ad.bidID + ", creative " + ad.creativeID);
        return ad;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Prints every AdListener event with the ad kind in front; the banner's subclass also attaches
     * the view.
     */
    private static class Printing implements AdListener {
        private final String kind;

        Printing(String kind) { this.kind = kind; }

        private void print(String what) { System.out.println(kind + ": " + what); }

        @Override public void onLoaded(View view) { print("loaded " + view.getClass().getSimpleName()); }
        @Override public void onLoaded() { print("loaded"); }
        @Override public void onDisplayed() { print("displayed"); }
        @Override public void onComplete() { print("completed"); }
        @Override public void onReward() { print("reward"); }
        @Override public void onClick() { print("click"); }
        @Override public void onClose() { print("close"); }
        @Override public void onFailed(String error) { print("failed: " + error); }
    }
}
