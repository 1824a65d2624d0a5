// Stand-in for the Nokia UI API's DeviceControl, a phone maker's device API that no registry
// serves: it drives no device, and prints one line a call with the values the phone was asked for.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
        System.out.println("DeviceControl.setLights: light " + num + ", level " + level);
    }

    public static void startVibra(int freq, long duration) {
        System.out.println("DeviceControl.startVibra: strength " + freq + ", " + duration + " ms");
    }
}
