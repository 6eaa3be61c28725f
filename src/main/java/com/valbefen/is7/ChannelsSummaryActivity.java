package com.valbefen.is7;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.valbefen.is7.util.Channel;
import com.valbefen.is7.util.ChannelsCustomArrayAdapter;
import com.valbefen.is7.util.ConnectionDetector;

import java.io.File;
import java.util.ArrayList;

/**
 * Every known channel, sorted subscribed, suggested, vote, removed, with its actions.
 */
public class ChannelsSummaryActivity extends AppCompatActivity {

    ListView channelsListView;
    ChannelsCustomArrayAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channelsListView = new ListView(this);
        setContentView(channelsListView);
        adapter = new ChannelsCustomArrayAdapter(this, R.layout.channel_row, loadChannels(), new String[0], this);
        channelsListView.setAdapter(adapter);
    }

    ArrayList<Channel> loadChannels() {
        File appInfoFile = new File(getFilesDir(), "global.properties");
        return Channel.getChannelsSortByState(this, Channel.getAllChannelsList(this, appInfoFile));
    }

    public static void openChannel(Channel channel, View v, Activity activity, Context context) {
        Intent intent = new Intent(context, ChannelFeed.class).putExtra("channelfolder", channel.mUrl);
        activity.startActivity(intent);
    }

    /** Sends the channel's vote: a GET of its votevariant0 link. */
    public static void voteForChannel(Context context, Channel channel) {
        if (new ConnectionDetector(context).isConnectedToInternet()) {
            SceneActivity.VoteForSceneRequest voteRequest = new SceneActivity.VoteForSceneRequest();
            voteRequest.initialize(channel.voteVariant0, context);
            voteRequest.execute();
        } else {
            Toast.makeText(context, R.string.message_cant_vote, Toast.LENGTH_LONG).show();
        }
    }

    public void channelOptionsMenu(final Context context, final Channel channel) {
        final CharSequence[] items = SceneActivity.channelOptionsItems(context, channel);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(channel.getChannelTitle());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String item = items[which].toString();
                Context appContext = context.getApplicationContext();
                // Each move rebuilds the adapter's list in place; a move to vote after unsubscribing needs it read again.
                ArrayList<Channel> channels = adapter.mChannelsList;
                if (item.equals(context.getString(R.string.channel_options_subscribe))) {
                    channels = Channel.subscribeOnChannel(channel, appContext, channels);
                } else if (item.equals(context.getString(R.string.channel_options_unsubscribe))) {
                    Channel.unSubscribeFromChannel(channel, appContext, channels);
                    SceneActivity.detectOnVoteChannel(channel, appContext);
                    channels = loadChannels();
                } else if (item.equals(context.getString(R.string.channel_options_remove_from_feed))) {
                    channels = Channel.removeFromFeed(channel, appContext, channels);
                } else if (item.equals(context.getString(R.string.channel_options_restore_on_feed))) {
                    channels = Channel.restoreOnFeed(channel, appContext, channels);
                } else {
                    voteForChannel(context, channel);
                    return;
                }
                adapter.updateData(channels);
            }
        });
        builder.show();
    }

    /** A changed channel list makes the feed read its scenes again. */
    public void updateFlag(boolean updated) {
        if (updated) {
            setResult(RESULT_OK, new Intent().putExtra(Channel.UPDATEDFLAG, "updated"));
        }
    }
}
