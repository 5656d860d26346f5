/*
 * Converts between MIDI note numbers, frequencies and pitch names in equal temperament, with A at
 * 440 Hz as note 69. FreqToMIDInote and MIDInoteToFreq are inverses of each other. PitchIndex and
 * PitchOctave round a fractional note to the nearest integer and split it into a pitch class from
 * 0 to 11 and an octave, numbered so that note 60 falls in octave 4. getPitchName maps the class
 * to a letter with sharp or flat spelling, and getPitchNameAbsolute appends the octave.
 */
package com.ixvovio.analysis;

public class PitchName {
    private static final double concertA = 440.0;

    double PitchToFreq (int p, int octave) {
        return MIDInoteToFreq (PitchToMIDInote (p, octave));
    }

    public static double MIDInoteToFreq (double midinote) { // Equivalent frequency
        // Each semitone multiplies the frequency by the twelfth root of 2: note 81 gives 880 Hz,
        // and note 60 gives about 261.63 Hz.
        return concertA * Math.pow (2.0, (midinote-69.0)/12.0);
    }

    double PitchToMIDInote (int p, int octave) {
        // Example: pitch 9 in octave 4 gives 9 + 5 * 12 = 69, which is concert A.
        return p + (octave+1.0)*12.0;
    }

    public static double FreqToMIDInote (double freq) {
        return 69.0 + 12.0*(Math.log (freq/concertA) / Math.log (2.0));
    }

    public static int PitchIndex (double midinote) {
        // Rounds half away from zero: 69.6 becomes 70, giving index 10, and -1.2 becomes -1, which
        // adding 12 turns into 11.
        double rounding = (midinote < 0.0) ? -0.5 : 0.5;	// round up or down
        int n = (int) (midinote + rounding);              // normalize 0 - 11
        n %= 12;                                          // ...but deal
        if (n < 0) n += 12;                               // ...with negative
        return n;                                         // ...midi numbers
    }

    public static int PitchOctave (double midinote) {
        double rounding = (midinote < 0.0) ? -0.5 : 0.5;	// round up or down
        midinote += rounding;
        // Example: 60.4 + 0.5 = 60.9, and 60.9 / 12 truncates to 5, so after subtracting 1 the
        // octave is 4.
        return (int) (midinote / 12.0) - 1;
    }

    public static String getPitchName (double note, boolean prefb) {
        StringBuilder pitchname = new StringBuilder();

        switch (PitchIndex(note)) {
            case  0: pitchname.append ("C"); break;

            // When prefb is true the five black-key classes are spelled as flats such as Db;
            // otherwise they are spelled as sharps such as C#.
            case  1: if (prefb) {
                        pitchname.append ("D").append ("b");
                     } else {
                        pitchname.append ("C").append ("#");
                     }
                     break;

            case  2: pitchname.append ("D"); break;
            case  3: if (prefb) {
                         pitchname.append ("E").append ("b");
                     } else {
                         pitchname.append ("D").append ("#");
                     }
                     break;

            case  4: pitchname.append ("E"); break;
            case  5: pitchname.append ("F"); break;

            case  6: if (prefb) {
                        pitchname.append ("G").append ("b");
                     } else {
                         pitchname.append ("F").append ("#");
                     }
                     break;
            case  7: pitchname.append ("G"); break;

            case  8: if (prefb) {
                        pitchname.append ("A").append ("b");
                     } else {
                         pitchname.append ("G").append ("#");
                     }
                     break;

            case  9: pitchname.append ("A"); break;

            case 10: if (prefb) {
                        pitchname.append ("B").append ("b");
                     } else {
                         pitchname.append ("A").append ("#");
                     }
                     break;

            case 11: pitchname.append ("B"); break;
            }

        return pitchname.toString();
    }

    public static String getPitchNameAbsolute (double note, boolean prefb) {
        // Example: note 61 with prefb true gives "Db4".
        return String.format("%s%d", getPitchName(note, prefb), PitchOctave(note));
    }
}
