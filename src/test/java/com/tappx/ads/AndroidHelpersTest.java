/*
 * Robolectric tests for the SDK's Android-bound helpers. They cover an editor that encrypts every
 * preference value before writing it, a logcat handler for java.util.logging records, a reader of
 * connectivity and telephony details, a task that opens a url only when some activity handles it,
 * a main-looper periodic task, privacy preference writes and an activity-lifecycle session
 * tracker. Each test sets up its inputs through Robolectric shadows of the framework services. It
 * then checks what the helper left in preferences, the log, the started intents or its own
 * package-visible fields.
 */
package com.tappx.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each test passes its own file name, so keys written in one test never show up in another
     * test's store.
     */
    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void encryptedPrefsEditorStoresDecryptableValues() throws Exception {
        SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
        // ECB with PKCS5 padding takes no IV, so the separate decryptor can read stored values
        // without any state from the encrypting cipher.
        Cipher encryptor = Cipher.getInstance("AES/ECB/PKCS5Padding");
        encryptor.init(Cipher.ENCRYPT_MODE, key);
        Cipher decryptor = Cipher.getInstance("AES/ECB/PKCS5Padding");
        decryptor.init(Cipher.DECRYPT_MODE, key);
        SharedPreferences store = prefs("secure");
        // The editor writes through the store's own Editor, so committing it lands in the same
        // file the test reads back.
        EncryptedPrefsEditor editor = new EncryptedPrefsEditor(
                new ObfuscatedPreferences(new PrefsObfuscator(encryptor)), store.edit());

        // A plain value is written first so the null put below has an existing key to remove
        // rather than nothing to skip.
        store.edit().putString("none", "old").commit();
        // Every typed put is stored as text before encryption: true becomes "true", 42 becomes
        // "42" and 1.5f becomes "1.5", as the expected pairs show.
        editor.putString("name", "ada").putBoolean("flag", true).putInt("n", 42).putLong("l", 7L)
                .putFloat("f", 1.5f).putString("none", null);
        assertTrue(editor.commit());
        // Each decrypted value is this fixed header, then the key, then the value as text; for
        // example "name" with "ada" decrypts to the header followed by "nameada".
        String header = "com.android.vending.licensing.AESObfuscator-1|";
        String[][] expected = {{"name", "ada"}, {"flag", "true"}, {"n", "42"}, {"l", "7"}, {"f", "1.5"}};
        for (String[] entry : expected) {
            // The stored string is Base64 of the cipher output; it is decoded, decrypted and
            // compared as UTF-8 text.
            byte[] plain = decryptor.doFinal(java.util.Base64.getDecoder().decode(store.getString(entry[0], null)));
            assertEquals(header + entry[0] + entry[1], new String(plain, StandardCharsets.UTF_8));
        }
        // Putting null removed the key written in plain text earlier instead of storing an
        // encrypted placeholder.
        assertFalse(store.contains("none"));

        // apply() writes through just as commit() does.
        editor.remove("name").apply();
        assertFalse(store.contains("name"));
        // A put chained after remove or clear is encrypted too.
        editor.remove("n").clear().putString("name", "bob").commit();
        byte[] chained = decryptor.doFinal(java.util.Base64.getDecoder().decode(store.getString("name", null)));
        assertEquals(header + "namebob", new String(chained, StandardCharsets.UTF_8));
        // clear() drops every key in the file, so nothing from the earlier writes is left.
        editor.clear().commit();
        assertTrue(store.getAll().isEmpty());
        try {
            // String sets are refused with UnsupportedOperationException rather than stored.
            editor.putStringSet("set", new HashSet<>());
            fail();
        } catch (UnsupportedOperationException expected2) { }
    }

    @Test
    public void logcatHandlerWritesVerboseWithStackTrace() {
        // Every record goes to logcat at VERBOSE under one fixed tag, whatever its logging level.
        // The message is followed by a newline, and a thrown exception's stack trace is appended
        // after it.
        LogcatHandler handler = new LogcatHandler();
        handler.publish(new LogRecord(Level.SEVERE, "plain"));
        LogRecord withError = new LogRecord(Level.INFO, "failed");
        withError.setThrown(new IllegalStateException("boom"));
        handler.publish(withError);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("tappx_v4.2.1");
        assertEquals(2, logs.size());
        // A SEVERE record is still logged as VERBOSE.
        assertEquals(Log.VERBOSE, logs.get(0).type);
        assertEquals("plain\n", logs.get(0).msg);
        assertTrue(logs.get(1).msg.startsWith("failed\njava.lang.IllegalStateException: boom"));
    }

    @Test
    public void networkInfoProviderReadsConnectionAndOperators() {
        // The permission is granted first. Without it the provider leaves the connection fields
        // null, as the end of this test shows.
        shadowOf(app).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The fake active network's type name and subtype name come back as connectionName and
        // connectionType.
        shadowOf(connectivity).setActiveNetworkInfo(network("MOBILE", "LTE"));
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimOperator("21401");
        // A name made only of spaces and the empty country code below both come back as null, so
        // blank telephony values are dropped.
        shadowOf(telephony).setSimOperatorName("  ");
        shadowOf(telephony).setSimCountryIso("es");
        shadowOf(telephony).setNetworkOperator("21407");
        shadowOf(telephony).setNetworkOperatorName("Carrier");
        shadowOf(telephony).setNetworkCountryIso("");

        NetworkDetails details = new NetworkInfoProvider(app).getNetworkInfo();
        assertEquals("MOBILE", details.connectionName);
        assertEquals("LTE", details.connectionType);
        assertEquals("21401", details.simOperator);
        assertNull(details.simOperatorName);
        assertEquals("es", details.simCountryIso);
        assertEquals("21407", details.operator);
        assertEquals("Carrier", details.operatorName);
        assertNull(details.countryIso);

        // With no active network the connection name is null.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNull(new NetworkInfoProvider(app).getNetworkInfo().connectionName);
        shadowOf(connectivity).setActiveNetworkInfo(network("WIFI", ""));
        // With the permission denied, the connection fields are null even though a network is
        // active. Telephony values such as the operator name are still read.
        shadowOf(app).denyPermissions("android.permission.ACCESS_NETWORK_STATE");
        NetworkDetails denied = new NetworkInfoProvider(app).getNetworkInfo();
        assertNull(denied.connectionName);
        assertNull(denied.connectionType);
        assertEquals("Carrier", denied.operatorName);
    }

    /**
     * The shadow factory takes no type or subtype name, so both are written into the framework's
     * private fields by reflection.
     */
    private static NetworkInfo network(String typeName, String subtypeName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 0, 0, true, true);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
        return info;
    }

    @Test
    public void openUrlTaskOpensHandledUrlsOnly() {
        // The fake package manager gets one activity that answers https and market VIEW intents; a
        // url with any other scheme has no handler.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new android.content.ComponentName("browser", "Browser"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new android.content.ComponentName("browser", "Browser"), web);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        market.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new android.content.ComponentName("browser", "Browser"), market);

        open(app, "https://example.test/a");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("https://example.test/a", started.getDataString());
        // Started from the application context, the intent carries FLAG_ACTIVITY_NEW_TASK, which
        // Android needs for a start from outside an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The brand-safety hook heard of the click first.
        assertEquals("ad click by com.tappx: https://example.test/a",
                ShadowLog.getLogsForTag("AdMonitor").get(1).msg);

        // From an activity context the flag is left off.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        open(activity, "market://details?id=x");
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=x", started.getDataString());
        assertEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // A non-url, a null url and an http url that no filter matches (only https is registered)
        // all leave no started intent.
        open(app, "about:blank");
        open(app, null);
        open(app, "http://nobody.test/");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static void open(Context context, String url) {
        // Runs the task's background part on this thread, then its result on the main looper.
        new OpenUrlTask(context).executeOnExecutor(Runnable::run, new String[] {url});
        // Idling the main looper runs the posted result step, so any activity start happens before
        // the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void periodicTaskTicksWhileRunning() {
        int[] ticks = {0};
        PeriodicTask task = new PeriodicTask(new Handler(Looper.getMainLooper())) {
            @Override public void onTick() { ticks[0]++; }
        };
        // intervalMs is read when the next run is scheduled, so changing it later affects only
        // later reschedules.
        task.intervalMs = 1000;
        task.running = true;
        task.run();
        assertEquals(1, ticks[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(1, ticks[0]);
        // The run already posted for 1000 ms still fires after one more millisecond. Only that run
        // is rescheduled 5000 ms out: ticks go 2 at 1000 ms and 3 at 6000 ms.
        task.intervalMs = 5000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(2, ticks[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertEquals(2, ticks[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(3, ticks[0]);
        // Once running is false, no further tick happens over 20 seconds of idle.
        task.running = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20000));
        assertEquals(3, ticks[0]);
    }

    @Test
    public void privacyPrefsWriteAndRemoveKeys() {
        SharedPreferences store = prefs("privacy");
        // Each setter writes a fixed key, shown by the assertions; putOptionalInt takes its key
        // directly.
        PrivacyPrefs privacy = new PrivacyPrefs(store);
        privacy.setGdprApplies(true);
        privacy.putOptionalInt("tappx_privacy_ccpa", 1);
        privacy.setGppSid("2");
        privacy.setGpp("DBAA");
        privacy.setUsPrivacyString("1YNN");
        privacy.setGdprConsent("CO-consent");
        assertTrue(store.getBoolean("tappx_privacy_gdpr_applies", false));
        assertEquals(1, store.getInt("tappx_privacy_ccpa", 0));
        assertEquals("2", store.getString("tappx_privacy_gpp_sid", null));
        assertEquals("DBAA", store.getString("tappx_privacy_gpp", null));
        assertEquals("1YNN", store.getString("tappx_usprivacy_string", null));
        assertEquals("CO-consent", store.getString("tappx_privacy_gdpr_consent", null));
        // A null value removes the key instead of storing a default, so contains() turns false.
        privacy.setGdprApplies(null);
        privacy.putOptionalInt("tappx_privacy_ccpa", null);
        assertFalse(store.contains("tappx_privacy_gdpr_applies"));
        assertFalse(store.contains("tappx_privacy_ccpa"));
    }

    @Test
    public void sessionTrackerOpensAndSavesSessions() {
        SessionStore store = new SessionStore(prefs("session"));
        // A preset count of 9 shows that opening a session resets it.
        store.requestCount = 9;
        SessionTracker tracker = new SessionTracker(store);
        // Registered on the application, the tracker hears the lifecycle callbacks of every
        // activity.
        app.registerActivityLifecycleCallbacks(tracker);

        // setup() runs create, start and resume. Opening the session sets started, zeroes
        // requestCount and stamps a positive startTime.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(store.started);
        assertEquals(0, store.requestCount);
        assertTrue(store.startTime > 0);
        long started = store.startTime;

        // A configuration change stops and restarts the activity but keeps the session.
        controller.recreate();
        assertTrue(store.started);
        assertEquals(started, store.startTime);

        store.requestCount = 3;
        store.impressionCount = 2;
        // Moving startTime back 65,000 ms makes the saved length 65, so the length is stored in
        // whole seconds.
        store.startTime -= 65_000;
        // Stopping saves the request count, the impression count and the length under the
        // session_last_ keys. It also clears started and zeroes requestCount.
        controller.pause().stop();
        assertFalse(store.started);
        assertEquals(3, store.preferences.getInt("session_last_req", -1));
        assertEquals(2, store.preferences.getInt("session_last_impr", -1));
        assertEquals(65, store.preferences.getLong("session_last_len", -1));
        assertEquals(0, store.requestCount);
        app.unregisterActivityLifecycleCallbacks(tracker);
    }
}
