/*
 * Checks ViratUtils' helpers. It covers picking a file extension from a name or URL, cleaning
 * download names, trimming, looking up MIME types by extension, and the order of storage mounts.
 */
package com.lorsatix.xxhdvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViratUtilsTest {

    @Test
    public void fileExtensionFollowsTheListThenTheLastDot() {
        // Expected results: "x.mp3.mp4" gives ".mp3", the query after ".mp4" is ignored,
        // "clip.webm" gives the four characters ".web", and "clip.ts" or a name without a dot
        // gives "".
        assertEquals(".mp3", ViratUtils.getFileExtension("x.mp3.mp4"));
        assertEquals(".mp4", ViratUtils.getFileExtension("http://a.com/clip.mp4?x=1"));
        assertEquals(".web", ViratUtils.getFileExtension("clip.webm"));
        assertEquals("", ViratUtils.getFileExtension("clip.ts"));
        assertEquals("", ViratUtils.getFileExtension("noextension"));
    }

    @Test
    public void namesAreTrimmedAndCleaned() {
        // Whitespace at both ends is trimmed and "?", "=", "%", "&", "!" and "@" are removed. For
        // example, "  a?b=1 \n" becomes "ab1", and an all-blank name becomes "".
        assertEquals("ab1", ViratUtils.normalizzaStringaPerDownload("  a?b=1 \n"));
        assertEquals("x.mp4", ViratUtils.normalizzaStringaPerDownload("%&!x@.mp4"));
        assertEquals("", ViratUtils.normalizzaStringaPerDownload("   "));
        // ltrim and rtrim remove spaces from one end only; the inner space is kept.
        assertEquals("a b", ViratUtils.ltrim(" a b"));
        assertEquals("a b", ViratUtils.rtrim("a b "));
    }

    @Test
    public void mimeTypeIsNullForAnUnknownExtension() {
        assertEquals("video/mp4", ViratUtils.getMimeType("file:///sdcard/clip.mp4"));
        // An unknown extension or none at all gives null, not a fallback type.
        assertNull(ViratUtils.getMimeType("file:///sdcard/clip.unknownext"));
        assertNull(ViratUtils.getMimeType("file:///sdcard/clip"));
    }

    @Test
    public void primaryStorageIsTheFirstMount() {
        // The first mount listed is the primary external storage directory.
        assertEquals(Environment.getExternalStorageDirectory(), ViratUtils.getMounts().get(0));
    }
}
