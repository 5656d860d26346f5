package com.ixvovio.effects;

/**
 * The leveler's silence-threshold choices: -20 dB to -80 dB in 5 dB steps, as spinner labels and
 * as linear amplitudes in the same order.
 */
public class LevelerEnums {
    private static final int NUM_CHOICES = 13;
    private static final int FIRST_DB = -20;
    private static final int STEP_DB = -5;

    static final double[] Db2Signal = new double[NUM_CHOICES];

    static {
        for (int i = 0; i < NUM_CHOICES; i++) {
            Db2Signal[i] = Math.pow(10.0, (FIRST_DB + i * STEP_DB) / 20.0);
        }
    }

    static String[] GetDbChoices() {
        String[] choices = new String[NUM_CHOICES];
        for (int i = 0; i < NUM_CHOICES; i++) {
            choices[i] = (FIRST_DB + i * STEP_DB) + " dB";
        }
        return choices;
    }
}
