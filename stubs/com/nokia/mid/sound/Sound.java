// Stands in for the Nokia UI API's tone player, a device of the handset: a plain stand-in that
// takes the game's clips and plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
