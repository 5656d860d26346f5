/*
 * Reads an audio file's tags into a Metadata and writes a Metadata back to the file.
 */
package com.ixvovio.metadata;

import java.io.File;

public interface IMetadataNative
{
    public Metadata getMetadata(File file);

    public boolean setMetadata(File file, Metadata metadata);
}
