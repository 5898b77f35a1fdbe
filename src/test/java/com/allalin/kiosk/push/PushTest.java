/*
 * Covers push registration at store start and the receiving side. setUp sets a project id; opening
 * the store then registers a token and keeps it under PushManager.PROPERTY_REG_ID in the
 * PushManager shared preferences. The store sends the token, device id and install date to the
 * server, which writes devices/<device>.json under the data folder. kept polls for that file
 * because the send runs in the background. The last test sends RECEIVE broadcasts straight to the
 * application without opening the store.
 */
package com.allalin.kiosk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.ReaderTestSupport;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.KioskTestSupport;
import com.allalin.kiosk.IAP.util.KioskUtil;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Push from the store's start: registration, the token sent to the server, and pushes shown as notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void setUp() throws Exception {
        KioskTestSupport.startStore();
        ReaderApplication.properties.put("projectId", "1234567890");
    }

    @After
    public void tearDown() {
        KioskTestSupport.stop();
    }

    /**
     * Returns an empty string when no token was stored, which withoutAnAppKeyNothingRegisters
     * relies on.
     */
    static String storedToken() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PushManager", Context.MODE_PRIVATE)
                .getString(PushManager.PROPERTY_REG_ID, "");
    }

    /** The device file the server keeps, once the background send has reached it. */
    static JSONObject kept(File file) throws Exception {
        // Polls for up to 15 seconds for the file and then parses it; if the file never appears,
        // the read throws and fails the test.
        for (long end = System.currentTimeMillis() + 15000; !file.exists() && System.currentTimeMillis() < end; ) {
            ReaderTestSupport.idle();
        }
        return new JSONObject(FileUtils.readFileToString(file, "UTF-8"));
    }

    @Test
    public void theFirstStartRegistersAndSendsTheTokenWithTheDeviceToTheServerAndTheNextSendsTheStoredOne() throws Exception {
        KioskActivity store = KioskTestSupport.openStore();
        // The token exposed through PlistProperties must match the one kept in shared preferences.
        String token = PlistProperties.getPushToken();
        assertFalse(token.isEmpty());
        assertEquals(token, storedToken());
        String device = KioskUtil.getDeviceUUID(store);
        File file = new File(KioskTestSupport.data, "devices/" + device + ".json");
        JSONObject kept = kept(file);
        assertEquals(token, kept.getString("token"));
        assertEquals(device, kept.getString("device"));
        assertEquals(KioskUtil.getInstallDate(store), kept.getString("installDate"));

        // Deleting the file and reopening the store shows that the next start sends again, reusing
        // the stored token rather than a new one.
        assertTrue(file.delete());
        KioskTestSupport.openStore();
        assertEquals(token, kept(file).getString("token"));
    }

    @Test
    public void withoutAnAppKeyNothingRegisters() {
        // With an empty appKey nothing registers, so both token sources stay empty.
        ReaderApplication.properties.put("appKey", "");
        KioskTestSupport.openStore();
        assertEquals("", PlistProperties.getPushToken());
        assertEquals("", storedToken());
    }

    @Test
    public void aPushWithAnAlertShowsANotificationThatOpensTheStoreAndOneWithoutShowsNone() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A broadcast with only a message extra and no alert must post no notification.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "no alert"));
        ReaderTestSupport.idle();
        assertEquals(0, shadowOf(notifications).size());

        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "A new issue is out"));
        ReaderTestSupport.idle();
        // Index 0 is the only notification posted; its title is the alert text, and its content
        // intent opens KioskActivity.
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("A new issue is out", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(KioskActivity.class.getName(), opens.getComponent().getClassName());
    }
}
