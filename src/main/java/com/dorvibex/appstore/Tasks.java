/*
 * Runs app installs through a single background thread, one package at a time. enqueue marks the
 * package as waiting. The worker then downloads the APK into the cache while hashing it and checks
 * the SHA-256. Next it writes the file into a PackageInstaller session and blocks on a latch until
 * finished() reports the result or five minutes pass. The status and latch maps are shared between
 * the UI, the worker and the result callback, and every change posts the listener to the main
 * thread.
 */
package com.dorvibex.appstore;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

// Downloads and installs apps one at a time, and tracks per-package progress.
//
// Progress lives in static memory, so it is lost when the process is killed.
class Tasks {

    // What the UI renders. Absent = idle; "Failed..." = may be enqueued again.
    static final Map<String, String> status = new ConcurrentHashMap<>();

    // Fired on the main thread whenever anything above changes.
    static volatile Runnable listener;

    /**
     * Holds one latch per package while its install session is pending; finished() counts it down,
     * and the worker removes it in its finally block.
     */
    private static final Map<String, CountDownLatch> waits = new ConcurrentHashMap<>();
    /**
     * A single thread means downloads and installs run strictly one after another, and an install
     * waiting for its result holds the thread until the result or the timeout.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Reads the volatile field once, so a listener cleared concurrently cannot turn null between
     * the check and the post; the listener always runs on the main looper, never on the caller's
     * thread.
     */
    static void changed() {
        Runnable l = listener;
        if (l != null) main.post(l);
    }

    /**
     * True for the Waiting, Downloading and Installing states; false when absent or after a
     * failure, which is what lets enqueue start the package again.
     */
    static boolean busy(String pkg) {
        String s = status.get(pkg);
        return s != null && !s.startsWith("Failed");
    }

    // Safe to call repeatedly: ignored while in flight, retried once failed.
    static void enqueue(Context ctx, AppInfo app) {
        if (busy(app.pkg)) return;
        // The application context is captured because the queued task can outlive whatever context
        // was passed in.
        Context appCtx = ctx.getApplicationContext();
        status.put(app.pkg, "Waiting…");
        changed();
        worker.execute(() -> {
            try {
                File apk = download(appCtx, app);
                status.put(app.pkg, "Installing…");
                changed();
                CountDownLatch latch = new CountDownLatch(1);
                // The latch is registered before commit, so a result that arrives quickly still
                // finds it to count down.
                waits.put(app.pkg, latch);
                commit(appCtx, app.pkg, apk);
                // Wait for finished() to report the install result; if none
                // arrives in time, clear the status so the app is not stuck busy.
                if (!latch.await(5, TimeUnit.MINUTES)) {
                    status.remove(app.pkg);
                    changed();
                }
            } catch (Exception e) {
                // Show the failure so the user can retry.
                String why = e.getMessage();
                status.put(app.pkg, "Failed: " + (why != null ? why : e.getClass().getSimpleName()));
                changed();
            } finally {
                // Removing the latch here covers success, timeout and exceptions alike, so a late
                // finished() finds no latch and only updates the status.
                waits.remove(app.pkg);
            }
        });
    }

    private static File download(Context ctx, AppInfo app) throws Exception {
        File dir = new File(ctx.getCacheDir(), "apks");
        // The return value is ignored; if the directory cannot be made, opening the output stream
        // throws and the task ends in a Failed status.
        dir.mkdirs();
        // One fixed name per app, so a partial download is overwritten rather
        // than accumulating, and a corrupt one is replaced by the retry.
        File out = new File(dir, app.pkg + ".apk");

        HttpURLConnection conn = Api.openPath(ctx, app.apkUrl);
        // Falls back to the catalogue size when the server sends no length; if both are zero or
        // less, progress stays at 0%.
        long total = conn.getContentLengthLong() > 0 ? conn.getContentLengthLong() : app.size;
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        try (InputStream in = conn.getInputStream();
             OutputStream fos = new FileOutputStream(out)) {
            byte[] buf = new byte[65536];
            int n;
            long done = 0;
            int lastPct = -1;
            while ((n = in.read(buf)) > 0) {
                fos.write(buf, 0, n);
                sha.update(buf, 0, n);
                done += n;
                // For example, 5,242,880 of 10,485,760 bytes gives 50; the status is rewritten
                // only when the whole percent changes, which limits UI posts to about a hundred
                // per download.
                int pct = total > 0 ? (int) (done * 100 / total) : 0;
                if (pct != lastPct) {
                    status.put(app.pkg, "Downloading " + pct + "%");
                    changed();
                    lastPct = pct;
                }
            }
        }
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits, 64 characters for SHA-256; the
        // case-insensitive compare also accepts an uppercase catalogue value.
        for (byte x : sha.digest()) hex.append(String.format("%02x", x));
        if (!hex.toString().equalsIgnoreCase(app.sha256)) {
            // The mismatched file is deleted before throwing, so enqueue's catch shows the message
            // and a retry downloads from scratch.
            out.delete();
            throw new Exception("Download was corrupted, try again");
        }
        return out;
    }

    // Writes the APK into an install session and commits it; the result is
    // broadcast to InstallReceiver.
    private static void commit(Context ctx, String pkg, File apk) throws Exception {
        PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams p =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        p.setAppPackageName(pkg);
        // On API 31+, ask to install without user confirmation where allowed.
        if (Build.VERSION.SDK_INT >= 31)
            p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);

        // The session id also serves as the PendingIntent request code below, so each install gets
        // its own broadcast rather than updating another session's.
        int sessionId = installer.createSession(p);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("app.apk", 0, apk.length())) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                session.fsync(out);
            } catch (Exception e) {
                // A failed write would otherwise leave the session and its staged data behind.
                session.abandon();
                throw e;
            }
            Intent onResult = new Intent(ctx, InstallReceiver.class)
                    .setAction("com.dorvibex.appstore.INSTALL_RESULT")
                    .putExtra("pkg", pkg);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // The installer adds result extras, so the intent must be mutable.
            if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
            PendingIntent result = PendingIntent.getBroadcast(
                    ctx, sessionId, onResult, flags);
            // commit returns once the session is submitted; the outcome arrives later through the
            // intent sender, which is why enqueue waits on the latch.
            session.commit(result.getIntentSender());
        }
    }

    /**
     * Applies an install outcome for a package. Success clears the status and deletes the cached
     * APK, while failure leaves a Failed status that busy treats as retryable. Counting down
     * afterwards wakes the worker so the next queued app can start.
     */
    static void finished(Context ctx, String pkg, boolean success, String message) {
        if (success) {
            status.remove(pkg);
            new File(new File(ctx.getCacheDir(), "apks"), pkg + ".apk").delete();
        } else {
            status.put(pkg, "Failed: " + message);
        }
        CountDownLatch w = waits.get(pkg);
        if (w != null) w.countDown();
        changed();
    }
}
