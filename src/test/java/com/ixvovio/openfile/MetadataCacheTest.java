/*
 * Robolectric tests that write WAV files into a temporary storage folder, tag some of them through
 * NativeMetadata, launch the browser on that folder and read the rows back through Screen's
 * helpers. Preferences are committed before a launch so that the start reads them. The cache is
 * checked in two ways: directly through the CacheDBHelper singleton, and through the activity's
 * own list of entries.
 */
package com.ixvovio.openfile;

import static com.ixvovio.openfile.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.ixvovio.OpenFileActivity;
import com.ixvovio.R;
import com.ixvovio.Start;
import com.ixvovio.metadata.Metadata;
import com.ixvovio.metadata.NativeMetadata;
import com.ixvovio.openfile.db_cache.CacheDBHelper;
import com.ixvovio.openfile.recyclerview.FileListEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Tag titles in the rows, and the metadata cache that keeps them between starts. */
@RunWith(RobolectricTestRunner.class)
public class MetadataCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a one-second WAV and tags it with artist "Band", album "First album" and the given
     * title; the assert fails the test here if the tags cannot be written, rather than later at a
     * row.
     */
    private static File tagged(File dir, String name, String title) throws Exception {
        File file = wav(dir, name, 1);
        assertTrue(new NativeMetadata().setMetadata(file, new Metadata("Band", title, "First album", null, null, 1, 2020, null)));
        return file;
    }

    @Test
    public void tagTitlesShowInsteadOfNamesWhenTheSettingIsOn() throws Exception {
        File root = tmp.newFolder("storage");
        tagged(root, "track01.wav", "Morning");
        wav(root, "plain.wav", 1);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("use_metadata_in_name", true).commit();

        OpenFileActivity activity = Start.launch(root);
        // The untagged file keeps its file name, while the tagged one shows its artist, a dash and
        // its title.
        assertEquals(Arrays.asList("plain.wav", "Band - Morning"), names(activity));
    }

    @Test
    public void theCacheKeepsTagsBetweenStartsAndDropsOnlyGoneFilesOfTheFolder() throws Exception {
        File root = tmp.newFolder("storage");
        File music = new File(root, "Music");
        File a = tagged(music, "a.wav", "Noon");
        File b = wav(music, "b.wav", 1);
        File c = wav(new File(root, "Music2"), "c.wav", 1);

        // Opening Music2 before Music puts c.wav in the cache too, so the refresh below can show
        // that it leaves entries of another folder alone.
        OpenFileActivity activity = Start.launch(root);
        tap(activity, "Music2");
        activity.onBackPressed();
        Start.settle();
        tap(activity, "Music");
        CacheDBHelper cache = CacheDBHelper.getInstance();
        assertEquals("First album", cache.findMediaData(a.getPath()).getAlbum());
        assertNotNull(cache.findMediaData(b.getPath()));
        assertNotNull(cache.findMediaData(c.getPath()));

        assertTrue(b.delete());
        // Refreshing Music after b.wav is deleted must remove b's entry only; a in the same folder
        // and c in Music2 stay.
        menu(activity, R.id.menu_refresh);
        assertNull(cache.findMediaData(b.getPath()));
        assertNotNull(cache.findMediaData(a.getPath()));
        assertNotNull(cache.findMediaData(c.getPath()));

        // The next start reads the rows' tags from the cache.
        activity.finish();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("use_metadata_in_name", true).putString("homeDir", music.getPath()).commit();
        OpenFileActivity next = Start.launch(root);
        assertEquals(Arrays.asList("Band - Noon"), names(next));
        // The first entry of the activity's private list is read by reflection, so that its
        // isCached flag and album can be checked directly.
        java.lang.reflect.Field field = OpenFileActivity.class.getDeclaredField("files");
        field.setAccessible(true);
        FileListEntry entry = (FileListEntry) ((List<?>) field.get(next)).get(0);
        assertTrue(entry.isCached());
        assertEquals("First album", entry.getAlbum());
    }

    @Test
    public void rowsFilledFromTheCacheShowTheirLengthAndTagOnALaterStart() throws Exception {
        File root = tmp.newFolder("storage");
        tagged(root, "a.wav", "Noon");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("use_metadata_in_name", true).commit();
        // The first launch is finished at once; it only fills the cache for the second launch.
        Start.launch(root).finish();

        OpenFileActivity next = Start.launch(root);
        // The details show the size followed by the length, where 00:01 is the one second that
        // wav() writes.
        assertEquals("16.76 KB  00:01", details(next, "Band - Noon"));
    }
}
