/*
 * Records the installed app version in SharedPreferences and reconciles it with a version
 * timestamp reported by a server. markPendingVersionFromApi stores a server timestamp and date as
 * pending. refreshInstalledVersion promotes the pending timestamp to the current one only once the
 * package's last-update time has moved past the one saved by the previous refresh. The getters
 * read the saved values, and the version name falls back to a live package lookup.
 */
package com.lanvadex.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppVersionRepository {

    private static final String PREFS_NAME = "agora_ja_version_info";
    private static final String KEY_VERSION_NAME = "version_name";
    private static final String KEY_VERSION_DATE = "version_date";
    private static final String KEY_VERSION_TS = "version_ts";
    private static final String KEY_LAST_PACKAGE_UPDATE_TS = "last_package_update_ts";
    private static final String KEY_PENDING_VERSION_TS = "pending_version_ts";
    private static final String KEY_PENDING_VERSION_DATE = "pending_version_date";

    private final Context appContext;
    private final SharedPreferences prefs;

    public AppVersionRepository(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void refreshInstalledVersion() {
        String installedVersionName = resolveInstalledVersionName();
        long packageUpdateTs = resolvePackageUpdateTime();
        String installedVersionDate = formatDate(packageUpdateTs);
        // Zero before any refresh has run, so the first refresh counts any positive package time
        // as an update.
        long lastPackageUpdateTs = prefs.getLong(KEY_LAST_PACKAGE_UPDATE_TS, 0L);

        long pendingTs = prefs.getLong(KEY_PENDING_VERSION_TS, 0L);
        String pendingDate = prefs.getString(KEY_PENDING_VERSION_DATE, "");

        SharedPreferences.Editor editor = prefs.edit();
        // Example: the saved last update is 1000, the package now reports 2000 and a pending 1500
        // exists, so version_ts becomes 1500 and the pending keys are removed; if the package
        // still reports 1000, the pending pair waits for a later refresh.
        if (pendingTs > 0L && packageUpdateTs > lastPackageUpdateTs) {
            editor.putLong(KEY_VERSION_TS, pendingTs);
            editor.putString(KEY_VERSION_DATE, pendingDate != null ? pendingDate : "");
            editor.remove(KEY_PENDING_VERSION_TS);
            editor.remove(KEY_PENDING_VERSION_DATE);
        }

        // Uses the same editor as above, so the promotion and these writes land in one apply; the
        // package time saved here is the baseline for the next comparison.
        editor
                .putString(KEY_VERSION_NAME, installedVersionName != null ? installedVersionName : "")
                .putString(KEY_VERSION_DATE, installedVersionDate != null ? installedVersionDate : "")
                .putLong(KEY_LAST_PACKAGE_UPDATE_TS, packageUpdateTs)
                .apply();
    }

    public String getInstalledVersionName() {
        // Before the first refresh the key is absent, so the name is read live from the package
        // manager.
        return prefs.getString(KEY_VERSION_NAME, resolveInstalledVersionName());
    }

    public String getInstalledVersionDate() {
        String savedDate = prefs.getString(KEY_VERSION_DATE, "");
        return savedDate != null ? savedDate : "";
    }

    public long getInstalledVersionTimestamp() {
        return prefs.getLong(KEY_VERSION_TS, 0L);
    }

    public void markPendingVersionFromApi(long serverVersionTs, String serverVersionDate) {
        // Zero or negative timestamps are ignored, which leaves any earlier pending value in
        // place.
        if (serverVersionTs <= 0L) {
            return;
        }
        prefs.edit()
                .putLong(KEY_PENDING_VERSION_TS, serverVersionTs)
                .putString(KEY_PENDING_VERSION_DATE, serverVersionDate != null ? serverVersionDate : "")
                .apply();
    }

    private long resolvePackageUpdateTime() {
        PackageManager pm = appContext.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(appContext.getPackageName(), 0);
            return info.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException ignored) {
            // If the package cannot be found, the current time is used, which will exceed any
            // previously saved update time.
            return System.currentTimeMillis();
        }
    }

    private String resolveInstalledVersionName() {
        PackageManager pm = appContext.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(appContext.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException ignored) {
            return "";
        }
    }

    private static String formatDate(long tsMillis) {
        // Non-positive timestamps format as an empty string.
        if (tsMillis <= 0L) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        return format.format(new Date(tsMillis));
    }
}
