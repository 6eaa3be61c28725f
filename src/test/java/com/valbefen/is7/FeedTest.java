package com.valbefen.is7;

import static com.valbefen.is7.Fixtures.*;
import static com.valbefen.is7.SceneActivityTest.confirm;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valbefen.is7.server.ScenesServer;
import com.valbefen.is7.util.Channel;
import com.valbefen.is7.util.Scene;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    ScenesServer server;
    Channel root;
    Channel seven;

    @Before
    public void setUp() throws Exception {
        server = server(folder.getRoot());
        root = channel(ROOT, "Root", "null");
        seven = channel("7", "Seven", server.url("vote/seven"));
        scene(root, "abc", "Sea", Scene.ONLINESTATE, 0);
        set(scene(root, "vot", "Vote me", Scene.ONVOTESTATE, 0), "votevariant0", server.url("vote/vot"));
        scene(root, "fun", "Fund me", Scene.ONFUNDSTATE, 0);
        scene(seven, "def", "Hill", Scene.OFFLINESTATE, 3);
        scene(new Channel(app(), "OA=="), "ghi", "Unlisted", Scene.ONLINESTATE, 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The row of the given view type whose text is the text, found among the list's rows. */
    static View row(ListView list, int textId, String text) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(textId)).getText().toString().equals(text)) {
                return row;
            }
        }
        return null;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static Intent tap(Activity activity, View row, int id) {
        row.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void feedListsScenesOfSubscribedChannels() throws Exception {
        Scene fun = new Scene(app(), ROOT, "fun");
        set(fun, "preview", server.url("preview.jpg"));
        fun.previewFile.delete();
        jpeg(new File(folder.getRoot(), "preview.jpg"), 0xff00ff00);
        Files.write(new Scene(app(), ROOT, "vot").previewFile.toPath(), "not an image".getBytes());

        ChannelsFeed feed = Robolectric.buildActivity(ChannelsFeed.class).setup().get();
        View vote = row(feed.channel_listview, R.id.tvDescription, "vot");
        ViewGroup.LayoutParams box = vote.findViewById(R.id.ivScenePreview).getLayoutParams();
        settle();
        assertEquals(feed.channel_listview.getWidth() + "x" + feed.channel_listview.getWidth() / 2, box.width + "x" + box.height);
        assertEquals(4, feed.channel_listview.getAdapter().getCount());
        assertNull(row(feed.channel_listview, R.id.tvDescription, "ghi"));
        View sea = row(feed.channel_listview, R.id.tvDescription, "abc");
        assertEquals("Sea", text(sea, R.id.tvName));
        assertEquals("Online", text(sea, R.id.tvState));
        assertEquals(0xff2e7d32, ((ColorDrawable) sea.findViewById(R.id.tvState).getBackground()).getColor());
        assertEquals("Download", text(sea, R.id.tvContextAction));
        assertFalse(text(sea, R.id.tvDate).isEmpty());
        assertFalse(shown(sea, R.id.tvDownloadedState));
        assertTrue(((ImageView) sea.findViewById(R.id.ivScenePreview)).getDrawable() instanceof BitmapDrawable);

        View hill = row(feed.channel_listview, R.id.tvDescription, "def");
        assertEquals("Downloaded", text(hill, R.id.tvDownloadedState));
        assertFalse(shown(hill, R.id.tvState));
        assertTrue(shown(hill, R.id.ivFullscreenIcon));
        assertEquals("Set as wallpaper", text(hill, R.id.tvContextAction));

        long size = new File(folder.getRoot(), "preview.jpg").length();
        waitFor(() -> fun.previewFile.length() == size);
        assertEquals(size, fun.previewFile.length());
    }

    @Test
    public void rowTapsOpenScreensAndResultsRefresh() throws Exception {
        ChannelsFeed feed = Robolectric.buildActivity(ChannelsFeed.class).setup().get();
        ListView list = feed.channel_listview;
        assertEquals("7", tap(feed, row(list, R.id.tvDescription, "def"), R.id.ivChannelIcon).getStringExtra("channelfolder"));
        assertEquals(FullscreenActivity.class.getName(), tap(feed, row(list, R.id.tvDescription, "def"), R.id.ivScenePreview).getComponent().getClassName());
        Intent open = tap(feed, row(list, R.id.tvDescription, "abc"), R.id.tvOpenScene);
        assertEquals(SceneActivity.class.getName(), open.getComponent().getClassName());
        assertFalse(open.getBooleanExtra(Scene.DOWNLOADREQUESTED, true));
        assertEquals("null", open.getStringExtra(Scene.APPREQUESTED));
        assertTrue(tap(feed, row(list, R.id.tvDescription, "abc"), R.id.ivScenePreview).getBooleanExtra(Scene.DOWNLOADREQUESTED, false));
        assertTrue(tap(feed, row(list, R.id.tvDescription, "fun"), R.id.tvContextAction).getBooleanExtra(Scene.FUNDREQUESTED, false));

        assertNull(tap(feed, row(list, R.id.tvDescription, "vot"), R.id.ivScenePreview));
        confirm();
        waitFor(() -> server.votes("vot") == 1);
        assertEquals(1, server.votes("vot"));

        Intent chooser = tap(feed, row(list, R.id.tvDescription, "def"), R.id.tvContextAction);
        assertEquals("7-def", app().getSharedPreferences(SceneActivity.WP_SHARED_PREFS_NAME, 0).getString("channelfolder-url", ""));
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());

        Intent result = new Intent(open).putExtra(Scene.UPDATEDFLAG, "def").putExtra("channelfolder", "7").putExtra(Scene.CURRENTFRAME, 2);
        shadowOf(feed).receiveResult(open, Activity.RESULT_OK, result);
        assertEquals(2, new Scene(app(), "7", "def").currentFrameNumber);
        Channel.removeFromFeed(seven, app(), new ArrayList<Channel>());
        shadowOf(feed).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra(Channel.UPDATEDFLAG, "updated"));
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void channelFeedListsOneChannel() {
        Intent intent = new Intent(app(), ChannelFeed.class).putExtra("channelfolder", "7");
        ChannelFeed feed = Robolectric.buildActivity(ChannelFeed.class, intent).setup().get();
        assertEquals("Seven", feed.getTitle().toString());
        assertEquals(1, feed.channel_listview.getAdapter().getCount());
        assertNotNull(row(feed.channel_listview, R.id.tvDescription, "def"));
    }

    static ArrayList<Channel> none() {
        return new ArrayList<Channel>();
    }

    /** Channel 8 suggested, channel 9 on vote. */
    void suggestedAndVoteChannels() {
        Channel.unSubscribeFromChannel(channel("8", "Eight", "null"), app(), none());
        Channel nine = channel("9", "Nine", server.url("vote/nine"));
        Channel.unSubscribeFromChannel(nine, app(), none());
        Channel.moveChannelToVote(nine, app());
    }

    @Test
    public void channelsListSortedByStateWithActions() throws Exception {
        suggestedAndVoteChannels();
        Channel.removeFromFeed(channel("5", "Five", "null"), app(), none());

        ChannelsSummaryActivity summary = Robolectric.buildActivity(ChannelsSummaryActivity.class).setup().get();
        ListView list = summary.channelsListView;
        shadowOf(list).populateItems();
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.tvNameCh));
        }
        assertEquals("[Eight, Nine, Five]", names.subList(2, 5).toString());
        View rootRow = row(list, R.id.tvNameCh, "Root");
        assertFalse(shown(rootRow, R.id.tvContextActionCh) || shown(rootRow, R.id.tvOptionsCh));
        assertFalse(shown(row(list, R.id.tvNameCh, "Seven"), R.id.tvContextActionCh));
        View eight = row(list, R.id.tvNameCh, "Eight");
        assertEquals("Suggested", text(eight, R.id.tvStateCh));
        assertEquals(0xff1565c0, ((ColorDrawable) eight.findViewById(R.id.tvStateCh).getBackground()).getColor());
        assertEquals("Subscribe", text(eight, R.id.tvContextActionCh));
        assertEquals("Vote", text(row(list, R.id.tvNameCh, "Nine"), R.id.tvContextActionCh));
        assertEquals("Restore", text(row(list, R.id.tvNameCh, "Five"), R.id.tvContextActionCh));
    }

    @Test
    public void channelRowTaps() throws Exception {
        suggestedAndVoteChannels();
        Channel.unSubscribeFromChannel(new Channel(app(), "Ng=="), app(), none());
        ChannelsSummaryActivity summary = Robolectric.buildActivity(ChannelsSummaryActivity.class).setup().get();
        ListView list = summary.channelsListView;

        tap(summary, row(list, R.id.tvNameCh, "Eight"), R.id.tvContextActionCh);
        assertEquals("Subscribed", text(row(list, R.id.tvNameCh, "Eight"), R.id.tvStateCh));
        assertTrue(shown(row(list, R.id.tvNameCh, "Seven"), R.id.tvOptionsCh));
        tap(summary, row(list, R.id.tvNameCh, ""), R.id.tvContextActionCh);
        assertEquals("Subscribed", text(row(list, R.id.tvNameCh, ""), R.id.tvStateCh));
        assertEquals("updated", shadowOf(summary).getResultIntent().getStringExtra(Channel.UPDATEDFLAG));

        tap(summary, row(list, R.id.tvNameCh, "Nine"), R.id.tvContextActionCh);
        waitFor(() -> server.votes("nine") == 1);
        assertEquals(1, server.votes("nine"));

        tap(summary, row(list, R.id.tvNameCh, "Seven"), R.id.tvOptionsCh);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Removed", text(row(list, R.id.tvNameCh, "Seven"), R.id.tvStateCh));
        tap(summary, row(list, R.id.tvNameCh, "Seven"), R.id.tvOptionsCh);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Suggested", text(row(list, R.id.tvNameCh, "Seven"), R.id.tvStateCh));

        Intent feed = tap(summary, row(list, R.id.tvNameCh, "Eight"), R.id.rlChannelRowCh);
        assertEquals(ChannelFeed.class.getName(), feed.getComponent().getClassName());
        assertEquals("8", feed.getStringExtra("channelfolder"));
    }
}
