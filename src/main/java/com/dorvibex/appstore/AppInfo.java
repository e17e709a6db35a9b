/*
 * Turns one catalogue JSON object into a plain record; absent text fields become empty strings and
 * absent numbers zero.
 */
package com.dorvibex.appstore;

import org.json.JSONObject;

class AppInfo {
    String name, pkg, description, publisher, versionName, changelog, apkUrl, iconUrl, sha256;
    long versionCode, size;

    static AppInfo from(JSONObject o) {
        AppInfo a = new AppInfo();
        // The package is read while building the fallback, so a missing name shows the package id.
        a.name = o.optString("name", a.pkg = o.optString("package"));
        a.description = o.optString("description");
        a.publisher = o.optString("publisher");
        a.versionName = o.optString("versionName");
        a.changelog = o.optString("changelog");
        a.apkUrl = o.optString("apkUrl");
        // Absent or JSON-null iconUrl both leave null rather than text.
        a.iconUrl = o.isNull("iconUrl") ? null : o.optString("iconUrl", null);
        a.sha256 = o.optString("sha256");
        a.versionCode = o.optLong("versionCode");
        a.size = o.optLong("size");
        return a;
    }
}
