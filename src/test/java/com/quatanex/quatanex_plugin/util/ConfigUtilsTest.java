/*
 * Under Robolectric, checks that a config written through ConfigUtils reads back equal and that
 * CwDemoConfig.copy gives a deep copy.
 */
package com.quatanex.quatanex_plugin.util;

import android.content.Context;

import com.quatanex.quatanex_plugin.config.CwDemoConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void writtenConfigIsReadBack() {
        // A fresh application has no saved config, so a read before any write gives null.
        assertNull(ConfigUtils.readConfig(context));
        CwDemoConfig config = new CwDemoConfig();
        config.language = CwDemoConfig.LANGUAGE_ENGLISH;
        config.licence = "licence-1";
        config.isUsePublicCloud = true;
        assertTrue(ConfigUtils.writeConfig(context, config));
        CwDemoConfig read = ConfigUtils.readConfig(context);
        // Compares by toString, so every field that toString prints must match after the round
        // trip.
        assertEquals(config.toString(), read.toString());
        assertEquals(CwDemoConfig.LANGUAGE_ENGLISH, read.language);
    }

    @Test
    public void copyIsDeep() {
        CwDemoConfig config = new CwDemoConfig();
        config.publicCloudAppKey = "key";
        CwDemoConfig copy = CwDemoConfig.copy(config);
        assertEquals(config.toString(), copy.toString());
        // The nested live and OCR configs must be new objects, not shared with the original.
        assertNotSame(config.cwLiveConfig, copy.cwLiveConfig);
        assertNotSame(config.cwOcrConfig, copy.cwOcrConfig);
    }
}
