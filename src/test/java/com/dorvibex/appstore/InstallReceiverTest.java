/*
 * Checks how InstallReceiver handles the installer's status broadcasts under Robolectric. A
 * pending-user-action report carrying the app's "pkg" extra posts a notification keyed by the
 * package name's hash and opens the confirmation screen. The same report without that extra is
 * ignored. A later failure report becomes a worded status and clears the notification.
 */
package com.dorvibex.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {
    private Application ctx;
    private NotificationManager nm;

    @Before
    public void setUp() {
        // Tasks.status is static and outlives each test, so it is emptied first.
        Tasks.status.clear();
        ctx = RuntimeEnvironment.getApplication();
        nm = ctx.getSystemService(NotificationManager.class);
    }

    // As the installer reports a session's status, to the receiver the manifest registers.
    private void report(Intent extras, int status) {
        // Setting the component makes this an explicit broadcast to the receiver. Idling the main
        // looper runs onReceive before the assertions look.
        ctx.sendBroadcast(extras.setComponent(new ComponentName(ctx, InstallReceiver.class))
                .putExtra(PackageInstaller.EXTRA_STATUS, status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void consentNeededPostsANotificationAndStartsTheConfirmScreen() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        report(new Intent().putExtra(Intent.EXTRA_INTENT, confirm),
                PackageInstaller.STATUS_PENDING_USER_ACTION);
        // Without our "pkg" marker it is not ours.
        assertEquals(0, shadowOf(nm).size());
        assertNull(shadowOf(ctx).getNextStartedActivity());

        report(new Intent().putExtra("pkg", "com.example.notes").putExtra(Intent.EXTRA_INTENT, confirm),
                PackageInstaller.STATUS_PENDING_USER_ACTION);
        // The notification id is the package name's hashCode, which lets the receiver replace or
        // cancel it per package.
        Notification n = shadowOf(nm).getNotification("com.example.notes".hashCode());
        assertEquals("Finish installing", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(confirm.getAction(), shadowOf(ctx).getNextStartedActivity().getAction());
        // Asking for consent leaves no status text behind.
        assertTrue(Tasks.status.isEmpty());
    }

    @Test
    public void aFailureIsReportedInWordsAndClearsTheNotification() {
        report(new Intent().putExtra("pkg", "com.example.notes").putExtra(Intent.EXTRA_INTENT, new Intent("x")),
                PackageInstaller.STATUS_PENDING_USER_ACTION);
        // The earlier consent notification must be gone after the failure, and the status must
        // give the reason in words.
        report(new Intent().putExtra("pkg", "com.example.notes"), PackageInstaller.STATUS_FAILURE_STORAGE);
        assertEquals("Failed: Not enough storage", Tasks.status.get("com.example.notes"));
        assertEquals(0, shadowOf(nm).size());
    }
}
