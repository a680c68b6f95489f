/*
 * Checks that one reused CoreConfig derives channel, country and the free and Play flags from each
 * name given to detectChannel, with each non-null call replacing the previous result and a null
 * call leaving it in place.
 */
package com.lordavia.core.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoreConfigTest {

    @Test
    public void channelNameGivesStoreRegionAndFreeFlag() {
        CoreConfig config = new CoreConfig();
        // A name ending in _free is expected to set the free flag along with the store and home
        // region.
        config.detectChannel("qq_free");
        assertEquals("tencent", config.getChannel());
        assertEquals("china", config.getCountry());
        assertTrue(config.isFree());
        assertFalse(config.isGooglePlay());

        // The free flag set by the previous name is cleared here, so no flag carries over from one
        // detection to the next.
        config.detectChannel("google_intl");
        assertEquals("googleplay", config.getChannel());
        assertTrue(config.isOverseaRegion());
        assertTrue(config.isGooglePlay());
        assertFalse(config.isFree());

        // re-detection starts from china again
        config.detectChannel("huawei_gtd");
        assertEquals("huawei", config.getChannel());
        assertFalse(config.isOverseaRegion());

        // a missing channel name keeps the last detection
        config.detectChannel(null);
        assertEquals("huawei", config.getChannel());
    }
}
