/*
 * Schedules a persisted job every six hours that fetches and caches the catalogue, collects the
 * apps for which Api.hasUpdate reports an update, and posts one notification listing their names.
 * A signature of package and version pairs kept in preferences stops repeat notifications for an
 * unchanged set. That signature is cleared once nothing is pending.
 */
package com.dorvibex.appstore;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.TreeSet;

// Periodic background update check via JobScheduler.
public class UpdateJob extends JobService {

    /**
     * Also used as the notification id, so cancel and post act on the same notification.
     */
    private static final int JOB_ID = 1;

    static void schedule(Context ctx) {
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        if (js.getPendingJob(JOB_ID) != null) return;   // already scheduled
        js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(ctx, UpdateJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(6 * 60 * 60 * 1000L)
                .setPersisted(true)          // survive reboot; needs RECEIVE_BOOT_COMPLETED
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            try {
                check(UpdateJob.this);
            } catch (Exception ignored) {}
            // Done either way; the periodic schedule runs it again.
            jobFinished(params, false);
        }).start();
        // The check runs on its own thread; returning true tells the system the job is still
        // running until jobFinished is called.
        return true;
    }

    static void check(Context ctx) throws Exception {
        String json = Api.fetchCatalogue(ctx);
        // Keep the fetched catalogue cached
        Api.prefs(ctx).edit().putString("cache", json).apply();

        PackageManager pm = ctx.getPackageManager();
        // A TreeSet sorts the names alphabetically and drops repeated names from the notification
        // text.
        TreeSet<String> names = new TreeSet<>();
        // Signature of pending updates including their versions, so a newer
        // version of an already-pending app counts as a change.
        StringBuilder sig = new StringBuilder();
        for (AppInfo a : Api.parse(json))
            if (Api.hasUpdate(pm, a)) {
                names.add(a.name);
                sig.append(a.pkg).append(':').append(a.versionCode).append(';');
            }

        if (names.isEmpty()) {
            // Nothing pending: clear the notification and the remembered signature
            Notif.cancel(ctx, JOB_ID);
            Api.prefs(ctx).edit().remove("notified").apply();
            return;
        }
        // Notify only when the pending set differs from what was last notified.
        String key = sig.toString();
        // The signature is built in catalogue order, so the same apps listed in a different order
        // count as a change and notify again.
        if (key.equals(Api.prefs(ctx).getString("notified", ""))) return;
        Api.prefs(ctx).edit().putString("notified", key).apply();

        String title = names.size() == 1 ? "1 app update available"
                : names.size() + " app updates available";
        // Tapping the notification opens the main screen through an immutable intent.
        PendingIntent open = PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        Notif.post(ctx, JOB_ID, "updates", title, String.join(", ", names), open);
    }

    /**
     * Returning false means an interrupted run is not retried; the next periodic run covers it.
     */
    @Override
    public boolean onStopJob(JobParameters params) { return false; }
}
