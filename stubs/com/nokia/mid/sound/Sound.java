/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The speaker is a device the
 * emulator does not have: nothing is played, so a sound is always stopped.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int FORMAT_TONE   = 1;

    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }

    public int getState() {
        return SOUND_STOPPED;
    }
}
