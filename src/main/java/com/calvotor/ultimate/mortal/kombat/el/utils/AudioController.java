package com.calvotor.ultimate.mortal.kombat.el.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.droidhits.genesisdroid.Emulator;

/**
 * Plays the emulator's sound (44100 Hz, 16-bit stereo) through one AudioTrack, made on the first resume; nothing
 * is written while paused.
 */
public final class AudioController {
    private static AudioTrack track;

    private AudioController() {
    }

    /** Writes the samples of one frame while playing. */
    public static synchronized void write(short[] samples, int count) {
        // Samples that arrive while paused, or before the first resume, are dropped.
        if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && count > 0) {
            track.write(samples, 0, count);
        }
    }

    public static synchronized void pause() {
        if (track != null) {
            track.pause();
        }
    }

    /** Starts playing, creating the track on first use. */
    public static synchronized void resume() {
        if (track == null) {
            // At least four frames of sound: SOUND_SAMPLES shorts times 2 bytes times 4.
            int size = Math.max(AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT), Emulator.SOUND_SAMPLES * 2 * 4);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        }
        track.play();
    }

    public static synchronized void release() {
        if (track != null) {
            track.release();
            // Cleared so the next resume creates a new track.
            track = null;
        }
    }
}
