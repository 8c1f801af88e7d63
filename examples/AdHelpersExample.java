/*
 * Drives three ad helpers under Robolectric and prints what each reports. A SessionStore backed by
 * the app's preferences gets lifecycle events from a SessionTracker registered on the application.
 * Starting one activity and then pausing and stopping it opens and closes a session, and the saved
 * counters are then read straight from the preferences. Shadowed connectivity and telephony
 * services are filled in before NetworkInfoProvider reads them, so that setup must come first.
 * Last, a small Linear fragment is parsed to a DOM node and handed to VastElement for its skip
 * offset and start trackers.
 */
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.tappx.ads.NetworkDetails;
import com.tappx.ads.NetworkInfoProvider;
import com.tappx.ads.SessionStore;
import com.tappx.ads.SessionTracker;
import com.tappx.ads.Tracker;
import com.tappx.ads.VastElement;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Node;

/** The app's part for the ad helpers: a session, the network info and a VAST creative. */
@RunWith(RobolectricTestRunner.class)
public class AdHelpersExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The store and the printouts below share this one preferences object, so the saved keys
        // are read from the same file the store was given.
        SharedPreferences prefs = app.getSharedPreferences("tappx_session", Context.MODE_PRIVATE);
        SessionStore store = new SessionStore(prefs);
        app.registerActivityLifecycleCallbacks(new SessionTracker(store));

        // setup() runs create, start and resume, so the registered tracker has already seen the
        // activity start when started is printed.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        System.out.println("session started: " + store.started);
        // Two requests and one impression, 30 s into the session.
        store.requestCount = 2;
        store.impressionCount = 1;
        // Moving startTime back by 30,000 instead of waiting makes the session 30 s older for
        // anything that measures from it.
        store.startTime -= 30_000;
        // Pausing and stopping the only activity sends those callbacks to the tracker; the -1
        // defaults below print whenever a key was never written.
        game.pause().stop();
        System.out.println("session open after the last activity stopped: " + store.started);
        System.out.println("saved: requests=" + prefs.getInt("session_last_req", -1)
                + " impressions=" + prefs.getInt("session_last_impr", -1)
                + " length=" + prefs.getLong("session_last_len", -1) + "s");

        // Android grants the network-state permission that the app declares.
        Shadows.shadowOf(app).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        // The device is connected over LTE, with a SIM of the carrier whose network it is on.
        NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, true);
        // NetworkInfo's getTypeName and getSubtypeName return these fields, which newInstance
        // leaves unset.
        ReflectionHelpers.setField(lte, "mTypeName", "MOBILE");
        ReflectionHelpers.setField(lte, "mSubtypeName", "LTE");
        Shadows.shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(lte);
        ShadowTelephonyManager telephony = Shadows.shadowOf(app.getSystemService(TelephonyManager.class));
        // The SIM and the network get the same operator code, name and country, so both halves of
        // the printed line should match.
        telephony.setSimOperator("21407");
        telephony.setSimOperatorName("Example Mobile");
        telephony.setSimCountryIso("es");
        telephony.setNetworkOperator("21407");
        telephony.setNetworkOperatorName("Example Mobile");
        telephony.setNetworkCountryIso("es");
        // Read only once the permission, the active network and the telephony values are in place;
        // nothing here refreshes it later.
        NetworkDetails network = NetworkInfoProvider.getInstance(app).getNetworkInfo();
        System.out.println("network: " + network.connectionName + "/" + network.connectionType
                + ", operator " + network.operatorName + " " + network.operator + " ("
                + network.countryIso + "), SIM " + network.simOperatorName + " "
                + network.simOperator + " (" + network.simCountryIso + ")");

        String vast = "<Linear skipoffset='00:00:05'><TrackingEvents>"
                + "<Tracking event='start'>https://track.test/start</Tracking>"
                + "<Tracking event='complete'>https://track.test/complete</Tracking>"
                + "</TrackingEvents></Linear>";
        // getDocumentElement yields the Linear element itself, the node VastElement is built from.
        Node linear = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(vast.getBytes())).getDocumentElement();
        VastElement element = new VastElement(linear);
        System.out.println("skip offset: " + element.getSkipOffset());
        // Only the start trackers are asked for, so the complete one is never printed; each is
        // cast because they come back as plain objects.
        for (Object tracker : element.getTrackers("start")) {
            System.out.println("start tracker: " + ((Tracker) tracker).url);
        }
    }
}
