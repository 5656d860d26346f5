/*
 * Finds which sample rates from a fixed list AudioTrack accepts for 16-bit mono or stereo output
 * and caches that list. It then derives an integer factor relating an input rate to those rates.
 */
package com.ixvovio.sounds;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.List;

public class SampleRate {

    public static int[] validSampleRates = new int[] { 8000, 11025, 12000, 16000,
            22050, 24000, 32000, 37800, 44056, 44100, 47250, 48000, 50000, 50400,
            88200, 96000, 176400, 192000, 352800, 2822400 };
    /**
     * Filled on the first call, for whichever channel count came first; later calls return it
     * whatever outChannels is.
     */
    private static int[] supportedSampleRates = null;

    public static int[] getSupportedSampleRates(int outChannels){
        if (supportedSampleRates != null)
            return supportedSampleRates;

        ArrayList<Integer> sampleRateList = new ArrayList<>();

        for (int i = 0; i < validSampleRates.length; i++){
            int bufferSize = 0;
            if (outChannels == 1)
                bufferSize = AudioTrack.getMinBufferSize(validSampleRates[i], AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            else
                bufferSize = AudioTrack.getMinBufferSize(validSampleRates[i], AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

            // A rate is kept only when getMinBufferSize returns a positive size rather than an
            // error code.
            if (bufferSize != AudioTrack.ERROR_BAD_VALUE && bufferSize != AudioTrack.ERROR && bufferSize > 0){
                sampleRateList.add(validSampleRates[i]);
            }
        }

        supportedSampleRates = convertIntegers(sampleRateList);
        return supportedSampleRates;
    }

    public static int[] convertIntegers(List<Integer> integers)
    {
        int[] ret = new int[integers.size()];
        for (int i=0; i < ret.length; i++)
        {
            ret[i] = integers.get(i).intValue();
        }
        return ret;
    }

    /**
     * return value = sampleRate/upSampleRate == n where n is integer or 0 if sampleRate isn't integer multiple
     * or sampleRate < min(upSampleRate)
     */
    public static int getSampleRateFactor(int outChannels, int sampleRate){
        // The list keeps the ascending order of validSampleRates, so index 0 is the minimum and
        // the last entry the maximum; an empty list makes upSampleRate[0] throw.
        int[] upSampleRate = getSupportedSampleRates(outChannels);

        int len = upSampleRate.length;
        int minSampleRate = upSampleRate[0];
        int maxSampleRate = upSampleRate[len - 1];

        if (sampleRate < minSampleRate)
            return 0;

        // Above the maximum, the scan starts at the highest supported rate and returns the
        // quotient for the first exact divisor: 384000 with 192000 as the largest divisor gives 2.
        if (sampleRate > maxSampleRate){

            int i;
            for (i = len - 1; i >= 0; i--){

                if (sampleRate % upSampleRate[i] == 0){
                    return sampleRate/upSampleRate[i];
                }
            }

            // i is negative only when no divisor matched, so this returns 0.
            if (i < 0)
                return 0;
        }

        // Rates inside the supported range return 1, whether or not they are in the list.
        return 1;
    }
}
