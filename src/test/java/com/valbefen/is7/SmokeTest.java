package com.valbefen.is7;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        ChannelsFeed feed = Robolectric.buildActivity(ChannelsFeed.class).setup().get();
        assertNotNull(feed.channel_listview);
        assertEquals("Scene viewer", feed.getString(R.string.app_name));
    }
}
