package com.talritia.vikings.google;

import android.media.MediaPlayer;

/**
 * Wraps one MediaPlayer per sound; the tone, length and range parameters are ignored.
 */
public class SoundAPI {

    private MediaPlayer player;

    public void load(int _tone, int _len, int raw) {
        // Replaces any earlier player without stopping or releasing it.
        player = MediaPlayer.create(MainMIDlet.midlet, raw);
    }

    public void unload() {
        stop();
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            // Drops the reference only; release() is never called.
            player = null;
        }
    }

    public void play(int start, int end, boolean cicle) {
        stop();
        if (player != null) {
            try {
                player.setLooping(cicle);
                // Called after stop(); MediaPlayer needs prepare before it can start again.
                player.prepare();
                player.start();
            } catch (Throwable e) {
            }
        }
    }

    public boolean is_playing() {
        // Throws if the sound was never loaded or was unloaded, as player is then null.
        return player.isPlaying();
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable e) {
            }
        }

    }
}
