package com.ixvovio.sounds;

import com.ixvovio.sounds.ffmpeg.FfmpegSoundFile;
import com.ixvovio.sounds.flac.FlacSoundFile;
import com.ixvovio.sounds.mp3.MP3SoundFile;
import com.ixvovio.sounds.ogg.VorbisSoundFile;
import com.ixvovio.sounds.opus.OpusSoundFile;
import com.ixvovio.sounds.snd.SndfSoundFile;
import com.ixvovio.sounds.wav.WavReader;
import com.ixvovio.sounds.wav.WavSoundFile;
import com.ixvovio.sounds.wv.WavPackSoundFile;

import java.io.File;
import java.io.IOException;

/**
 * The registry of the formats the program reads, chosen by the file's extension.
 */
public class SoundFactory {
    // The first factory that lists an extension wins: WAV goes to WavSoundFile, read in place.
    private static final ISoundFactory[] sFactories = {
            WavSoundFile.getFactory(),
            MP3SoundFile.getFactory(),
            VorbisSoundFile.getFactory(),
            OpusSoundFile.getFactory(),
            WavPackSoundFile.getFactory(),
            FlacSoundFile.getFactory(),
            SndfSoundFile.getFactory(),
            FfmpegSoundFile.getFactory()
    };

    private static String getExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot < fileName.lastIndexOf(File.separatorChar)) return null;
        return fileName.substring(dot + 1);
    }

    private static ISoundFactory findFactory(String extension, int from) {
        for (int i = from; i < sFactories.length; i++) {
            for (String supported : sFactories[i].getSupportedExtensions()) {
                if (supported.equalsIgnoreCase(extension)) return sFactories[i];
            }
        }
        return null;
    }

    public static boolean isFilenameSupported(String fileName) {
        String extension = getExtension(fileName);
        return extension != null && findFactory(extension, 0) != null;
    }

    /**
     * The factory for the file, or null when no format lists its extension. A WAV that WavReader
     * can't read (not plain PCM) goes to the next factory that lists "wav".
     */
    public static ISoundFactory getFactoryForFile(String fileName) {
        String extension = getExtension(fileName);
        if (extension == null) return null;
        ISoundFactory factory = findFactory(extension, 0);
        if (factory == sFactories[0] && !isReadableWav(new File(fileName))) {
            return findFactory(extension, 1);
        }
        return factory;
    }

    private static boolean isReadableWav(File file) {
        WavReader reader = new WavReader(file);
        try {
            reader.Open();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                reader.CloseFile();
            } catch (IOException ignored) {
            }
        }
    }
}
