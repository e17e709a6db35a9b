/*
 * The store's main screen: the catalogue as cards, each with its install state and a button, an
 * error or not-approved notice above them, and a menu to refresh and to set the servers and the
 * device name. Views are built in code; every change re-renders the whole list.
 */
package com.dorvibex.appstore;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Keeps the catalogue, the last fetch error and the icon cache in fields that only the UI thread
 * changes. The fetch and icon threads hand their results back through runOnUiThread, and render
 * then rebuilds every card from these fields.
 */
public class MainActivity extends Activity {
    private Ui ui;
    private LinearLayout list;
    /**
     * Starts empty, so a render before any cache or fetch shows no cards. It is only ever swapped
     * for a whole new list, not edited in place.
     */
    private List<AppInfo> apps = new ArrayList<>();
    // What the last fetch failed with, or null once one succeeds.
    private Exception problem;
    // Loaded icons by URL; a null value marks one still loading or failed, so it is asked once.
    private final Map<String, Bitmap> icons = new HashMap<>();

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        ui = new Ui(this);
        // Without it, from API 33 on, the update and install notifications never show.
        if (Build.VERSION.SDK_INT >= 33)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        // The vertical card list sits inside a ScrollView, so a long catalogue scrolls as one
        // column.
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12));
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(ui.bg);
        scroll.addView(list);
        setContentView(scroll);

        // Runs on each creation of the screen; MainActivityTest expects a pending job with id 1
        // afterwards.
        UpdateJob.schedule(this);
        // Lets download and install progress redraw the cards; onDestroy clears it so a finished
        // activity is not rendered again.
        Tasks.listener = this::render;
        // The raw catalogue JSON that refresh last saved, shown at once so the screen is not blank
        // while the network call runs.
        String cache = Api.prefs(this).getString("cache", null);
        if (cache != null) {
            try { apps = Api.parse(cache); } catch (Exception ignored) {}   // refetched below
        }
        // Render before refresh, because refresh answers on another thread; until then the cached
        // cards, or none, are what shows.
        render();
        refresh();
    }

    @Override
    protected void onDestroy() {
        Tasks.listener = null;
        super.onDestroy();
    }

    /**
     * The network call runs on its own thread, since Android refuses network access on the main
     * thread. On success the list is replaced and the error cleared. On any exception only problem
     * is set, so the old or cached cards stay under the error. Each Refresh tap starts another
     * thread, and each one renders when it returns.
     */
    private void refresh() {
        new Thread(() -> {
            try {
                String json = Api.fetchCatalogue(this);
                Api.prefs(this).edit().putString("cache", json).apply();
                List<AppInfo> fresh = Api.parse(json);
                runOnUiThread(() -> { apps = fresh; problem = null; render(); });
            } catch (Exception e) {
                runOnUiThread(() -> { problem = e; render(); });
            }
        }).start();
    }

    /**
     * Throws away every view and builds them again. Any error notice goes first, so it is the
     * first text on screen, ahead of the cards.
     */
    private void render() {
        list.removeAllViews();
        // A not-approved answer gets two lines: the server's status and code, then the device name
        // and code someone must approve on the server.
        if (problem instanceof Api.NotApproved) {
            Api.NotApproved na = (Api.NotApproved) problem;
            list.addView(text("This device is not approved yet (" + na.status + ", code "
                    + na.code + ").", 15, ui.bad));
            list.addView(text("Ask the server's keeper to approve \"" + Api.deviceName(this)
                    + "\" with code " + Api.deviceCode(this) + ", then refresh.", 14, ui.text));
        } else if (problem != null) {
            // Falls back to the exception's class name when it has no message, so the notice is
            // never blank.
            String why = problem.getMessage();
            list.addView(text(why != null ? why : problem.getClass().getSimpleName(), 14, ui.bad));
        }
        PackageManager pm = getPackageManager();
        for (AppInfo a : apps) list.addView(card(pm, a));
    }

    private LinearLayout card(PackageManager pm, AppInfo a) {
        LinearLayout card = new LinearLayout(this);
        card.setBackground(ui.round(ui.card, 12));
        card.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = ui.dp(8);
        card.setLayoutParams(lp);

        ImageView icon = new ImageView(this);
        // Without an icon URL, or before its bitmap has arrived, the card shows a letter tile made
        // from the app name.
        Bitmap loaded = a.iconUrl != null ? icons.get(a.iconUrl) : null;
        icon.setImageBitmap(loaded != null ? loaded : ui.letterTile(a.name));
        // loadIcon records the URL at once, so later renders do not start a second download for
        // it. A URL that failed keeps its null entry and is not asked again while this activity
        // lives.
        if (a.iconUrl != null && !icons.containsKey(a.iconUrl)) loadIcon(a.iconUrl);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48));
        ip.rightMargin = ui.dp(12);
        card.addView(icon, ip);

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        card.addView(col, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView name = text(a.name, 17, ui.text);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        col.addView(name);
        col.addView(text(a.publisher + " · " + a.versionName + " · " + Ui.size(a.size), 13, ui.muted));
        col.addView(text(a.description, 14, ui.text));
        boolean update = Api.hasUpdate(pm, a);
        if (update && !a.changelog.isEmpty()) col.addView(text("What's new: " + a.changelog, 13, ui.muted));
        // Per-package progress text. Text beginning with "Failed" gets the warning colour and
        // anything else the accent colour.
        String status = Tasks.status.get(a.pkg);
        if (status != null) col.addView(text(status, 13, status.startsWith("Failed") ? ui.bad : ui.accent));

        // An installed code of -1 is read here as "not installed".
        boolean absent = Api.installedCode(pm, a.pkg) == -1;
        Button b = new Button(this);
        // Update wins over Install. An older version installed shows Update; no version shows
        // Install; anything else shows Installed.
        b.setText(update ? "Update" : absent ? "Install" : "Installed");
        // Enabled only when there is something to do and no task is running for this package. A
        // button tapped twice before the re-render can enqueue twice.
        b.setEnabled((update || absent) && !Tasks.busy(a.pkg));
        b.setOnClickListener(v -> Tasks.enqueue(this, a));
        col.addView(b, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        return card;
    }

    /**
     * Marks the URL as requested before the thread starts, so renders in the meantime do not start
     * it again.
     */
    private void loadIcon(String url) {
        icons.put(url, null);
        new Thread(() -> {
            try {
                byte[] data = Api.readAll(Api.openPath(this, url).getInputStream());
                Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
                // decodeByteArray gives null for bytes that are not an image, so the tile stays
                // and nothing is re-rendered.
                if (b != null) runOnUiThread(() -> { icons.put(url, b); render(); });
            } catch (Exception ignored) {}   // the letter tile stays
        }).start();
    }

    private TextView text(String s, float sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(Ui.unit(), Ui.sp(sp));
        t.setTextColor(color);
        t.setPadding(0, ui.dp(2), 0, ui.dp(2));
        return t;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 1 and 2 are what onOptionsItemSelected matches, and what the tests click.
        menu.add(0, 1, 0, "Refresh");
        menu.add(0, 2, 0, "Settings");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) refresh();
        else if (item.getItemId() == 2) settings();
        else return super.onOptionsItemSelected(item);
        return true;
    }

    private void settings() {
        SharedPreferences p = Api.prefs(this);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), 0);
        // The default server is the fallback text for the first field and the hint for both server
        // fields. The second server and the device name start empty unless they were saved before.
        EditText server1 = field(form, "Server", p.getString("server1", Api.DEFAULT_SERVER), Api.DEFAULT_SERVER);
        EditText server2 = field(form, "Second server", p.getString("server2", ""), Api.DEFAULT_SERVER);
        EditText device = field(form, "Device name", p.getString("device_name", ""), Api.deviceName(this));
        // Shows the code that must be approved, next to the name it is reported with.
        form.addView(text("This device's code: " + Api.deviceCode(this), 14, ui.muted));
        new AlertDialog.Builder(this)
                .setTitle("Settings")
                .setView(form)
                .setPositiveButton("Save", (d, w) -> {
                    // Dropping the last working server lets the saved ones be tried first.
                    p.edit().putString("server1", server1.getText().toString())
                            .putString("server2", server2.getText().toString())
                            .putString("device_name", device.getText().toString())
                            .remove("base").apply();
                    // The new servers are used at once, without waiting for the next start.
                    refresh();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Adds a label and a single-line box to the form and returns the box, so Save can read what
     * was typed.
     */
    private EditText field(LinearLayout form, String label, String value, String hint) {
        form.addView(text(label, 13, ui.muted));
        EditText e = new EditText(this);
        e.setSingleLine();
        e.setText(value);
        e.setHint(hint);
        form.addView(e);
        return e;
    }
}
