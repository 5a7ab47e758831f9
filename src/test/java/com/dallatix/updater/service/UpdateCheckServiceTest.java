package com.dallatix.updater.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dallatix.updater.StubServer;
import com.dallatix.updater.misc.State;
import com.dallatix.updater.misc.UpdateInfo;

import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckServiceTest {

    private static final long NOW = Build.TIME / 1000;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowSystemProperties.override("ro.product.device", "dev");
        ShadowSystemProperties.override("ro.build.display.id", "100");
    }

    /** Runs a check and returns the last broadcast, if any. */
    private Intent check() {
        Robolectric.buildIntentService(UpdateCheckService.class, new Intent(UpdateCheckService.ACTION_CHECK))
                .create().handleIntent();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    }

    @Test
    public void checkKeepsMatchingUpdatesAndNotifies() throws Exception {
        StubServer.serve("dev/release", "incremental-100-201.zip", NOW + 100, "incremental-0-202.zip", NOW + 200,
                "incremental-0-203.zip", NOW - 100, "incremental-99-204.zip", NOW + 300);
        Intent finished = check();
        assertEquals(UpdateCheckService.ACTION_CHECK_FINISHED, finished.getAction());
        assertEquals(2, finished.getIntExtra(UpdateCheckService.EXTRA_UPDATE_COUNT, -1));
        assertEquals(2, finished.getIntExtra(UpdateCheckService.EXTRA_REAL_UPDATE_COUNT, -1));
        assertEquals(2, finished.getIntExtra(UpdateCheckService.EXTRA_NEW_UPDATE_COUNT, -1));
        List<UpdateInfo> saved = State.loadState(app);
        assertEquals("201", saved.get(0).getName());
        assertEquals("202", saved.get(1).getName());
        assertEquals("Changes of incremental-0-202.zip", new String(Files.readAllBytes(saved.get(1).getChangeLogFile(app).toPath())));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("pref_last_update_check", 0) > 0);

        Notification n = notification();
        assertEquals("New updates found", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2 new updates", n.extras.getString(Notification.EXTRA_TEXT));
        assertArrayEquals(new CharSequence[] {"202", "201"}, n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        assertNull(n.actions);

        assertEquals(0, check().getIntExtra(UpdateCheckService.EXTRA_NEW_UPDATE_COUNT, -1));
    }

    @Test
    public void notificationSummarisesBeyondFourAndOffersDownloadForOne() throws Exception {
        StubServer.serve("dev/release", "incremental-0-1.zip", NOW + 1, "incremental-0-2.zip", NOW + 2,
                "incremental-0-3.zip", NOW + 3, "incremental-0-4.zip", NOW + 4, "incremental-0-5.zip", NOW + 5);
        check();
        assertArrayEquals(new CharSequence[] {"5", "4", "3", "2"}, notification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        assertEquals("1 more", notification().extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        assertNull(notification().actions);

        StubServer.serve("dev/release", "incremental-100-7.zip", NOW + 7);
        check();
        assertEquals("Download", notification().actions[0].title);
        notification().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(ReflectionHelpers.<Long>getStaticField(ShadowDownloadManager.class, "queueCounter"));
        assertEquals("http://localhost:8089/dev/release/incremental-100-7.zip", shadowOf(request).getUri().toString());
        assertEquals("/data/data/com.handheldgroup.ota.albatross/incremental-100-7.zip", shadowOf(request).getDestination().getPath());
    }

    @Test
    public void noRequestWithoutNetworkOrOnCancel() throws Exception {
        StubServer.serve("dev/release", "incremental-100-8.zip", NOW + 8);
        UpdateCheckService service = Robolectric.buildIntentService(UpdateCheckService.class).create().get();
        service.onStartCommand(new Intent(UpdateCheckService.ACTION_CANCEL_CHECK), 0, 1);
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(check());
        assertTrue(State.loadState(app).isEmpty());
    }
}
