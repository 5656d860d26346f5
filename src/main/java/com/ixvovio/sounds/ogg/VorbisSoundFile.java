/*
 * Loads Ogg Vorbis audio by decoding it to a temporary WAVE file and then running the inherited
 * WAVE loading steps on it. The factory reports the ogg extension and fills file list entries from
 * the decoder's audio format. Compute runs DecodeFile while mInputFile names the Ogg file. It then
 * repoints mInputFile at the WAVE file before opening it and building data and draw data.
 */
package com.ixvovio.sounds.ogg;

import android.util.Log;

import com.ixvovio.helper.Helper;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.sounds.AudioFormat;
import com.ixvovio.sounds.ISoundFactory;
import com.ixvovio.sounds.wav.WavWriter;

import java.io.File;
import java.io.IOException;

/**
 * Sound file that decodes an OGG Vorbis file into a temporary WAVE file
 * and loads its data from there.
 */
public class VorbisSoundFile extends com.ixvovio.sounds.SoundFile {

    private static String[] extentions = new String[]{"ogg"};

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
                return new VorbisSoundFile();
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
                VorbisDecoder vorbisdecoder = new VorbisDecoder();
                if (!vorbisdecoder.open(entry.getFile())) {
                    return false;
                }
                // The duration below is 1000 * frames / sample rate in milliseconds, so 88200
                // frames at 44100 Hz gives 2000 ms.
                entry.setFrames(vorbisdecoder.getAudioFormat().getFrames());
                entry.setSampleRate(vorbisdecoder.getAudioFormat().getSampleRate());
                entry.setChannels(vorbisdecoder.getAudioFormat().getChannels());
                entry.setBitDepth(vorbisdecoder.getAudioFormat().getBitdepth());

                //calculate duration
                entry.setDuration((long) (((double)1000 * entry.getFrames() / entry.getSampleRate())));
                vorbisdecoder.close();
                return true;
            }

            @Override
            public FileListEntry GetFileListEntry(String filename) {
                FileListEntry entry;
                entry = new FileListEntry(filename);
                if (FillFileListEntry(entry)) {
                    return entry;
                }
                return null;
            }
        };
    }

    private String mWavFile;

    /**
     * Create the OGG sound file object
     *
     * @throws IOException
     */
    protected boolean Compute() throws IOException {
        if (!DecodeFile()) {
            return false;
        }
        // Must follow DecodeFile, which reads the Ogg source through mInputFile.
        mInputFile = new File(mWavFile);
        OpenFile();
        initAllData();
        UpdateDrawData();
        return true;
    }
    public boolean DecodeFile() throws IOException {

        VorbisDecoder decoder = new VorbisDecoder();
        if(decoder.open(mInputFile)==false) {
            return false;
        }
        mWavFile = Helper.getUniqueName("doninn", "wav", mTempDir);
        // Progress divides decoder.get_position() by this file size in bytes, so position 250000
        // in a 1000000 byte file reports 0.25.
        long inp_file_len = mInputFile.length();
        String wav_filename = mWavFile;

        AudioFormat audioFormat = decoder.getAudioFormat();
        long start = System.currentTimeMillis();
        try {
        // The nested try blocks close the writer first and the decoder last. The decoder is still
        // closed if creating the writer throws.
        WavWriter wavwriter = new WavWriter(wav_filename, audioFormat.getSampleRate(), audioFormat.getChannels(), audioFormat.getBitdepth());
        try {
        wavwriter.createWaveFile();

        byte[] ogg_buffer = new byte[65536];
        while(true) {

            int readsize = decoder.decode(ogg_buffer);

            // A zero or negative return from decode ends the loop, so an empty read counts as the
            // end of the stream.
            if (readsize <= 0) {
                break;
            }

            if (mProgressListener != null) {

                boolean keepgoing = mProgressListener.reportProgress(decoder.get_position() * 1.0 / inp_file_len);
                // Stopping early still returns true, with the WAVE holding only the chunks written
                // before the stop.
                if (!keepgoing) break;
            }
            wavwriter.write(ogg_buffer , 0 , readsize);
        }

        } finally {
            wavwriter.closeWaveFile();
        }
        long end = System.currentTimeMillis();
        Log.d("ogg", "time to decode: "+(end-start));
        } finally {
            decoder.close();
        }
        return true;
    }
}
