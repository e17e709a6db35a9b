package com.dorvibex.appstore;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

// Callbacks from a session install, distinguished by status:
//   STATUS_PENDING_USER_ACTION: the system needs consent. Post a notification with the
//     confirm intent and also try to start it directly.
//   terminal status: the system is done. Publish the result to Tasks.
// Intents without our "pkg" marker are ignored.
public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String pkg = intent.getStringExtra("pkg");
        if (pkg == null) return;   // no marker: not ours, drop

        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        int id = pkg.hashCode();

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm;
            if (Build.VERSION.SDK_INT >= 33)
                confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            else
                confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Notif.post(ctx, id, "install", "Finish installing",
                        "Tap to confirm the install of " + pkg,
                        PendingIntent.getActivity(ctx, id, confirm,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                try { ctx.startActivity(confirm); } catch (Exception ignored) {}   // best effort only
            }
        } else {
            Notif.cancel(ctx, id);
            if (status == PackageInstaller.STATUS_SUCCESS) {
                Tasks.finished(ctx, pkg, true, null);
            } else {
                Tasks.finished(ctx, pkg, false, friendly(status, msg));
            }
        }
    }

    private static String friendly(int status, String msg) {
        switch (status) {
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                return "Blocked by a phone setting or security app";
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                return "Not enough storage";
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                return "Cancelled";
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                return "Doesn't match the copy already on your phone (different signing key). Uninstall that one first; its data will be lost";
            default:
                return msg != null ? msg : "Install failed (code " + status + ")";
        }
    }
}
