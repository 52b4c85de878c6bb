// Stand-in for Nokia's Sound, the phone's tone player (a device):
// it keeps its data; play and stop make no sound.
package com.nokia.mid.sound;

public class Sound {

    private final byte[] data;
    private final int type;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    /**
     * Ignores loop, which Nokia's Sound takes as a repeat count.
     */
    public void play(int loop) {
    }

    public void stop() {
    }
}
