/*
 * Drives MainActivity under Robolectric against one StoreStub server process shared by the whole
 * class. Before each test, setUp resets the server's folder and the static Tasks.status; open then
 * points server1 at a URL and builds the activity. Fetches and downloads run on background
 * threads, so every check waits through await, which runs the main looper until the posted render
 * has landed. The cases are listing with button states, a cached list under a connection error,
 * device approval, a server changed in settings, a full install, and a corrupted download that is
 * retried.
 */
package com.dorvibex.appstore;

import static com.dorvibex.appstore.StoreStub.await;
import static com.dorvibex.appstore.StoreStub.texts;
import static com.dorvibex.appstore.StoreStub.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Static, so one server process serves every test; it is started in startStore and destroyed
     * in stopStore.
     */
    private static StoreStub store;
    private Context ctx;

    @BeforeClass
    public static void startStore() throws Exception { store = new StoreStub(); }

    @AfterClass
    public static void stopStore() { store.close(); }

    @Before
    public void setUp() throws Exception {
        store.reset();
        Tasks.status.clear();
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * server1 must be saved before setup, because onCreate starts a fetch right away.
     */
    private MainActivity open(String server) throws Exception {
        Api.prefs(ctx).edit().putString("server1", server).apply();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void listsTheServersAppsAndSchedulesTheUpdateCheck() throws Exception {
        // Notes at version code 20 is installed, so the served Notes shows as an update.
        PackageInfo old = new PackageInfo();
        old.packageName = "com.example.notes";
        old.setLongVersionCode(20);
        shadowOf(ctx.getPackageManager()).installPackage(old);
        // A status for Weather marks it busy, so its Install button must be disabled.
        Tasks.status.put("com.example.weather", "Downloading 5%");
        MainActivity a = open(store.url);
        await(() -> texts(a).contains("Weather"));
        // An older Notes is installed; Weather is on its way.
        assertTrue(texts(a).contains("What's new: Checklists can be reordered."));
        assertTrue(texts(a).contains("Downloading 5%"));
        List<Button> buttons = views(a.getWindow(), Button.class);
        // Buttons come in catalogue order, Notes first.
        assertEquals("Update", buttons.get(0).getText().toString());
        assertTrue(buttons.get(0).isEnabled());
        assertEquals("Install", buttons.get(1).getText().toString());
        assertFalse(buttons.get(1).isEnabled());
        assertTrue(Api.prefs(ctx).getString("cache", "").contains("com.example.weather"));
        assertNotNull(ctx.getSystemService(JobScheduler.class).getPendingJob(1));
    }

    @Test
    public void cachedListShowsWithTheErrorWhenNoServerAnswers() throws Exception {
        // A cache with one minimal entry. The port from freePort has nothing listening on it, so
        // the fetch must fail.
        Api.prefs(ctx).edit().putString("cache", "[{\"name\":\"Cached app\",\"package\":\"com.example.cached\"}]").apply();
        MainActivity a = open("http://127.0.0.1:" + StoreStub.freePort());
        // No await here: the cached list is rendered inside onCreate itself.
        assertTrue(texts(a).contains("Cached app"));
        // The error notice is the first text, above the cached card, which stays.
        await(() -> texts(a).get(0).startsWith("Can't reach"));
        assertTrue(texts(a).contains("Cached app"));
    }

    @Test
    public void notApprovedUntilTheCodeIsApproved() throws Exception {
        // An empty approved file matches no code, so every device is refused.
        Path approved = store.dir.resolve("approved");
        Files.write(approved, new byte[0]);
        MainActivity a = open(store.url);
        String code = Api.deviceCode(ctx);
        await(() -> texts(a).stream().anyMatch(t -> t.contains("not approved") && t.contains(code)));
        assertTrue(texts(a).stream().anyMatch(t -> t.contains(Api.deviceName(ctx)) && t.contains(code)));
        assertFalse(texts(a).contains("Notes"));

        // Once its code is a line of the file, the same device is served after a Refresh (menu
        // item 1).
        Files.writeString(approved, code + "\n");
        shadowOf(a).clickMenuItem(1);
        await(() -> texts(a).contains("Notes"));
        assertFalse(texts(a).stream().anyMatch(t -> t.contains("not approved")));
    }

    @Test
    public void theServerSavedInSettingsServesTheNextFetch() throws Exception {
        try (StoreStub other = new StoreStub()) {
            MainActivity a = open(store.url);
            await(() -> texts(a).contains("Notes"));
            // The server that answered last now refuses: only the saved one can answer.
            Files.write(store.dir.resolve("approved"), new byte[0]);
            shadowOf(a).clickMenuItem(2);
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText server1 = views(d.getWindow(), EditText.class).get(0);
            server1.setText(other.url);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Waits until the last working server is recorded as the new one. That shows Save
            // cleared the old value and the next fetch reached server1.
            await(() -> other.url.equals(Api.prefs(ctx).getString("base", null)));
            await(() -> texts(a).contains("Notes") && !texts(a).get(0).contains("not approved"));
            assertEquals(other.url, Api.prefs(ctx).getString("server1", null));
        }
    }

    @Test
    public void installDownloadsCommitsAndClearsOnSuccess() throws Exception {
        MainActivity a = open(store.url);
        await(() -> texts(a).contains("Notes"));
        // Registered before the tap, so the commit cannot be missed.
        AtomicInteger session = committed();
        views(a.getWindow(), Button.class).get(0).performClick();
        await(() -> session.get() != 0);

        // The system reports success to the intent the session was committed with.
        Intent result = new Intent(ctx, InstallReceiver.class).setAction("com.dorvibex.appstore.INSTALL_RESULT");
        // FLAG_NO_CREATE only returns a PendingIntent that already exists. The test therefore
        // relies on the app having committed with this action and the session id as request code.
        // FLAG_MUTABLE lets send fill in the status extra.
        PendingIntent.getBroadcast(ctx, session.get(), result, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
                .send(ctx, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        await(() -> !Tasks.status.containsKey("com.example.notes"));
        // The downloaded APK must be deleted once the install succeeds.
        assertFalse(new File(ctx.getCacheDir(), "apks/com.example.notes.apk").exists());
        // Nothing was really installed, so the card offers Install again and is no longer busy.
        assertTrue(views(a.getWindow(), Button.class).get(0).isEnabled());
    }

    @Test
    public void aCorruptedDownloadFailsAndASecondTapTriesAgain() throws Exception {
        MainActivity a = open(store.url);
        await(() -> texts(a).contains("Notes"));
        Path apk = store.dir.resolve("com.example.notes.apk");
        byte[] good = Files.readAllBytes(apk);
        // The file no longer matches the hash from the catalogue fetched earlier.
        Files.writeString(apk, "not what the catalogue hashed");
        AtomicInteger session = committed();
        views(a.getWindow(), Button.class).get(0).performClick();
        await(() -> texts(a).contains("Failed: Download was corrupted, try again"));
        // A failed check must stop before any session is committed.
        assertEquals(0, session.get());

        // With the right bytes back, a second tap must get as far as a commit.
        Files.write(apk, good);
        views(a.getWindow(), Button.class).get(0).performClick();
        await(() -> session.get() != 0);
    }

    // The id of the next session the installer sees committed.
    private AtomicInteger committed() {
        // Stays 0 until onFinished reports a session. The callback runs on the main looper, so
        // await's idling delivers it.
        AtomicInteger id = new AtomicInteger();
        ctx.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int sessionId) {}
            @Override public void onBadgingChanged(int sessionId) {}
            @Override public void onActiveChanged(int sessionId, boolean active) {}
            @Override public void onProgressChanged(int sessionId, float progress) {}
            @Override public void onFinished(int sessionId, boolean success) { id.set(sessionId); }
        }, new Handler(Looper.getMainLooper()));
        return id;
    }
}
