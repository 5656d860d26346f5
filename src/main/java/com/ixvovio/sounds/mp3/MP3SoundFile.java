/*
 * Loads MP3 audio by first decoding it to a temporary WAVE file and then handing that file to the
 * inherited WAVE loading steps. The factory reports the mp3 extension, creates instances, and
 * fills file list entries from the decoder's audio format without decoding the audio. Compute runs
 * DecodeFile while mInputFile still names the MP3. It then points mInputFile at the WAVE file
 * before opening it and building data and draw data. DecodeFile streams decoder output in 64 KB
 * chunks into a WavWriter, reporting progress and allowing cancellation.
 */
package com.ixvovio.sounds.mp3;

import android.util.Log;

import com.ixvovio.helper.Helper;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.sounds.AudioFormat;
import com.ixvovio.sounds.ISoundFactory;
import com.ixvovio.sounds.wav.WavWriter;

import java.io.File;
import java.io.IOException;

/**
 * Sound file that decodes an MP3 file into a temporary WAVE file
 * and loads its data from there.
 */
public class MP3SoundFile extends com.ixvovio.sounds.SoundFile {

    /**
     * getFiletype returns this array itself, so callers share it.
     */
    private static String[] extentions = new String[]{"mp3"};


    /**
     * reports supported extensions for this soundfile
     *
     * @return extensions string array
     */
    public static String[] getFiletype() {
        return extentions;
    }

    public static ISoundFactory getFactory() {
        return new ISoundFactory() {

            @Override
            public com.ixvovio.sounds.SoundFile create() {
                return new MP3SoundFile();
            }

            @Override
            public String[] getSupportedExtensions() {
                return getFiletype();
            }

            @Override
            public boolean FillFileListEntry(FileListEntry entry) {
                if (!entry.getFile().exists()) {
                    return false;
                }
                MP3Decoder mp3decoder = new MP3Decoder();
                if (!mp3decoder.open(entry.getFile())) {
                    return false;
                }
                // Frames, rate, channels and depth come from the decoder's format. The duration
                // below is 1000 * frames / rate in milliseconds, so 441000 frames at 44100 Hz
                // gives 10000 ms.
                entry.setFrames(mp3decoder.getAudioFormat().getFrames());
                entry.setSampleRate(mp3decoder.getAudioFormat().getSampleRate());
                entry.setChannels(mp3decoder.getAudioFormat().getChannels());
                entry.setBitDepth(mp3decoder.getAudioFormat().getBitdepth());

                //calculate duration
                entry.setDuration((long) (((double)1000 * entry.getFrames() / entry.getSampleRate())));
                mp3decoder.close();
                return true;
            }

            @Override
            public FileListEntry GetFileListEntry(String filename) {
                FileListEntry entry;
                entry = new FileListEntry(filename);
                // Returns null rather than a partial entry when the file is missing or cannot be
                // opened as MP3.
                if (FillFileListEntry(entry)) {
                    return entry;
                }
                return null;
            }
        };
    }

    private String mWavFile;

    /**
     * Create the MP3 sound file object
     *
     * @throws IOException
     */
    protected boolean Compute() throws IOException {
        Log.e("Compute loading...","stage 1");
        if (!DecodeFile()) {
            Log.e("Compute loading...","Error");
            return false;
        }
        Log.e("Compute loading...","stage 2");

        // DecodeFile read the MP3 through mInputFile, so it is replaced only afterwards; OpenFile
        // and the later steps then work on the WAVE file.
        mInputFile = new File(mWavFile);
        Log.e("Compute loading...","stage 3");
        OpenFile();
        Log.e("Compute loading...","stage 4");
        initAllData();
        Log.e("Compute loading...","stage 5");
        UpdateDrawData();
        Log.e("Compute loading...","stage 6");

        return true;
    }

    /**
     * decodes the input file into a temporary WAVE file in the decoder's audio format
     *
     * @return true if it was successful, false otherwise
     * @throws IOException
     */
    public boolean DecodeFile() throws IOException {

        MP3Decoder decoder = new MP3Decoder();
        if(!decoder.open(mInputFile)) {
            return false;
        }
        Log.e("DecodeFile loading...","stage 1");
        // The temporary name is made unique inside mTempDir, and mWavFile keeps it so Compute can
        // open the file after decoding.
        mWavFile = Helper.getUniqueName("doninn", "wav", mTempDir);
        // Used as the progress denominator against decoder.get_position().
        long inp_file_len = decoder.get_length();

        Log.e("DecodeFile loading...","stage 2");

        String wav_filename = mWavFile;

        AudioFormat audioFormat = decoder.getAudioFormat();
        // The WAVE header takes rate, channels and bit depth from the decoder, so the decoded
        // bytes can be written unchanged.
        WavWriter wavwriter = new WavWriter(wav_filename, audioFormat.getSampleRate(), audioFormat.getChannels(), audioFormat.getBitdepth());

        Log.e("DecodeFile loading...","stage 3");
        byte[] mp3_buffer = new byte[65536];
        int old_readsize=0;
        long start = System.currentTimeMillis();
        try {
        wavwriter.createWaveFile();
        while(true) {
            int readsize = decoder.decode(mp3_buffer);

            // A negative return from decode ends the loop.
            if (readsize < 0) {
                Log.e("DecodeFile loading...","break");
                break;
            }
            readsize-=old_readsize;
            if(readsize<0) {
                old_readsize=-readsize;
                continue;
            }

            if (mProgressListener != null) {
                boolean keepgoing = mProgressListener.reportProgress(decoder.get_position() * 1.0 / inp_file_len);
                // Stopping here still makes DecodeFile return true, with the WAVE holding only the
                // data decoded so far.
                if (!keepgoing) break;
            }
            wavwriter.write(mp3_buffer , old_readsize , readsize);
            old_readsize=0;
        }
        } finally {
        // Closes the decoder and finishes the WAVE file even when decoding or writing throws.
        decoder.close();

        wavwriter.closeWaveFile();
        }
        long end = System.currentTimeMillis();
        Log.d("mp3", "time to decode: "+(end-start));
        Log.e("DecodeFile loading...","stage 4");
        return true;
    }
}
