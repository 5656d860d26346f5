/*
 * Loads any of the listed formats by decoding it through FfmpegDecoder into a temporary WAV file,
 * then lets the base SoundFile open that WAV as its input. DecodeFile drives the decoder; each
 * chunk of decoded audio returns through onWrite, which reports progress, converts float samples
 * to the target width when needed and appends them to the shared waveWriter. bytewidth and
 * waveWriter must be set before decode starts, since onWrite reads both.
 */
package com.ixvovio.sounds.ffmpeg;

import android.util.Log;

import com.ixvovio.helper.Helper;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.sounds.AudioFormat;
import com.ixvovio.sounds.ISoundFactory;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavReader;
import com.ixvovio.sounds.wav.WavWriter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * FFmpeg implementation of {@link SoundFile},
 * which decodes the input into a temporary wav file
 */
public class FfmpegSoundFile extends SoundFile implements FfmpegDecoder.FfmpedDecoderListener{
    private static String[] extentions = new String[]{"aac", "ac3", "avi", "m4a", "mkv", "mov", "mp2", "mp4", "rm", "wma","wmv", "amr","3gp","flv","gsm"};

    public static ISoundFactory getFactory() {
        return new ISoundFactory() {
            @Override
            public SoundFile create() {
                return new FfmpegSoundFile();
            }

            @Override
            public String[] getSupportedExtensions() {
                return FfmpegSoundFile.getFiletype();
            }

            @Override
            public boolean FillFileListEntry(FileListEntry entry) {
                // Reads only the header, without decoding, to fill the list entry.
                if(!entry.getFile().exists())
                    return false;
                FfmpegDecoder dec = new FfmpegDecoder();
                if(!dec.readhead(entry.getFile().getAbsolutePath()))
                    return false;
                else {
                    entry.setFrames(dec.getAudioFormat().getFrames());
                    entry.setSampleRate(dec.getAudioFormat().getSampleRate());
                    entry.setChannels(dec.getAudioFormat().getChannels());
                    entry.setBitDepth(dec.getAudioFormat().getBitdepth());
                    // Duration in milliseconds from frames and sample rate; e.g. 441000 frames at
                    // 44100 Hz gives 10000.
                    entry.setDuration((long)(1000.0 * entry.getFrames() / entry.getSampleRate()));
                    return true;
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

    FfmpegDecoder decoder;

    private String mWavFile;
    private long mInputFileSize;
    public FfmpegSoundFile() {
    }

    @Override
    protected boolean Compute() throws IOException {
        if (!DecodeFile()) return false;

        // The input is swapped to the decoded WAV only after DecodeFile, which still needs the
        // original file's path and size.
        mInputFile = new File(mWavFile);

        OpenFile();
        initAllData();
        UpdateDrawData();

        return true;
    }

    public boolean DecodeFile() throws IOException {
        decoder = new FfmpegDecoder(this);
        long time = System.currentTimeMillis();
        // The original file's byte size is the denominator for progress in onWrite.
        mInputFileSize = mInputFile.length();
        if(!decoder.open(mInputFile)){
            return false;
        }

        final AudioFormat audioFormat = decoder.getAudioFormat();
        try {
            mWavFile = Helper.getUniqueName("doninn", "wav", mTempDir);

            waveWriter = new WavWriter(mWavFile, audioFormat.getSampleRate(), audioFormat.getChannels(), audioFormat.getBitdepth());
            waveWriter.createWaveFile();
        } catch (IOException e) {
            decoder.close();
            throw e;
        }

        // Bit depth in bytes per sample, e.g. 24 bits gives 3.
        bytewidth = audioFormat.getBitdepth() / 8;

        boolean ok = decoder.decode();

        // Closed whatever decode returned; the WAV is finalized afterwards.
        decoder.close();

        time = System.currentTimeMillis() - time;


        if(null != waveWriter) {
            waveWriter.closeWaveFile();
        }

        Log.d("ffmpeg", "time to decode: " + time);

        return ok;

    }

    //callback from ffmpeg
    int bytewidth;
    WavWriter waveWriter;

    final int DECODER_WRITE_STATUS_CONTINUE = 0;
    final int DECODER_WRITE_STATUS_ABORT = 1;

    public int onWrite(long position, byte[] out_buff,int len) {
        try {
            if (mProgressListener != null) {
                // Progress is the position divided by the input file's byte size; a false from the
                // listener aborts decoding.
                if (!mProgressListener.reportProgress(position * 1.0 / mInputFileSize)) {
                    return DECODER_WRITE_STATUS_ABORT;
                }
            }

            // Samples are read as little-endian 32-bit floats unless the width is 2 bytes, in
            // which case the bytes are written unchanged.
            if(bytewidth != 2) {
                int count = len / 4;
                ByteBuffer bb = ByteBuffer.wrap(out_buff).order(ByteOrder.LITTLE_ENDIAN);
                float[] floats = new float[count];
                for (int i = 0; i < floats.length; i++) {
                    floats[i] = bb.getFloat();
                }

                WavReader.f2byte_array(bytewidth, floats, count, out_buff, 0);
                // The byte length shrinks or stays: 4096 bytes hold 1024 floats, which at 3 bytes
                // each leave 3072.
                len = count * bytewidth;
            }

            waveWriter.write(out_buff, 0, len);

        } catch (IOException e) {
            // A write failure aborts decoding instead of throwing into the native caller.
            return DECODER_WRITE_STATUS_ABORT;
        }


        return DECODER_WRITE_STATUS_CONTINUE;
    }
}
