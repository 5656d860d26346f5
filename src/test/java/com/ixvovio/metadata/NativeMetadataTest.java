/*
 * Round-trips tags through the readers MetadataFactory picks by file name: a tag set is written
 * with setMetadata and read back with getMetadata on the same object. The sample files come from
 * ffmpeg's built-in sine source, and ffmpeg chooses the container from the extension. One test
 * covers MP3 with album art, the other M4A without it.
 */
package com.ixvovio.metadata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Tags written as a save writes them (MetadataFactory by the file name, then setMetadata) read back. */
@RunWith(RobolectricTestRunner.class)
public class NativeMetadataTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File tone(String name) throws Exception {
        File out = new File(tmp.getRoot(), name);
        // One second of a 440 Hz sine from ffmpeg's lavfi input, so no source file is needed; the
        // extension of out decides the format.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=1",
                out.getPath()).redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes());
        assertEquals(log, 0, p.waitFor());
        return out;
    }

    @Test
    public void mp3TagsAndAlbumArtReadBack() throws Exception {
        File mp3 = tone("tone.mp3");
        IMetadataNative tags = MetadataFactory.createMetadataReaderFromFile(mp3.getName());
        // The factory chooses by name alone, so ".mp3" must give NativeMetadata, and ".m4a" below
        // must give NativeMetadataMP4.
        assertTrue(tags instanceof NativeMetadata);
        assertEquals("", tags.getMetadata(mp3).getTitle());   // absent: empty, not null

        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 0};
        // The artist mixes a non-ASCII letter with a surrogate pair, so the round trip covers
        // characters outside ASCII and outside the 16-bit range; setMetadata reports success with
        // true.
        assertTrue(tags.setMetadata(mp3, new Metadata("Ärtist \uD83C\uDFB5", "Title", "Album", "Comment", "Jazz", 7, 2021, png)));

        Metadata read = tags.getMetadata(mp3);
        assertEquals("Ärtist \uD83C\uDFB5", read.getArtist());
        assertEquals("Title", read.getTitle());
        assertEquals("Album", read.getAlbum());
        assertEquals("Comment", read.getComment());
        assertEquals("Jazz", read.getGenre());
        assertEquals(7, read.getTrack());
        assertEquals(2021, read.getYear());
        // The art bytes must come back identical in length and content.
        assertArrayEquals(png, read.getAlbumArt());
        // Bitrate is not among the written tags; a positive value shows it is read from the audio
        // itself.
        assertTrue(read.getBitrate() > 0);
    }

    @Test
    public void m4aTagsReadBackThroughNativeMetadataMP4() throws Exception {
        File m4a = tone("tone.m4a");
        IMetadataNative tags = MetadataFactory.createMetadataReaderFromFile(m4a.getName());
        assertTrue(tags instanceof NativeMetadataMP4);
        assertTrue(tags.setMetadata(m4a, new Metadata("Artist", "Title", "Album", "Comment", "Jazz", 3, 1999, null)));

        Metadata read = tags.getMetadata(m4a);
        assertEquals("Artist", read.getArtist());
        assertEquals("Title", read.getTitle());
        assertEquals("Album", read.getAlbum());
        assertEquals("Comment", read.getComment());
        assertEquals("Jazz", read.getGenre());
        assertEquals(3, read.getTrack());
        assertEquals(1999, read.getYear());
        // Writing null art leaves none, and reading it back gives null rather than an empty array.
        assertNull(read.getAlbumArt());
    }
}
