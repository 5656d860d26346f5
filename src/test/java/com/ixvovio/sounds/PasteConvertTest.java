package com.ixvovio.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvovio.sounds.edit_operations.paste_convert.ChannelsToMonoConvert;
import com.ixvovio.sounds.edit_operations.paste_convert.ConvertParameters;
import com.ixvovio.sounds.edit_operations.paste_convert.ConvertPaste;
import com.ixvovio.sounds.edit_operations.paste_convert.IConvertOperation;
import com.ixvovio.sounds.edit_operations.paste_convert.MonoToChannelsConvert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The paste conversion chain as PasteBase builds it for a stereo clipboard pasted into a 3-channel file. */
@RunWith(RobolectricTestRunner.class)
public class PasteConvertTest {
    @Test
    public void stereoClipboardIsMixedDownAndSpreadToEachChannel() {
        ConvertPaste chain = new ConvertPaste(8);
        chain.add(new ChannelsToMonoConvert(2));
        chain.add(new MonoToChannelsConvert(3));
        assertEquals(12, chain.getCurBufferSize());

        ConvertParameters p = new ConvertParameters();
        p.workingFloatbuff = new float[]{0.5f, -0.5f, 1f, 0f, 0.2f, 0.4f, -1f, -0.5f};
        p.workingFloatReadCount = 8;
        for (IConvertOperation op : chain.getOperations()) assertTrue(op.init());
        for (IConvertOperation op : chain.getOperations()) assertTrue(op.execute(p));

        assertEquals(12, p.workingFloatReadCount);
        assertArrayEquals(new float[]{0f, 0f, 0f, 0.5f, 0.5f, 0.5f, 0.3f, 0.3f, 0.3f, -0.75f, -0.75f, -0.75f},
                Arrays.copyOf(p.workingFloatbuff, 12), 1e-6f);
    }
}
