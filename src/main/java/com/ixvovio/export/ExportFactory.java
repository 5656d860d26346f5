package com.ixvovio.export;

import com.ixvovio.export.aac.AacExportFragment;
import com.ixvovio.export.flac.FlacExportFragment;
import com.ixvovio.export.mp3.MP3ExportFragment;
import com.ixvovio.export.vorbis.VorbisExportFragment;
import com.ixvovio.export.wav.WavExportFragment;

import org.apache.commons.io.FilenameUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The registry of the formats the program writes, chosen by the extension of a file name (or a
 * bare ".ext"), ignoring case.
 */
public class ExportFactory {
    private static final IExportFactory[] sFactories = {
            WavExportFragment.getFactory(),
            MP3ExportFragment.getFactory(),
            FlacExportFragment.getFactory(),
            VorbisExportFragment.getFactory(),
            AacExportFragment.getFactory()
    };

    /**
     * The factory for the name's extension, or null when no format writes it.
     */
    public static IExportFactory createExportFromFile(String fileName) {
        String extension = FilenameUtils.getExtension(fileName);
        for (IExportFactory factory : sFactories) {
            for (String supported : factory.getSupportedExtensions()) {
                if (supported.equalsIgnoreCase(extension)) return factory;
            }
        }
        return null;
    }

    public static boolean isFilenameSupported(String fileName) {
        return createExportFromFile(fileName) != null;
    }

    /**
     * Every extension written, without the dot, in the order of the codec list.
     */
    public static String[] getSupportedExtensions() {
        ArrayList<String> extensions = new ArrayList<>();
        for (IExportFactory factory : sFactories) {
            Collections.addAll(extensions, factory.getSupportedExtensions());
        }
        return extensions.toArray(new String[0]);
    }
}
