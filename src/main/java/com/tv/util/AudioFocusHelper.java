/*
 * Wraps the system AudioManager to request and release audio focus on the music stream for a
 * listener the caller supplies. requestFocus stores the listener and records in focusGranted
 * whether the request was granted. abandonFocus later releases focus with that stored listener, so
 * it is meant to follow a requestFocus call.
 */
package com.tv.util;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

public class AudioFocusHelper {

    private final static String TAG = "c";
    private final Context context;
    private boolean focusGranted = false;
    private AudioManager.OnAudioFocusChangeListener focusListener;

    public AudioFocusHelper(Context context) {
        this.context = context;
    }

    public boolean requestFocus(AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener) {

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Remember the listener so abandonFocus releases the same request
        focusListener = onAudioFocusChangeListener;
        // A missing AudioManager yields 0, which is not AUDIOFOCUS_REQUEST_GRANTED, so the request
        // counts as failed.
        final int result = audioManager != null
                ? audioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                : 0;

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            focusGranted = true;
            Log.d(TAG, ">>>>>>>>>>>>>  AUDIO FOCUS GRANTED <<<<<<<<<<<<<<<<<<<<<<<<");
        } else {
            focusGranted = false;
            Log.e(TAG, ">>>>>>>>>>>>> FAILED TO GET AUDIO FOCUS <<<<<<<<<<<<<<<<<<<<<<<<");
        }
        return focusGranted;
    }

    public void abandonFocus() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;
        int result = audioManager.abandonAudioFocus(focusListener);
        // focusGranted is cleared only when the release succeeds; if the release fails, it keeps
        // its previous value.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            focusGranted = false;
        } else Log.e(TAG, ">>>>>>>>>>>>> FAILED TO ABANDON AUDIO FOCUS <<<<<<<<<<<<<<<<<<<<<<<<");
    }
}
