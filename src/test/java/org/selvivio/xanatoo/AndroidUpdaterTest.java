/*
 * Tests the in-app updater against a local HTTP server that serves a release description at
 * /versions/android.json and any APK a test puts in files. The xanatoo.downloads property points
 * the updater at that server before a fresh activity is launched for each test. The
 * InstallerSession shadow keeps the receiver given to commit, so a test plays Android's installer
 * by sending status intents to it. Per-path request counts show how often each download was
 * fetched.
 */
package org.selvivio.xanatoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidUpdaterTest.InstallerSession.class)
public class AndroidUpdaterTest {
    /** The manifest's versionCode. */
    private static final long INSTALLED = 1785542400L;

    /** Keeps the status receiver that the updater commits with, so that a test gives the answers. */
    @Implements(PackageInstaller.Session.class)
    public static class InstallerSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static, because Robolectric creates the shadow instances itself and the test has no
         * handle on them; it is reset before each test because it outlives one.
         */
        static IntentSender statusReceiver;

        @Implementation
        @Override
        protected void commit(IntentSender receiver) {
            // Only records the receiver and sends no status, so nothing happens after commit until
            // answer sends one.
            statusReceiver = receiver;
        }
    }

    /**
     * Concurrent maps because the server's handler threads read them while the test thread writes
     * them.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    private HttpServer server;
    private XanatooActivity activity;

    @Before
    public void serveDownloads() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before the lookup, so requests that get a 404 are counted too.
            requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body = files.get(path);
            // A length of -1 sends no body, which the 404 case needs; a 200 declares the exact
            // body length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Set before launch and cleared after each test, so the URL carries the port picked at
        // random in this test and not an earlier one.
        System.setProperty("xanatoo.downloads",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        InstallerSession.statusReceiver = null;
        activity = XanatooActivityTest.launch().get();
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("xanatoo.downloads");
    }

    private void release(long lastModified, String file) {
        // For example, release(INSTALLED + 1, "xanatoo-2.apk") serves {"lastModified": 1785542401,
        // "file": "xanatoo-2.apk"}; file is inserted without escaping.
        files.put("/versions/android.json", ("{\"lastModified\": " + lastModified
                + ", \"file\": \"" + file + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private int requestsFor(String path) {
        AtomicInteger count = requests.get(path);
        return count == null ? 0 : count.get();
    }

    /** Lets the updater's threads post back to the UI thread until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for at most ten seconds, then the assertion fails the test rather than hanging it.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            // Robolectric's main looper does not run on its own, so idling it runs whatever the
            // updater's threads have posted.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void manualCheckSaysUpToDateOrThatItFailed() throws Exception {
        release(INSTALLED, "xanatoo-2.apk");
        activity.checkForUpdate();
        awaitToast("xanatoo is up to date.");

        // Newer than the installed version, but the file path starts with "../", and the test
        // expects the check to report failure.
        release(INSTALLED + 1, "../xanatoo-2.apk");
        activity.checkForUpdate();
        awaitToast("Could not check for updates.");
    }

    @Test
    public void automaticCheckRunsQuietlyOnceADay() throws Exception {
        release(INSTALLED, "xanatoo-2.apk");
        activity.setAutoUpdates(true);
        // The stored update_check preference marks the end of the automatic run.
        await(() -> activity.getPreferences(Activity.MODE_PRIVATE).contains("update_check"));
        // A quiet run shows no toast at all.
        assertEquals(0, ShadowToast.shownToastCount());
        // A second enable on the same day must not fetch again, which the count of two below
        // confirms.
        activity.setAutoUpdates(true);
        // With no automatic run in progress, a manual check starts its own.
        activity.checkForUpdate();
        // This toast appears before any network reply, so it is read without waiting.
        assertEquals("Checking for updates…", ShadowToast.getTextOfLatestToast());
        awaitToast("xanatoo is up to date.");
        // Two fetches: one from the automatic run and one from the manual check.
        assertEquals(2, requestsFor("/versions/android.json"));
    }

    private void answer(Intent status) throws Exception {
        // Delivers the status as Android's installer would, then idles the looper so the activity
        // handles it before the test asserts.
        InstallerSession.statusReceiver.sendIntent(activity, 0, status, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installsANewerReleaseThroughAndroidsInstaller() throws Exception {
        release(INSTALLED + 1, "xanatoo-2.apk");
        files.put("/xanatoo-2.apk", new byte[] {'P', 'K', 3, 4});
        activity.checkForUpdate();
        // Without the install permission, the updater first opens the unknown-sources settings for
        // a result.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:org.selvivio.xanatoo", settings.getDataString());

        // The permission is granted before the settings result arrives, so the updater goes ahead
        // with the download and install.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        await(() -> InstallerSession.statusReceiver != null);
        // The APK was fetched once, and one installer session was created for it.
        assertEquals(1, requestsFor("/xanatoo-2.apk"));
        assertEquals(1, activity.getPackageManager().getPackageInstaller().getAllSessions().size());

        Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        answer(new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirmation));
        // A pending user action starts the intent carried in EXTRA_INTENT.
        assertEquals(confirmation.getAction(), shadowOf(activity).getNextStartedActivity().getAction());

        answer(new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        // An aborted session ends with the cancellation toast.
        assertEquals("Update installation cancelled.", ShadowToast.getTextOfLatestToast());
    }
}
