/*
 * Runs each public SDK call once, the way a host app would, against a report server whose proxy
 * port and accepted key come from system properties on the command line. It prints whether the key
 * was accepted and each call's answer, so the whole flow can be followed by eye. It ends by
 * waiting for one polled record and then closing the SDK.
 */
package com.ralvalix.sysst.sdklib;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import reportserver.ReportServer;

/**
 * The host app's part, run under Robolectric against the report server stand-in (see README):
 * mvn -q test -Dtest=SdkExample -Dsst.app_key=KEY -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=8080
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        // Has to come before initWithAppKey, which sends the first HTTPS request.
        ReportServer.trust();
        Application app = RuntimeEnvironment.getApplication();
        // With no sst.app_key given, the key is empty, and ReportingTest shows that an empty key
        // sends no request.
        String key = System.getProperty("sst.app_key", "");
        InitSstSdk.initWithAppKey(key, app);
        System.out.println("key accepted: " + app.getSharedPreferences("sst_sy_sdk", Context.MODE_PRIVATE).getBoolean("sst_flag", false));
        System.out.println("reportParms: " + InitSstSdk.reportParms(app, key, 0, "", "home", "", 0, ""));
        InitSstSdk.updatePageInfo(app, key, "detail", "", "home", "detail");
        InitSstSdk.updatePageShowInfo(app, key, "detail", "", 3000, "home", "detail");
        InitSstSdk.updatePageInfoByIsInVisible(app, key, "detail", "", 3000, "home", "detail");
        System.out.println("updateLoginType: " + ReportingEvents.updateLoginType(app, 1, key));
        System.out.println("updateCallFrom: " + ReportingEvents.updateCallFrom(app, "push", key));
        System.out.println("updateOpenIdForQQ: " + ReportingEvents.updateOpenIdForQQ(app, "qq-id", key));
        System.out.println("updateOpenIdForWx: " + ReportingEvents.updateOpenIdForWx(app, "wx-id", key));
        System.out.println("updateOpenIdForAli: " + ReportingEvents.updateOpenIdForAli(app, "ali-id", key));
        System.out.println("updatePhoneNumber: " + ReportingEvents.updatePhoneNumber(app, "13800000000", key));
        System.out.println("updateBussinessParams: " + ReportingEvents.updateBussinessParams(app, "order=1", key));
        Thread.sleep(7000); // the first polled record goes 6 s after init
        // Closing stops the poll timer once the wait is over.
        InitSstSdk.closeSstSdk();
    }
}
