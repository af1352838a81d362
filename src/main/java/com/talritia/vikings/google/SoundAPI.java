/*
 * Wraps one Android MediaPlayer for a raw resource: load() replaces it, play() restarts it, and
 * stop() and unload() end it, with playback errors ignored.
 */
package com.talritia.vikings.google;

import android.media.MediaPlayer;

public class SoundAPI {

    private MediaPlayer player;

    public void load(int _tone, int _len, int raw) {
        // Any earlier player is stopped and released first.
        unload();
        // MediaPlayer.create returns null on failure, leaving play, stop and unload doing nothing.
        player = MediaPlayer.create(MainMIDlet.midlet, raw);
    }

    public void unload() {
        stop();
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }

    public void play(int start, int end, boolean loop) {
        // Stopping first puts the player in the stopped state, which needs prepare() before
        // start() can run again.
        stop();
        if (player != null) {
            try {
                player.setLooping(loop);
                player.prepare();
                player.start();
            } catch (Throwable e) {
            }
        }
    }

    public boolean is_playing() {
        // A sound never loaded, or unloaded, is not playing.
        return player != null && player.isPlaying();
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
