/*
 * Runs the SDK under Robolectric against a local ReportServer, reached through the JVM's HTTPS
 * proxy settings, and checks the records that arrive there. The server is static and is built in
 * the first setUp, so every test in the class shares it and its proxy port. Each setUp clears the
 * kept records and each tearDown closes the SDK, so a poll timer from one test cannot add records
 * to the next. In tests that init with KEY, record 0 is the cold-start record, so the records for
 * later calls start at index 1.
 */
package com.ralvalix.sysst.sdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.blankj.utilcode.util.Utils;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class ReportingTest {

    /**
     * The only key the server accepts: its check answers errcode 0 for this key and 1 for any
     * other.
     */
    private static final String KEY = "known-key";
    /**
     * Static because JUnit makes a new instance for each test method, while the server has to
     * outlive them.
     */
    private static ReportServer server;
    private Application app;

    @AfterClass
    public static void stopServer() throws Exception {
        // Reset to null so that a later setUp in the same JVM builds a new server instead of
        // reusing a closed one.
        server.stop();
        server = null;
    }

    @Before
    public void setUp() throws Exception {
        if (server == null) { // here, once Robolectric has set the JVM's security providers
            // Port 0 lets the OS pick a free proxy port, which port() then reads back for
            // https.proxyPort.
            server = new ReportServer(0, Collections.singletonList(KEY));
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(server.port()));
            // Has to run before the SDK's first HTTPS request, or the server's certificate is not
            // trusted.
            ReportServer.trust();
        }
        app = RuntimeEnvironment.getApplication();
        Utils.init(app); // the host app's part
        // The requests counter is not cleared here, so a test has to compare it before and after
        // its own call.
        server.records.clear();
    }

    @After
    public void tearDown() {
        // Closing after every test stops polling, even in tests that fail before their own close.
        InitSstSdk.closeSstSdk();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("sst_sy_sdk", Context.MODE_PRIVATE);
    }

    private JSONObject record(int i) {
        return server.records.get(i);
    }

    @Test
    public void knownKeyReportsColdStartAndCloseEndsPolling() throws Exception {
        InitSstSdk.initWithAppKey(KEY, app);
        assertTrue(prefs().getBoolean("sst_flag", false));
        assertEquals(1, server.records.size());
        assertEquals("1", record(0).getString("cold_start"));
        InitSstSdk.closeSstSdk();
        // Waits longer than the 6 s that SdkExample gives for the first polled record, so a count
        // still at 1 shows that close stopped the timer.
        Thread.sleep(7000);
        assertEquals(1, server.records.size());
    }

    @Test
    public void pollingSendsOneRecordAfterInitEvenWhenInitAgain() throws Exception {
        InitSstSdk.initWithAppKey(KEY, app);
        InitSstSdk.initWithAppKey(KEY, app); // e.g. a re-created activity: one timer polls, not two
        long end = System.currentTimeMillis() + 10000;
        // Polls every 100 ms for up to 10 s until three records arrive.
        while (server.records.size() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // The extra second gives a second timer time to send its record, which would push the
        // count past 3 and fail the exact check.
        Thread.sleep(1000);
        assertEquals(3, server.records.size());
        assertEquals("0", record(2).getString("cold_start"));
    }

    @Test
    public void unknownKeyIsRefusedAndNothingIsReported() {
        InitSstSdk.initWithAppKey("unknown-key", app);
        assertFalse(prefs().getBoolean("sst_flag", true));
        // Even with the known KEY, reportParms answers an empty string after a refused init, and
        // no record reaches the server.
        assertEquals("", InitSstSdk.reportParms(app, KEY, 0, "", "", "", 0, ""));
        assertTrue(server.records.isEmpty());
    }

    @Test
    public void emptyKeySendsNoRequest() {
        // An unchanged count shows that no request of either kind was sent for the empty key.
        int before = server.requests.get();
        InitSstSdk.initWithAppKey("", app);
        assertEquals(before, server.requests.get());
        assertFalse(prefs().contains("sst_flag"));
    }

    @Test
    public void reportParmsAndReportSigleSendTheDeviceRecord() throws Exception {
        InitSstSdk.initWithAppKey(KEY, app);
        String[] answers = {
                InitSstSdk.reportParms(app, KEY, 0, "up", "cur", "ev", 5, "page"),
                InitSstSdk.reportSigle(app, KEY, 0, "up", "cur", "ev", 5, "page")};
        // answers[0] from reportParms matches record 1, and answers[1] from reportSigle matches
        // record 2. The int duration 5 arrives as the string "5".
        for (int i = 0; i < 2; i++) {
            assertEquals(0, new JSONObject(answers[i]).getInt("errcode"));
            JSONObject sent = record(i + 1);
            assertEquals(KEY, sent.getString("app_key"));
            assertEquals(android.os.Build.MODEL, sent.getString("phone_model"));
            assertEquals("cur", sent.getString("current_page_url"));
            assertEquals("5", sent.getString("mDuration"));
        }
    }

    @Test
    public void pageEventsCarryTheirEventIdAndDuration() throws Exception {
        InitSstSdk.initWithAppKey(KEY, app);
        InitSstSdk.updatePageInfo(app, KEY, "name", "parms", "up", "cur");
        InitSstSdk.updatePageInfoByIsInVisible(app, KEY, "name", "parms", 12, "up", "cur");
        InitSstSdk.updatePageShowInfo(app, KEY, "name", "parms", 34, "up", "cur");
        // updatePageInfo takes no duration, so its record carries "0", while the other two carry
        // the 12 and 34 they were passed.
        String[][] expected = {{"page_in", "0"}, {"page_out", "12"}, {"page_show_time", "34"}};
        for (int i = 0; i < 3; i++) {
            JSONObject sent = record(i + 1);
            assertEquals(expected[i][0], sent.getString("eventId"));
            assertEquals(expected[i][1], sent.getString("mDuration"));
            assertEquals("up", sent.getString("upper_level_page_url"));
            assertEquals("cur", sent.getString("current_page_url"));
        }
    }

    @Test
    public void eachAttributeCallSendsItsOwnField() throws Exception {
        InitSstSdk.initWithAppKey(KEY, app);
        String[] answers = {
                ReportingEvents.updateLoginType(app, 2, KEY),
                ReportingEvents.updateCallFrom(app, "from", KEY),
                ReportingEvents.updateOpenIdForQQ(app, "qq", KEY),
                ReportingEvents.updateOpenIdForWx(app, "wx", KEY),
                ReportingEvents.updateOpenIdForAli(app, "ali", KEY),
                ReportingEvents.updatePhoneNumber(app, "123", KEY),
                ReportingEvents.updateBussinessParams(app, "biz", KEY)};
        String[][] expected = {{"login_type", "2"}, {"call_from", "from"}, {"qq_open_id", "qq"},
                {"wx_open_id", "wx"}, {"alipay_open_id", "ali"}, {"phone_number", "123"}, {"business_params", "biz"}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(0, new JSONObject(answers[i]).getInt("errcode"));
            JSONObject sent = record(i + 1);
            // Each attribute call's record holds exactly one field, the one it sets. For example,
            // the int login type 2 arrives as the string "2".
            assertEquals(1, sent.length());
            assertEquals(expected[i][1], sent.getString(expected[i][0]));
        }
    }

    @Test
    public void networkTypeFollowsTheActiveNetwork() {
        // The network type is read from the shadowed active network: Wi-Fi is expected to give
        // "6", and mobile with LTE "3".
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("6", InitSstSdk.getNetworkType());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        assertEquals("3", InitSstSdk.getNetworkType());
    }
}
