/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. Backlight and vibrator
 * are devices the emulator does not have, so these calls do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }

    public static void startVibra(int freq, long duration) {
    }

    public static void stopVibra() {
    }
}
