/*
 * Checks that `UrlUtil.getSiteTypeAlt` maps stream URLs to site type keys in the form
 * site/ipad/m3u8.
 */
package com.norbelia.android.player.media;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlUtilTest
{
    @Test
    public void classifiesSitesByTheirMarkers()
    {
        // The key comes from the host's marker, here the domain, and not from the rest of the
        // path.
        assertEquals("tudou/ipad/m3u8", UrlUtil.getSiteTypeAlt("http://vr.tudou.com/v.m3u8"));
        assertEquals("sohu/ipad/m3u8", UrlUtil.getSiteTypeAlt("http://hot.vrs.sohu.com/a/b.m3u8"));
    }
}
