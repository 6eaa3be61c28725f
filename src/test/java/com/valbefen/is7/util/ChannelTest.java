/*
 * Exercises Channel's persisted state: which ids create a channel, which values its setters
 * ignore, how scenes are added and funding synced, how a channel moves between feed states, and
 * how its picture is fetched from the local scene server. Channel ids are the Base64 form of the
 * folder digits, and states are read back from global.properties in the app's files directory
 * through Channel.getChannelState.
 */
package com.valbefen.is7.util;

import static com.valbefen.is7.Fixtures.*;
import static org.junit.Assert.*;

import com.valbefen.is7.server.ScenesServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * For example, id("7") encodes the text 7, naming channel folder 7.
     */
    static String id(String digits) {
        return Base64.encode(digits.getBytes());
    }

    static byte state(String digits) {
        return Channel.getChannelState(app(), new File(app().getFilesDir(), "global.properties"), id(digits));
    }

    @Test
    public void createsDigitIdsOnlyAndSettersRefuseSentinels() throws Exception {
        // A non-digit folder name is refused: the channel is not inited and no folder is created.
        // Text that is not valid Base64 is refused as well.
        assertFalse(new Channel(app(), id("abc")).inited);
        assertFalse(new File(app().getDir("channels", 0), "abc").exists());
        assertFalse(new Channel(app(), "%%%").inited);

        Channel channel = new Channel(app(), id("7"));
        assertTrue(channel.inited);
        // A new picture is stored under the fixed name channelIcon, whatever the source file was
        // called.
        channel.changeChannelPictureFile(folder.newFile("icon"));
        assertEquals("channelIcon", channel.pictureFile.getName());
        channel.setChannelTitle("Seven");
        // Undefined is ignored, so a fresh instance still reads the title Seven.
        channel.setChannelTitle("Undefined");
        assertEquals("Seven", new Channel(app(), id("7")).getChannelTitle());
    }

    @Test
    public void addsScenesAndSyncsFundedSku() throws Exception {
        Channel channel = channel("7", "Seven", "null");
        Scene bad = new Scene();
        bad.url = "Bad1";
        // A scene with url Bad1 is not added, and no folder appears under the channel's scenes.
        channel.addScene(bad);
        assertFalse(new File(app().getDir("channels", 0), "7/scenes/Bad1").exists());

        set(scene(channel, "abc", "Sea", Scene.ONFUNDSTATE, 0), "funded", "true");
        set(scene(channel, "def", "Hill", Scene.ONFUNDSTATE, 0), "sku", "sku_abc");
        // Of three fund-state scenes, abc is funded, def carries sku_abc and ghi carries neither.
        // After listing, def is funded and ghi is not.
        scene(channel, "ghi", "Lake", Scene.ONFUNDSTATE, 0);
        List<Scene> scenes = channel.generateScenesList();
        assertEquals(3, scenes.size());
        assertTrue(new Scene(app(), "7", "def").funded);
        assertFalse(new Scene(app(), "7", "ghi").funded);
    }

    @Test
    public void stateListsAndMoves() {
        Channel root = channel(ROOT, "Root", "null");
        Channel seven = channel("7", "Seven", "null");
        Channel eight = channel("8", "Eight", "null");
        Channel nine = channel("9", "Nine", "null");
        ArrayList<Channel> list = new ArrayList<Channel>();
        assertEquals(1, state(ROOT));
        // removeFromFeed returns the very list it was given, now filled with all four channels.
        assertSame(list, Channel.removeFromFeed(seven, app(), list));
        assertEquals(Channel.STATEREMOVED, state("7"));
        assertEquals(4, list.size());
        // The root channel cannot be removed; it stays subscribed.
        Channel.removeFromFeed(root, app(), list);
        assertEquals(Channel.STATESUBSCRIBED, state(ROOT));
        Channel.restoreOnFeed(seven, app(), list);
        assertEquals(Channel.STATESUBSCRIBED, state("7"));

        Channel.unSubscribeFromChannel(eight, app(), list);
        assertEquals(Channel.STATESUGGESTED, state("8"));
        Channel.subscribeOnChannel(eight, app(), list);
        assertEquals(Channel.STATESUBSCRIBED, state("8"));
        // A subscribed channel is not moved to voting and keeps STATESUBSCRIBED; once unsubscribed
        // to suggested, it moves to STATEVOTE.
        assertEquals(Channel.STATESUBSCRIBED, Channel.moveChannelToVote(eight, app()));
        Channel.unSubscribeFromChannel(eight, app(), list);
        assertEquals(Channel.STATEVOTE, Channel.moveChannelToVote(eight, app()));
        assertEquals(Channel.STATEVOTE, state("8"));

        Channel.unSubscribeFromChannel(nine, app(), list);
        // Unsubscribing alone does not raise the removed-suggestions flag. Removing from
        // suggestions sets state 0 and raises it, and resetting makes the channel suggested again
        // and clears it.
        assertFalse(Channel.isThereRemovedSuggestedChannels(app()));
        Channel.removeChannelFromSuggested(nine, app(), list);
        assertEquals(0, state("9"));
        assertTrue(Channel.isThereRemovedSuggestedChannels(app()));
        Channel.resetSuggestedChannels(app(), list);
        assertEquals(Channel.STATESUGGESTED, state("9"));
        assertFalse(Channel.isThereRemovedSuggestedChannels(app()));

        List<String> order = new ArrayList<String>();
        // Entries read as url:state; after the moves above, nine sits third with state 3 and eight
        // fourth with state 4.
        for (Channel channel : list) {
            order.add(channel.mUrl + ":" + channel.state);
        }
        assertEquals("9:3", order.get(2));
        assertEquals("8:4", order.get(3));
        // getChannels takes ids separated by commas and returns one channel for each.
        assertEquals(2, Channel.getChannels(app(), id(ROOT) + "," + id("8")).size());

        // Adding related channels fills the suggested list; overwriting replaces it, and the
        // repeated 11 is kept once.
        Channel.addRelatedChannels(seven, app(), id("9") + "," + id("10"));
        File info = new File(app().getFilesDir(), "global.properties");
        assertEquals(id("9") + "," + id("10"), Channel.getSuggestedChannelsList(app(), info));
        Channel.overwriteRelatedChannels(seven, app(), id("11") + "," + id("11"));
        assertEquals(id("11"), Channel.getSuggestedChannelsList(app(), info));
        // Creating channel 8884022 must leave the state of 4022 at 0, so a state is not matched on
        // a trailing part of an id.
        channel("8884022", "Long", "null");
        assertEquals(0, state("4022"));
    }

    @Test
    public void downloadsChannelPicture() throws Exception {
        jpeg(new File(folder.getRoot(), "icon.jpg"), 0xff00ff00);
        ScenesServer server = server(folder.getRoot());
        try {
            Channel seven = channel("7", "Seven", "null");
            // The literal address null starts no fetch: after settling, no icon file exists.
            seven.updateChannelPictureFile("null");
            settle();
            File icon = new File(app().getDir("channels", 0), "7/channelIcon");
            assertFalse(icon.exists());
            seven.updateChannelPictureFile(server.url("icon.jpg"));
            // A real address is fetched in the background, so the test polls until the stored icon
            // is as long as the source.
            waitFor(() -> icon.length() == new File(folder.getRoot(), "icon.jpg").length());
            assertEquals(new File(folder.getRoot(), "icon.jpg").length(), icon.length());
        } finally {
            // The server is local to this test, so it is stopped in finally.
            server.stop();
        }
    }
}
