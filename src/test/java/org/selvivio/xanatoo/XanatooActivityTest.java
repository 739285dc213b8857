/*
 * Robolectric tests of XanatooActivity covering launch and teardown, the media playback service,
 * the soft keyboard and text-to-speech. Speech calls run on the nativeSide thread because they
 * block until the engine starts; meanwhile the test thread finds the shadow engine and reports its
 * results. launch is also used by AndroidUpdaterTest, so both start the activity the same way.
 */
package org.selvivio.xanatoo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class XanatooActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A single thread, so calls run one at a time; it is shut down after each test.
     */
    private final ExecutorService nativeSide = Executors.newSingleThreadExecutor();

    /** Starts the activity that the package's launcher intent names, as Android does. */
    static ActivityController<XanatooActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The assertion makes sure the manifest's launcher intent names XanatooActivity; setup
        // then runs create, start and resume.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(XanatooActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(XanatooActivity.class, intent).setup();
    }

    @Before
    public void addEngineVoice() {
        // The shadow engine reports this voice, and the speech tests refer to it by the name
        // en-us-x-one.
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-one", Locale.US,
                Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
    }

    @After
    public void stopNativeSide() {
        // shutdownNow interrupts any call still blocked on the engine, so no thread carries over
        // into the next test.
        nativeSide.shutdownNow();
    }

    @Test
    public void startsShowsSdlContentAndStops() {
        ActivityController<XanatooActivity> controller = launch();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The EditText is the editor that SDLActivity creates and sets as the content.
        assertTrue(content.getChildAt(0) instanceof EditText);
        controller.pause().stop().destroy();
        assertTrue(controller.get().isDestroyed());
    }

    @Test
    public void mediaPlaybackRunsItsServiceOnce() {
        XanatooActivity activity = launch().get();
        activity.setMediaActive(true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MediaPlaybackService.class.getName(), started.getComponent().getClassName());
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class, started)
                .create().startCommand(0, 1).get();
        // The service goes to the foreground with notification id 2.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("xanatoo", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Media playback",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's content intent reopens XanatooActivity.
        assertEquals(XanatooActivity.class.getName(), shadowOf(notification.contentIntent)
                .getSavedIntent().getComponent().getClassName());

        activity.setMediaActive(true);
        // Setting true again while media is active starts no second service.
        assertNull(shadowOf(app).getNextStartedService());
        activity.setMediaActive(false);
        assertEquals(MediaPlaybackService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** Refuses its first foreground service start, as Android does for an app in the background. */
    public static class DeferringActivity extends XanatooActivity {
        /**
         * Set on the first call, so only that call throws.
         */
        private boolean refused;

        @Override
        public ComponentName startForegroundService(Intent service) {
            if (!refused) {
                refused = true;
                throw new IllegalStateException("not allowed in the background");
            }
            return super.startForegroundService(service);
        }
    }

    @Test
    public void deferredMediaStartIsRetriedOnResume() {
        ActivityController<DeferringActivity> controller =
                Robolectric.buildActivity(DeferringActivity.class).setup();
        controller.get().setMediaActive(true);
        // The refusal neither starts a service nor escapes setMediaActive.
        assertNull(shadowOf(app).getNextStartedService());
        // Resuming retries the start that was refused.
        controller.pause().resume();
        assertEquals(MediaPlaybackService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void softKeyboardShowsOnlyWithWindowFocus() {
        ActivityController<XanatooActivity> controller = launch();
        InputMethodManager inputMethods = app.getSystemService(InputMethodManager.class);
        controller.get().retrySoftKeyboard();
        // Without window focus, the retry leaves the keyboard hidden.
        assertFalse(shadowOf(inputMethods).isSoftInputVisible());
        controller.windowFocusChanged(true);
        controller.get().retrySoftKeyboard();
        assertTrue(shadowOf(inputMethods).isSoftInputVisible());
    }

    /** Runs a call on another thread, as the native side does, and lets the engine start. */
    private <T> T withEngine(Callable<T> call) throws Exception {
        // Submitted first because the call creates the TextToSpeech engine that the loop below
        // waits for.
        Future<T> result = nativeSide.submit(call);
        long end = System.currentTimeMillis() + 10_000;
        while (ShadowTextToSpeech.getLastTextToSpeechInstance() == null) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The engine reports success as soon as it has written a file.
        engine.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        // The synthesis result is set before init is reported, so it is already in place by the
        // time the call can synthesize.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // A failure in the call comes back wrapped in an ExecutionException, which fails the test.
        return result.get(10, TimeUnit.SECONDS);
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void listsTheEnginesVoices() throws Exception {
        ActivityController<XanatooActivity> controller = launch();
        // One UTF-8 name is returned for each of the engine's voices.
        assertArrayEquals(new byte[][] {utf8("en-us-x-one")},
                withEngine(controller.get()::listSpeechVoices));
        controller.destroy();
        // After destroy, the listing returns null.
        assertNull(controller.get().listSpeechVoices());
    }

    @Test
    public void synthesizesTheTextAndRefusesStaleUnknownAndDestroyed() throws Exception {
        ActivityController<XanatooActivity> controller = launch();
        XanatooActivity activity = controller.get();
        byte[] audio = withEngine(() ->
                activity.synthesizeSpeech(5, utf8("Hello"), utf8("en-us-x-one"), 150));
        // The returned bytes are the file the shadow engine wrote, which holds the text; trim
        // drops the surrounding whitespace.
        assertEquals("Hello", new String(audio, StandardCharsets.UTF_8).trim());

        // 4 is below the 5 already used, so the call returns null on the test thread without
        // waiting for the engine.
        assertNull(activity.synthesizeSpeech(4, utf8("older"), utf8(""), 100));
        // 6 is newer, but the voice is not one the engine lists, so the result is null.
        assertNull(activity.synthesizeSpeech(6, utf8("Hi"), utf8("unlisted"), 100));
        controller.destroy();
        // Destroying the activity shuts its engine down, and any later request returns null.
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        assertNull(activity.synthesizeSpeech(7, utf8("Hi"), utf8(""), 100));
    }
}
