/*
 * Checks the recorder's analyse page under Robolectric with a mono 440 Hz Tone behind the shadow
 * AudioRecord. It switches to the page, records with the page's own buttons, and draws the
 * InstrumentPanel into a 512×100 bitmap to find the highest green bar and its frequency. It then
 * switches to stereo and expects the panel hidden and a note shown. Between clicks it waits 1.5 s
 * of real time, longer than the recorder tests do.
 */
package com.ixvovio.recorder.audio_analyse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.ixvovio.R;
import com.ixvovio.recorder.RecorderRoute;
import com.ixvovio.recorder.SoundRecorder;
import com.ixvovio.recorder.SoundRecorderTest;
import com.ixvovio.recorder.SoundRecorderTest.Tone;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;

/** The recorder's analyse page shows the spectrum of what is recorded, in mono. */
@RunWith(RobolectricTestRunner.class)
public class InstrumentPanelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    RecorderRoute route;

    @After
    public void tearDown() {
        // The source is static, so it is cleared for the next test before the route closes.
        ShadowAudioRecord.clearSource();
        route.close();
    }

    static void click(SoundRecorder activity, int id) throws InterruptedException {
        // Keeps every click far outside the recorder's window for dropped double clicks.
        Thread.sleep(1500);
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(0));
    }

    @Test
    public void analysePageShowsTheSpectrumWhileRecordingInMono() throws Exception {
        ShadowAudioRecord.setSource(new Tone(8000, 1, false, SoundRecorderTest.ENDLESS));
        route = RecorderRoute.open(tmp.getRoot());
        SoundRecorder activity = route.recorder.get();
        click(activity, R.id.btnGoToAnalyse);
        // Page 1 of the view pager is the analyse page.
        assertEquals(1, activity.viewPager.getCurrentItem());

        click(activity, R.id.recordButtonViz);
        // Gives the panel a second of input to analyse.
        Thread.sleep(1000);
        FrameLayout panelLayout = activity.findViewById(R.id.panelLayout);
        assertEquals(View.VISIBLE, panelLayout.getVisibility());
        InstrumentPanel panel = (InstrumentPanel) panelLayout.getChildAt(0);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // 256-point blocks of the input decimated to 4000 Hz: the bars span 0 to 2000 Hz
        Bitmap bitmap = Bitmap.createBitmap(512, 100, Bitmap.Config.ARGB_8888);
        // Draws directly, without waiting for a layout pass, so the pixels can be read back.
        panel.doDraw(new Canvas(bitmap));
        int peakX = -1, peakTop = 100;
        // Scans each column only above the best row found so far, so it ends at the topmost green
        // pixel; on a tie the leftmost column wins.
        for (int x = 0; x < 512; x++)
            for (int y = 0; y < peakTop; y++)
                if (bitmap.getPixel(x, y) == Color.GREEN) {
                    peakX = x;
                    peakTop = y;
                }
        // Each pixel spans 2000 / 512 ≈ 3.9 Hz, so 440 Hz lies near x = 113; 20 Hz of slack is
        // about 5 pixels.
        assertEquals(440, peakX * 2000 / 512, 20);
        // the tone's bar reaches above -25 dB; at 1500 Hz there is nothing above -75 dB
        assertTrue("top " + peakTop, peakTop < 20);
        // Column 384 is 384 * 2000 / 512 = 1500 Hz; its top 60 rows must hold no green.
        for (int y = 0; y < 60; y++)
            assertTrue(bitmap.getPixel(384, y) != Color.GREEN);
        click(activity, R.id.stopButtonViz);

        // stereo: no panel, the note instead
        click(activity, R.id.btnGoToMain);
        // The type button is on the main page, so the test goes there and back.
        click(activity, R.id.changeTypeButton);
        click(activity, R.id.btnGoToAnalyse);
        click(activity, R.id.recordButtonViz);
        assertEquals(View.GONE, panelLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.push_btn_analyse_txt).getVisibility());
        click(activity, R.id.stopButtonViz);
    }
}
