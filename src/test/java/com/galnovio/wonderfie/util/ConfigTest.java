/*
 * Tests the INI reader behind the app settings in two ways. It reads the shipped config through
 * AppConfig, and it feeds IniConfig from strings, where repeated loads merge into the same
 * sections.
 */
package com.galnovio.wonderfie.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    private static void load(IniConfig ini, String text) throws IOException {
        // The text is fed as UTF-8 bytes, the way a file arrives from a stream.
        ini.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void appConfigReadsTheShippedConfigAndGivesEmptyForWhatIsMissing() {
        AppConfig config = AppConfig.getInstance();
        assertEquals("http://127.0.0.1/", config.getString("Domain", "gateway"));
        assertEquals("1", config.getString("Seq", "seq"));
        // A missing key or a missing section gives an empty string from getString, while
        // getSection answers null.
        assertEquals("", config.getString("Domain", "nokey"));
        assertEquals("", config.getString("NoSection", "gateway"));
        assertNull(config.getSection("NoSection"));
    }

    @Test
    public void aSecondFileOverridesKeyByKeyAndKeepsTheRest() throws IOException {
        IniConfig ini = new IniConfig();
        load(ini, "[Domain]\ngateway=http://a/\nwebsite=http://site/\n");
        // The second load replaces gateway but keeps website from the first, so loads merge key by
        // key, not section by section.
        load(ini, "[Domain]\ngateway=http://b/\n");
        assertEquals("http://b/", ini.getValue("Domain", "gateway"));
        assertEquals("http://site/", ini.getValue("Domain", "website"));
    }

    @Test
    public void valuesSplitAtTheFirstEqualsSignAndKeysBeforeAnySectionAreIgnored() throws IOException {
        IniConfig ini = new IniConfig();
        load(ini, "orphan=1\n[S]\nurl=http://h/?a=b\nno equals sign\nkey = v\n");
        assertEquals("http://h/?a=b", ini.getValue("S", "url"));
        assertEquals(" v", ini.getValue("S", "key "));
        assertNull(ini.getValue("S", "orphan"));
        assertEquals(2, ini.getSection("S").size());
    }
}
