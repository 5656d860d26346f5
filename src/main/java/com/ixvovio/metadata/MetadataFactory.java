/*
 * Chooses a tag reader from the last dot-separated part of the file name: MP4-family extensions
 * get NativeMetadataMP4, any other extension gets NativeMetadata, and a name with no dot, such as
 * "track", gets null.
 */
package com.ixvovio.metadata;

public class MetadataFactory
{
    public static IMetadataNative createMetadataReaderFromFile(String filename)
    {
        String[] str = filename.toLowerCase().split("\\.");

        if (str.length < 2)
            return null;

        String ext = str[str.length - 1];

        if (ext.equalsIgnoreCase("m4a") || ext.equalsIgnoreCase("aac")
                || ext.equalsIgnoreCase("m4b") || ext.equalsIgnoreCase("m4p")
                || ext.equalsIgnoreCase("mp4") || ext.equalsIgnoreCase("m4v")
                || ext.equalsIgnoreCase("mp4v"))
            return new NativeMetadataMP4();

        return new NativeMetadata();
    }
}
