/*
 * Loads FLAC files by decoding them through the native FLAC decoder into a temporary WAV file,
 * which then becomes the input the base SoundFile opens and draws. The decoder reports each
 * decoded block to onWrite, which creates the WAV writer on the first block, reports progress and
 * appends the samples.
 */
package com.ixvovio.sounds.flac;

import android.util.Log;

import com.ixvovio.helper.Helper;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.sounds.AudioFormat;
import com.ixvovio.sounds.ISoundFactory;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavWriter;

import java.io.File;
import java.io.IOException;

/**
 * FLAC implementation of {@link SoundFile},
 * which decodes the input into a temporary wav file
 */
public class FlacSoundFile extends SoundFile implements FlacDecoder.DecoderListener{
    private static String[] extentions = new String[]{"flac"};

    public static ISoundFactory getFactory() {
        return new ISoundFactory() {
            @Override
            public SoundFile create() {
                return new FlacSoundFile();
            }

            @Override
            public String[] getSupportedExtensions() {
                return FlacSoundFile.getFiletype();
            }

            @Override
            public boolean FillFileListEntry(FileListEntry entry) {
                if(!entry.getFile().exists())
                    return false;
                FlacDecoder dec = new FlacDecoder();
                if(!dec.readhead(entry.getFile().getAbsolutePath()))
                    return false;
                else {
                    if(dec.getAudioFormat() != null) {
                        entry.setFrames(dec.getAudioFormat().getFrames());
                        entry.setSampleRate(dec.getAudioFormat().getSampleRate());
                        entry.setChannels(dec.getAudioFormat().getChannels());
                        entry.setBitDepth(dec.getAudioFormat().getBitdepth());
                        // Duration in milliseconds is frames times 1000 over the sample rate.
                        entry.setDuration((long)(1000.0 * entry.getFrames() / entry.getSampleRate()));
                        return true;
                    } else {
                        return false;
                    }
                }
            }

            @Override
            public FileListEntry GetFileListEntry(String filepath) {
                FileListEntry entry = new FileListEntry(filepath);
                if(FillFileListEntry(entry))
                    return entry;
                return null;
            }

        };
    }

    public static String[] getFiletype() {
        return extentions;
    }

    FlacDecoder decoder;

    public FlacSoundFile() {
    }

    private String mWavFile;
    @Override
    protected boolean Compute() throws IOException {
        if(!DecodeFile()){
            return false;
        }

        // The original path is replaced only after decoding, since decode reads it; the base class
        // then opens the WAV.
        mInputFile = new File(mWavFile);

        OpenFile();
        initAllData();
        UpdateDrawData();

        return true;
    }

    public boolean DecodeFile() throws IOException {
        decoder = new FlacDecoder(this);
        long time = System.currentTimeMillis();
        // decode blocks until the whole file is decoded, calling onWrite for each decoded block.
        boolean ok = decoder.decode(mInputFile);
        time = System.currentTimeMillis() - time;

        // The writer exists only if at least one block arrived, so the check avoids closing a
        // writer that was never made.
        if(null != waveWriter) {
            waveWriter.closeWaveFile();
        }

        Log.d("flac", "time to decode: " + time);
        return ok;
    }

    //callback from native FLAC code
    WavWriter waveWriter;

    final int FLAC__STREAM_DECODER_WRITE_STATUS_CONTINUE = 0;
    final int FLAC__STREAM_DECODER_WRITE_STATUS_ABORT = 1;

    public int onWrite(int data, int[] out_buff, int channels) {
        try {
            if(data == 0) {
                // The WAV is created on the block at position 0, since the audio format is only
                // known once the decoder's metadata callback has run.
                mWavFile = Helper.getUniqueName("doninn", "wav", mTempDir);
                final AudioFormat audioFormat = decoder.getAudioFormat();
                waveWriter = new WavWriter(mWavFile, audioFormat.getSampleRate(), audioFormat.getChannels(), audioFormat.getBitdepth());
                waveWriter.createWaveFile();
            }

            if(mProgressListener != null) {
                // Progress is the frame position over total frames; e.g. 22050 of 441000 gives
                // 0.05.
                if(!mProgressListener.reportProgress(data * 1.0 / decoder.getAudioFormat().getFrames())) {
                    return FLAC__STREAM_DECODER_WRITE_STATUS_ABORT;
                }
            }

            // A failed write aborts decoding through the status code returned to the native
            // decoder.
            if(!waveWriter.writeIntByChannels(out_buff, 0, channels)) {
                return FLAC__STREAM_DECODER_WRITE_STATUS_ABORT;
            }
        } catch (IOException e) {
            // I/O errors also abort rather than propagate into the native decoder.
            return FLAC__STREAM_DECODER_WRITE_STATUS_ABORT;
        }

        return FLAC__STREAM_DECODER_WRITE_STATUS_CONTINUE;
    }
}
