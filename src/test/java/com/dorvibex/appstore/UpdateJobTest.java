/*
 * Runs UpdateJob the way the system would, against its own StoreStub, and follows the update
 * notification as the installed versions change. One outdated app posts a notification naming it
 * and caches the catalogue. A rerun with the same set posts nothing. A larger set posts again,
 * naming both apps. Once nothing is outdated, the notification is cancelled and the stored
 * "notified" value removed.
 */
package com.dorvibex.appstore;

import static com.dorvibex.appstore.StoreStub.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.PersistableBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {
    private final Application ctx = RuntimeEnvironment.getApplication();

    // As the system starts the scheduled job.
    private void runJob() throws Exception {
        // onStartJob returning true means the work goes on on another thread; await idles the main
        // looper until jobFinished has been called.
        UpdateJob job = Robolectric.buildService(UpdateJob.class).create().get();
        // Job id 1, with empty bundles and null or false for every other argument.
        assertTrue(job.onStartJob(new JobParameters(null, null, 1, new PersistableBundle(), new Bundle(),
                null, 0, false, false, false, null, null, null)));
        await(() -> shadowOf(job).getIsJobFinished());
    }

    private void installed(String pkg, long versionCode) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.setLongVersionCode(versionCode);
        shadowOf(ctx.getPackageManager()).installPackage(p);
    }

    @Test
    public void notifiesOnceForEachSetOfUpdatesAndCancelsWhenNoneIsLeft() throws Exception {
        try (StoreStub store = new StoreStub()) {
            Api.prefs(ctx).edit().putString("server1", store.url).apply();
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // Version code 20 is older than the served Notes, so there is exactly one update.
            installed("com.example.notes", 20);
            runJob();
            assertEquals(1, shadowOf(nm).size());
            Notification n = shadowOf(nm).getAllNotifications().get(0);
            assertEquals("1 app update available", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Notes", n.extras.getString(Notification.EXTRA_TEXT));
            assertTrue(Api.prefs(ctx).getString("cache", "").contains("com.example.notes"));

            // Clears the notifications, so any repost for the same set would show up as a new one.
            nm.cancelAll();
            runJob();   // the same set: not posted again
            assertEquals(0, shadowOf(nm).size());

            // An older Weather as well makes a new, larger set of updates: two apps.
            installed("com.example.weather", 139);
            runJob();
            n = shadowOf(nm).getAllNotifications().get(0);
            assertEquals("2 app updates available", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Notes, Weather", n.extras.getString(Notification.EXTRA_TEXT));

            // Versions high enough that the job finds no update left, so it must cancel its
            // notification.
            installed("com.example.notes", 21);
            installed("com.example.weather", 140);
            runJob();
            assertEquals(0, shadowOf(nm).size());
            assertNull(Api.prefs(ctx).getString("notified", null));
        }
    }
}
