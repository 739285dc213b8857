/*
 * Checks a small JSON release descriptor over HTTP, downloads a newer APK into a PackageInstaller
 * session and commits it, reporting progress with toasts. At most one Attempt exists at a time:
 * network work runs on background threads, whose results are posted back to the UI thread, where
 * each handler first checks that its attempt is still the current one. Steps that need the
 * activity on screen are stored as foregroundAction and run by continueInForeground, either right
 * away or at the next resume. The host must forward resume, pause, destroy and activityResult;
 * finish ends an attempt and releases its receiver, callback and session.
 */
package org.selvivio.xanatoo;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;

/** Updates xanatoo through Android's package installer. */
final class AndroidUpdater {
    /**
     * Preference key for the time of the last completed check, in milliseconds since the epoch.
     */
    private static final String LAST_CHECK = "update_check";
    private static final String DOWNLOADS =
            "https://updates.example/downloads/";
    /**
     * Request code for the install-permission settings screen, matched in activityResult.
     */
    private static final int ALLOW_INSTALLS = 702;
    /** One day in milliseconds. */
    private static final long INTERVAL = 24L * 60 * 60 * 1000;

    private final Activity activity;
    private boolean automatic;
    private boolean resumed;
    private boolean destroyed;
    /**
     * The single attempt in progress, or null when idle.
     */
    private Attempt attempt;

    /**
     * State for one run. manual decides whether outcomes are shown, sessionId stays -1 until an
     * APK is staged, and cancelled is volatile because the download thread polls it.
     */
    private static final class Attempt {
        boolean manual;
        String file;
        int sessionId = -1;
        BroadcastReceiver receiver;
        PendingIntent callback;
        boolean waitingForSettings;
        volatile boolean cancelled;
        Runnable foregroundAction;
    }

    AndroidUpdater(Activity activity) {
        this.activity = activity;
    }

    /**
     * Disabling ends only an automatic attempt; a manual one keeps running.
     */
    void setAutomatic(boolean enabled) {
        automatic = enabled;
        if (enabled) check(false);
        else if (attempt != null && !attempt.manual) finish(attempt);
    }

    void checkNow() {
        check(true);
    }

    void resume() {
        resumed = true;
        continueInForeground();
    }

    void pause() {
        resumed = false;
    }

    void destroy() {
        destroyed = true;
        if (attempt != null) finish(attempt);
    }

