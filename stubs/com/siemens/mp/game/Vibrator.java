/*
 * Stand-in for the Siemens phone's vibration motor (com.siemens.mp.game.Vibrator), a device that
 * no registry serves. It only reports each request on standard output.
 */
package com.siemens.mp.game;

public class Vibrator {

    /** Reports one vibration of the given duration in milliseconds. */
    public static void triggerVibrator(int duration) {
        System.out.println("Vibrator: " + duration + " ms");
    }
}
