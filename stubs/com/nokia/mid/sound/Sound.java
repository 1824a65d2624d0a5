// Stand-in for the Nokia UI API's Sound, a phone maker's device API that no registry serves: it
// plays nothing, and prints one line a call with the values the phone was asked for.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private final String what;

    public Sound(byte[] data, int type) {
        what = data.length + " bytes";
        System.out.println("Sound: " + what + ", format " + type);
    }

    public Sound(int freq, long duration) {
        what = "tone " + freq + " Hz";
        System.out.println("Sound: " + what + ", " + duration + " ms");
    }

    public void play(int loop) {
        System.out.println("Sound.play: " + what + ", loop " + loop);
    }

    public void stop() {
        System.out.println("Sound.stop: " + what);
    }

    public void setGain(int gain) {
        System.out.println("Sound.setGain: " + what + ", gain " + gain);
    }
}
