package com.galnovio.graphlibray.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.galnovio.graphlibray.effect.EffectList.FilterType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EffectProcessorTest {

    @Test
    public void eachFilterChangesThePixelsAsItsNameSays() {
        // Grey, with a red square in the middle.
        Bitmap source = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                // The 8x8 red square covers 28..35, so (32, 32) is red, while (10, 32), (20, 32)
                // and (1, 1) are grey.
                boolean red = x >= 28 && x < 36 && y >= 28 && y < 36;
                source.setPixel(x, y, red ? Color.rgb(200, 40, 40) : Color.rgb(120, 120, 120));
            }
        }
        EffectProcessor processor = new EffectProcessor();
        processor.setSource(source);

        // render takes a FilterType ordinal.
        Bitmap original = processor.render(FilterType.Original.ordinal());
        assertEquals(64, original.getWidth());
        assertEquals(64, original.getHeight());
        // Every 7th pixel must come through unchanged.
        for (int y = 0; y < 64; y += 7) {
            for (int x = 0; x < 64; x += 7) {
                assertEquals(source.getPixel(x, y), original.getPixel(x, y));
            }
        }

        // Inkwell is black and white: the red square turns grey.
        Bitmap inkwell = processor.render(FilterType.Inkwell.ordinal());
        // Every 3rd pixel must have equal red, green and blue.
        for (int y = 0; y < 64; y += 3) {
            for (int x = 0; x < 64; x += 3) {
                int p = inkwell.getPixel(x, y);
                assertEquals(Color.red(p), Color.green(p));
                assertEquals(Color.green(p), Color.blue(p));
            }
        }
        // The grey made from (200, 40, 40) must stay under 150, so the red channel alone cannot
        // carry it.
        assertTrue(Color.red(inkwell.getPixel(32, 32)) < 150);

        // Lord Kelvin is warm (red over blue on grey), Hudson cool (blue over red).
        int warm = processor.render(FilterType.LordKelvin.ordinal()).getPixel(10, 32);
        // (10, 32) is plain grey, so any red-blue gap there comes from the filter alone.
        assertTrue(Color.red(warm) > Color.blue(warm) + 30);
        int cool = processor.render(FilterType.Hudson.ordinal()).getPixel(10, 32);
        assertTrue(Color.blue(cool) > Color.red(cool) + 10);

        // LOMO darkens the corners more than the middle (through the LomoMask file).
        Bitmap lomo = processor.render(FilterType.LOMO.ordinal());
        // Both points are the same grey in the source, so a green gap of over 30 is the darkening
        // alone.
        assertTrue(Color.green(lomo.getPixel(1, 1)) + 30 < Color.green(lomo.getPixel(20, 32)));

        // Lightleaks lays a bright warm light (the LightleaksMask file) over the middle.
        int leak = processor.render(FilterType.Lightleaks.ordinal()).getPixel(20, 32);
        // (20, 32) starts at 120 red, so over 180 means the light was added.
        assertTrue(Color.red(leak) > 180);
        assertNotEquals(source.getPixel(20, 32), leak);
    }
}
