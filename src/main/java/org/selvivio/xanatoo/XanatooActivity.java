/*
 * Extends the SDL activity with entry points that other code can call: speech synthesis and voice
 * listing through an AndroidSpeech engine created on first use, a media playback service kept in
 * step with a flag, a soft-keyboard retry, and update controls. Lifecycle callbacks pass resume,
 * pause, destroy and activity results on to the updater. The activity's own lock guards the speech
 * engine and both media flags.
 */
package org.selvivio.xanatoo;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;

import org.libsdl.app.SDLActivity;

public class XanatooActivity extends SDLActivity
{
    private final AndroidUpdater updater = new AndroidUpdater(this);
    private AndroidSpeech speech;
    private boolean mediaActive;
    /**
     * Holds the state last handed to Android without error; it stays behind mediaActive when a
     * start is rejected, so a later sync tries again.
     */
    private boolean mediaServiceRequested;

    /**
     * Creates the engine lazily and returns null once the activity reports it is destroyed, so no
     * new engine is built during or after teardown.
     */
    private synchronized AndroidSpeech speechEngine()
    {
        if (isDestroyed())
        {
            return null;
        }
        if (speech == null)
        {
            speech = new AndroidSpeech(this);
        }
        return speech;
    }

    public byte[] synthesizeSpeech(long requestId, byte[] text, byte[] voice, int rate)
    {
        AndroidSpeech s = speechEngine();
        return s == null ? null : s.synthesize(requestId, text, voice, rate);
    }

    public byte[][] listSpeechVoices()
    {
        AndroidSpeech s = speechEngine();
        return s == null ? null : s.listVoices();
    }

    public synchronized void setMediaActive(boolean active)
    {
        mediaActive = active;
        syncMediaService();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updater.resume();
        synchronized (this)
        {
            syncMediaService();
        }
    }

    private void syncMediaService()
    {
        // When the last successful request already matches the flag there is nothing to do, so
        // repeated calls with the same value start or stop nothing.
        if (mediaActive == mediaServiceRequested)
        {
            return;
        }

        Intent service = new Intent(this, MediaPlaybackService.class);
        if (mediaActive)
        {
            try
            {
                // From Android O a service that should stay running is started with
                // startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    startForegroundService(service);
                }
                else
                {
                    startService(service);
                }
            }
            catch (IllegalStateException e)
            {
                // Android may reject this start while the app is in the
                // background; onResume retries it.
                Log.w("xanatoo", "Android deferred the media playback service", e);
                return;
            }
        }
        else
        {
            stopService(service);
        }

        // Reached only after a start that did not throw, or after a stop.
        mediaServiceRequested = mediaActive;
    }

    public void retrySoftKeyboard()
    {
        runOnUiThread(() ->
        {
            View editor = mTextEdit;
            // Gives up when the editor is absent, lacks window focus, is not shown or has a zero
            // height.
            if (editor == null || !editor.hasWindowFocus() || !editor.isShown() ||
                editor.getLayoutParams().height == 0)
            {
                return;
            }

            // Skip if the IME is already visible; otherwise re-focus the
            // editor and ask for the IME to be shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                WindowInsets insets = editor.getRootWindowInsets();
                if (insets != null && insets.isVisible(WindowInsets.Type.ime()))
                {
                    return;
                }
            }
            if (!editor.requestFocus())
            {
                return;
            }
            // On R and later the insets controller shows the IME and returns; older versions, or a
            // null controller, fall through to InputMethodManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                WindowInsetsController controller = editor.getWindowInsetsController();
                if (controller != null)
                {
                    controller.show(WindowInsets.Type.ime());
                    return;
                }
            }
            InputMethodManager inputMethodManager =
                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(editor, 0);
        });
    }

    @Override
    public void onPause()
    {
        // The updater pauses before the superclass, while onResume resumes it after the
        // superclass.
        updater.pause();
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Closing under the lock keeps this from overlapping with speechEngine creating or
        // returning the engine.
        synchronized (this)
        {
            if (speech != null)
            {
                speech.close();
            }
        }
        updater.destroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code reaches the updater; the result code and data are not passed on.
        updater.activityResult(requestCode);
    }

    // The updater is driven from the UI thread.
    public void setAutoUpdates(boolean enabled)
    {
        runOnUiThread(() -> updater.setAutomatic(enabled));
    }

    public void checkForUpdate()
    {
        runOnUiThread(updater::checkNow);
    }
}
