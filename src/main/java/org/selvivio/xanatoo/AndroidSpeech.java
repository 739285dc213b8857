/*
 * Turns UTF-8 text into WAV bytes with Android's TextToSpeech engine, and lists the engine's voice
 * names. The engine is created lazily by start, and its asynchronous initialization is signalled
 * through the initialized latch, which synthesize and listVoices wait on for up to 10 seconds.
 * synthesize registers a Request under the sequence number, hands the work to submit under the
 * object lock, and then waits for the progress listener to release that request. Sequence numbers
 * must rise: a newer submission stops the engine and fails the utterance still in progress. close
 * rejects further work and releases every waiter with a failure.
 */
package org.selvivio.xanatoo;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class AndroidSpeech {
    /**
     * Completion signal for one utterance: the listener sets success before counting down, so a
     * waiter that returns from await sees the final value.
     */
    private static final class Request {
        final CountDownLatch done = new CountDownLatch(1);
        volatile boolean success;
    }

    private final Context context;
    /**
     * Keyed by the sequence number as a string, which also serves as the utterance id; synthesize
     * adds and removes entries, so callbacks for ids no longer present are ignored.
     */
    private final ConcurrentHashMap<String, Request> requests = new ConcurrentHashMap<>();
    /**
     * Counted down by the engine's init callback or by close, so no caller waits past close.
     */
    private final CountDownLatch initialized = new CountDownLatch(1);
    private TextToSpeech engine;
    private volatile boolean ready;
    /**
     * Highest sequence accepted by submit; because it starts at 0, only positive sequences are
     * ever accepted.
     */
    private long latest;
    private String activeId;
    private boolean closed;

    AndroidSpeech(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Creates the engine only once and returns false after close; success here does not mean the
     * engine is usable until initialized is released and ready is true.
     */
    private synchronized boolean start() {
        if (closed) return false;
        if (engine != null) return true;
        engine = new TextToSpeech(context, status -> {
            ready = status == TextToSpeech.SUCCESS;
            initialized.countDown();
        });
        return true;
    }

    private final UtteranceProgressListener listener = new UtteranceProgressListener() {
        @Override public void onStart(String id) {
        }

        @Override public void onDone(String id) {
            finish(id, true);
        }

        @Override public void onError(String id) {
            finish(id, false);
        }
    };

    /**
     * A repeated callback for the same id is harmless, because counting down a latch that is
     * already at zero does nothing.
     */
    private void finish(String id, boolean success) {
        Request request = requests.get(id);
        if (request == null) return;
        request.success = success;
        request.done.countDown();
    }

    private synchronized boolean submit(long sequence, String text, File file,
            String id, String voiceName, int rate) {
        // Example: once sequence 5 has been accepted, a call with 5 or 4 returns false, so its
        // caller returns null without waiting.
        if (closed || sequence <= latest) return false;
        latest = sequence;
        // Fails the earlier utterance right away, so its caller returns null instead of waiting
        // out its 20 second timeout.
        if (activeId != null && requests.containsKey(activeId)) {
            engine.stop();
            finish(activeId, false);
        }

        // An empty name keeps the default voice; otherwise the name must exactly match an
        // installed voice, or the request fails.
        Voice voice = engine.getDefaultVoice();
        if (!voiceName.isEmpty()) {
            voice = null;
            Set<Voice> voices = engine.getVoices();
            if (voices != null) {
                for (Voice candidate : voices) {
                    if (voiceName.equals(candidate.getName())) {
                        voice = candidate;
                        break;
                    }
                }
            }
            if (voice == null) return false;
        }
        if (voice != null && engine.setVoice(voice) != TextToSpeech.SUCCESS) return false;
        // The rate is a percentage: 100 gives the normal rate 1.0 and 150 gives 1.5.
        if (engine.setSpeechRate(rate / 100.0f) != TextToSpeech.SUCCESS) return false;
        activeId = id;
        if (engine.setOnUtteranceProgressListener(listener) != TextToSpeech.SUCCESS) return false;
        return engine.synthesizeToFile(text, new Bundle(), file, id)
                == TextToSpeech.SUCCESS;
    }

    /**
     * Blocks until the WAV is written and read back. Returns null on any failure, timeout, engine
     * rejection, newer sequence or close.
     */
    byte[] synthesize(long sequence, byte[] utf8Text, byte[] utf8Voice, int rate) {
        String text = new String(utf8Text, StandardCharsets.UTF_8);
        String voice = new String(utf8Voice, StandardCharsets.UTF_8);
        String id = Long.toString(sequence);
        File file = null;
        try {
            if (!(start() && initialized.await(10, TimeUnit.SECONDS) && ready)) return null;
            file = File.createTempFile("speech-", ".wav", context.getCacheDir());
            Request request = new Request();
            // The request is registered before submit, so an onDone that arrives quickly still
            // finds it.
            requests.put(id, request);
            if (!submit(sequence, text, file, id, voice, rate)) return null;
            if (!request.done.await(20, TimeUnit.SECONDS) || !request.success) return null;
            long size = file.length();
            // Caps reads at 16 MiB, which also keeps the int cast exact.
            if (size <= 0 || size > 16 * 1024 * 1024) return null;
            byte[] result = new byte[(int) size];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(result);
            }
            return result;
        } catch (IOException | RuntimeException error) {
            Log.w("xanatoo", "Speech synthesis failed", error);
            return null;
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            // Runs on every path, including the early returns, so neither the map entry nor the
            // temporary file outlives the call.
            requests.remove(id);
            if (file != null) file.delete();
        }
    }

    /**
     * Returns the voice names as UTF-8 byte arrays, or null on failure; closed is checked again
     * under the lock because close may shut the engine down after start succeeded.
     */
    byte[][] listVoices() {
        try {
            if (!(start() && initialized.await(10, TimeUnit.SECONDS) && ready)) return null;
            synchronized (this) {
                if (closed) return null;
                Set<Voice> voices = engine.getVoices();
                if (voices == null) return null;
                List<byte[]> result = new ArrayList<>();
                for (Voice voice : voices) {
                    result.add(voice.getName().getBytes(StandardCharsets.UTF_8));
                }
                return result.toArray(new byte[0][]);
            }
        } catch (RuntimeException error) {
            Log.w("xanatoo", "Cannot list speech voices", error);
            return null;
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Pending requests are failed, so their synthesize calls return null without waiting for a
     * timeout.
     */
    synchronized void close() {
        closed = true;
        if (engine != null) engine.shutdown();
        initialized.countDown();
        for (String id : requests.keySet()) finish(id, false);
    }
}