    private void check(boolean manual) {
        if (destroyed || activity.isFinishing()) return;
        // A manual request made during a running attempt marks that attempt manual, so its later
        // outcome is shown.
        if (attempt != null) {
            if (manual) {
                attempt.manual = true;
                message("An update check or installation is already in progress.");
            }
            return;
        }
        SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
        long previous = prefs.getLong(LAST_CHECK, 0);
        long now = System.currentTimeMillis();
        // An automatic check is skipped within 24 hours of the previous one. If the clock has
        // moved back (now below previous), the check runs anyway.
        if (!manual
                && (!automatic || (now >= previous && now - previous < INTERVAL))) {
            return;
        }
        Attempt current = new Attempt();
        current.manual = manual;
        attempt = current;
        if (manual) message("Checking for updates…");
        new Thread(() -> {
            try {
                JSONObject release = readRelease();
                long modified = release.getLong("lastModified");
                PackageInfo info = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0);
                // The release's lastModified is compared with the installed version code, and an
                // update is offered only when it is strictly greater.
                long installed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? info.getLongVersionCode() : info.versionCode;
                String file = release.getString("file");
                // The name must start with xanatoo, end in .apk and use only letters, digits and
                // ._+- in between, so it cannot add path separators when appended to the download
                // base.
                if (!file.matches("xanatoo[A-Za-z0-9._+-]*\\.apk") || modified <= 0) {
                    throw new IOException("Invalid Android release metadata");
                }
                activity.runOnUiThread(() -> checked(current,
                        modified > installed ? file : null));
            } catch (Exception e) {
                activity.runOnUiThread(() -> failed(current,
                        "Could not check for updates.", e));
            }
        }, "xanatoo-update-check").start();
    }

    /**
     * Reads at most 8192 bytes of JSON and throws before buffering anything beyond that.
     */
    private static JSONObject readRelease() throws Exception {
        HttpURLConnection connection = open(downloads() + "versions/android.json");
        try (InputStream input = response(connection)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Example: with 8000 bytes buffered, a 1024-byte read gives 9024, which is over
                // 8192, so it throws.
                if (output.size() + count > 8192) {
                    throw new IOException("Release metadata too large");
                }
                output.write(buffer, 0, count);
            }
            return new JSONObject(output.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Stale results are dropped; the check time is recorded even when no update is found, so the
     * 24-hour interval counts from here.
     */
    private void checked(Attempt current, String file) {
        if (attempt != current) return;
        activity.getPreferences(Activity.MODE_PRIVATE).edit()
                .putLong(LAST_CHECK, System.currentTimeMillis()).apply();
        if (file == null) {
            if (current.manual) message("xanatoo is up to date.");
            finish(current);
            return;
        }
        current.file = file;
        current.foregroundAction = () -> requestInstallAccess(current);
        continueInForeground();
    }

    /**
     * On Android 8.0 and later the app needs permission to install packages; without it the user
     * is sent to Settings and the flow resumes in activityResult, otherwise the download starts
     * directly.
     */
    private void requestInstallAccess(Attempt current) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !activity.getPackageManager().canRequestPackageInstalls()) {
                message("Allow xanatoo to install app updates in Android Settings.");
                Intent intent = new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivityForResult(intent, ALLOW_INSTALLS);
                // Set only after the Settings screen was started, because activityResult ignores
                // results for attempts without this flag.
                current.waitingForSettings = true;
            } else download(current);
        } catch (RuntimeException e) {
            failed(current, "Could not prepare the update installation.", e);
        }
    }

    /**
     * Once permission is granted, the download is queued as a foreground action; otherwise the
     * attempt ends.
     */
    void activityResult(int requestCode) {
        Attempt current = attempt;
        if (requestCode != ALLOW_INSTALLS || current == null || !current.waitingForSettings) return;
        current.waitingForSettings = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && activity.getPackageManager().canRequestPackageInstalls()) {
            current.foregroundAction = () -> download(current);
            continueInForeground();
        } else {
            message("Android did not allow xanatoo to install updates.");
            finish(current);
        }
    }

    /**
     * Creates and fills the session on a background thread; if staging fails after the session was
     * created, that session is abandoned before the failure is reported.
     */
    private void download(Attempt current) {
        message("Downloading the xanatoo update…");
        new Thread(() -> {
            int id = -1;
            try {
                if (current.cancelled) return;
                PackageInstaller installer = installer();
                PackageInstaller.SessionParams params =
                        new PackageInstaller.SessionParams(
                                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(activity.getPackageName());
                id = installer.createSession(params);
                stage(current, installer, id);
                int staged = id;
                activity.runOnUiThread(() -> staged(current, staged));
            } catch (Exception e) {
                if (id >= 0) abandon(id);
                activity.runOnUiThread(() -> failed(current,
                        "Could not download the update.", e));
            }
        }, "xanatoo-update-download").start();
    }

    /**
     * Streams the APK into the session as base.apk, passing the Content-Length as the size (-1
     * when the length is unknown), and stops early once the attempt is cancelled.
     */
    private static void stage(Attempt current,
            PackageInstaller installer, int id) throws IOException {
        HttpURLConnection connection = open(downloads() + current.file);
        try (InputStream input = response(connection);
                PackageInstaller.Session session = installer.openSession(id);
                OutputStream output = session.openWrite("base.apk", 0,
                        connection.getContentLength())) {
            byte[] buffer = new byte[64 * 1024];
            long total = 0;
            int count;
            while (!current.cancelled && (count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                total += count;
            }
            long expected = connection.getContentLength();
            // Example: with a Content-Length of 1000 and 900 bytes read, this throws; with an
            // unknown length only an empty body is rejected.
            if (current.cancelled || total == 0 || (expected >= 0 && total != expected)) {
                throw new IOException("Incomplete APK download");
            }
            // Flushes the written bytes to storage before the session is closed and later
            // committed.
            session.fsync(output);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * If the attempt was replaced or finished meanwhile, the staged session is abandoned.
     */
    private void staged(Attempt current, int id) {
        if (attempt != current) {
            abandon(id);
            return;
        }
        current.sessionId = id;
        current.foregroundAction = () -> commit(current);
        continueInForeground();
    }

    /**
     * A receiver is registered for a random action name, so status broadcasts for this commit
     * reach only this attempt. The installer adds status extras to the callback intent, which
     * requires a mutable PendingIntent on Android 12 and later.
     */
    private void commit(Attempt current) {
        try (PackageInstaller.Session session =
                installer().openSession(current.sessionId)) {
            String action = activity.getPackageName()
                    + ".UPDATE." + UUID.randomUUID();
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    installStatus(current, intent);
                }
            };
            IntentFilter filter = new IntentFilter(action);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On Android 13 and later the receiver is not exported, so broadcasts from other
                // apps cannot reach it.
                activity.registerReceiver(receiver, filter,
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(receiver, filter);
            }
            current.receiver = receiver;
            Intent callback = new Intent(action).setPackage(activity.getPackageName());
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.FLAG_MUTABLE : 0;
            current.callback = PendingIntent.getBroadcast(activity,
                    0, callback, flags);
            session.commit(current.callback.getIntentSender());
        } catch (Exception e) {
            failed(current, "Could not start Android's installer.", e);
        }
    }

    /**
     * A pending user action keeps the attempt alive and shows the system confirmation once the
     * activity is in the foreground. Any other status ends the attempt, and success shows no
     * message.
     */
    private void installStatus(Attempt current, Intent intent) {
        if (attempt != current) return;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            current.foregroundAction = () -> {
                try {
                    activity.startActivity(confirmation);
                } catch (RuntimeException e) {
                    failed(current, "Could not open Android's installer.", e);
                }
            };
            continueInForeground();
            return;
        }
        // Cleared first so that finish does not abandon a session that has already been committed.
        current.sessionId = -1;
        if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            message("Update installation cancelled.");
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            Log.w("xanatoo", "Android rejected the update: "
                    + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            message("Android could not install the update.");
        }
        finish(current);
    }

    /**
     * The action is cleared before it runs, so it runs only once, and it can store a new action
     * for a later call.
     */
    private void continueInForeground() {
        if (!resumed || activity.isFinishing() || attempt == null) return;
        Runnable action = attempt.foregroundAction;
        attempt.foregroundAction = null;
        if (action != null) action.run();
    }

    /**
     * Stale failures are ignored; the message is shown only for manual checks or once an update
     * has been found.
     */
    private void failed(Attempt current, String text, Exception error) {
        if (attempt != current) return;
        Log.w("xanatoo", text, error);
        if (current.manual || current.file != null) message(text);
        finish(current);
    }

    /**
     * Setting cancelled stops the download loop; the callback, receiver and any staged session are
     * then released.
     */
    private void finish(Attempt current) {
        attempt = null;
        current.cancelled = true;
        if (current.callback != null) current.callback.cancel();
        if (current.receiver != null) activity.unregisterReceiver(current.receiver);
        if (current.sessionId >= 0) abandon(current.sessionId);
    }

    private PackageInstaller installer() {
        return activity.getPackageManager().getPackageInstaller();
    }

    private void abandon(int id) {
        try { installer().abandonSession(id); }
        catch (RuntimeException e) {
            Log.w("xanatoo", "Could not discard the update session", e);
        }
    }

    private void message(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    /** The download location: the system property xanatoo.downloads, else DOWNLOADS. */
    private static String downloads() {
        return System.getProperty("xanatoo.downloads", DOWNLOADS);
    }

    /**
     * Uses 10 second connect and read timeouts and no cache, and does not follow redirects, so any
     * 3xx response fails in response.
     */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        return connection;
    }

    /**
     * Accepts only HTTP 200; any other status becomes an IOException.
     */
    private static InputStream response(HttpURLConnection connection)
            throws IOException {
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status);
        return connection.getInputStream();
    }
}
