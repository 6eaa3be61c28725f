package com.valbefen.is7;

import android.os.Bundle;

import com.valbefen.is7.util.Base64;
import com.valbefen.is7.util.Channel;
import com.valbefen.is7.util.Scene;

import java.util.List;

/**
 * The feed of one channel, named by its folder in the "channelfolder" extra.
 */
public class ChannelFeed extends ChannelsFeed {

    Channel channel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        channel = new Channel(getApplicationContext(), Base64.encode(getIntent().getStringExtra("channelfolder").getBytes()));
        super.onCreate(savedInstanceState);
        if (channel.getChannelTitle() != null && !channel.getChannelTitle().equals("undefined")) {
            setTitle(channel.getChannelTitle());
        }
    }

    @Override
    protected List<Scene> loadScenes() {
        return channel.generateScenesList();
    }
}
