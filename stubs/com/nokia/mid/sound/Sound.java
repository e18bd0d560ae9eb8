/*
 * Stand-in for Nokia's sound API (com.nokia.mid.sound): the phone's speaker is a device,
 * so this plays nothing and is never busy playing.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int format) {
    }

    /**
     * The gain is ignored here, while Nokia's Sound sets the playback volume from it.
     */
    public void setGain(int gain) {
    }

    public void play(int loop) {
    }

    public int getState() {
        return 1;
    }
}
