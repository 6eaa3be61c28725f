package com.valbefen.is7.util;

import static com.valbefen.is7.Fixtures.*;
import static org.junit.Assert.*;

import com.valbefen.is7.server.ScenesServer;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadsCreatesAndUpdatesScene() throws Exception {
        Scene scene = scene(channel("7", "Seven", "null"), "abc", "Sea", Scene.ONLINESTATE, 0);
        assertEquals("7", scene.channelFolder);
        assertEquals(Scene.ONLINESTATE, scene.state);
        assertEquals(50, scene.heightpercent);
        assertEquals(-1, scene.currentFrameNumber);
        assertEquals("sku_abc", scene.sku);
        assertEquals("null", scene.source);
        assertEquals(new Scene(app(), "7", "abc"), scene);

        scene.title = "SGlsbA";
        scene.currentFrameNumber = 2;
        scene.updateScene(scene);
        Scene updated = new Scene(app(), "7", "abc");
        assertEquals("SGlsbA", updated.title);
        assertEquals(-1, updated.currentFrameNumber);

        Scene framed = set(scene(channel("7", "Seven", "null"), "def", "Hill", Scene.OFFLINESTATE, 3), "currentframe", "2");
        framed.createScene(framed);
        assertEquals(-1, new Scene(app(), "7", "def").currentFrameNumber);
        assertNull(new Scene(app(), "7", "nope").url);
    }

    @Test
    public void choosesPreviewOrFrame() throws Exception {
        Scene scene = scene(channel("7", "Seven", "null"), "abc", "Sea", Scene.OFFLINESTATE, 3);
        assertEquals(3, scene.getFramesCount());
        assertEquals("previewImage", scene.previewFile.getName());
        assertEquals("frame_001", set(scene, "currentframe", "1").previewFile.getName());
        assertEquals("previewImage", set(scene, "currentframe", "5").previewFile.getName());
        assertEquals("previewImage", set(scene, "currentframe", "5").getPreviewImage().getName());
        assertEquals("frame_002", scene.getPreviewImageById(2).getName());
        assertEquals("previewImage", scene.getPreviewImageById(3).getName());
        Scene notDownloaded = set(scene, "downloaded", "false");
        assertEquals(0, notDownloaded.getFramesCount());
        assertEquals("previewImage", notDownloaded.getPreviewImageById(0).getName());

        assertEquals(-1, Scene.getDirectionX("w"));
        assertEquals(1, Scene.getDirectionX("e"));
        assertEquals(-1, Scene.getDirectionY("s"));
        assertEquals(1, Scene.getDirectionY("n"));
    }

    @Test
    public void favourites() throws Exception {
        Scene scene = scene(channel("7", "Seven", "null"), "abc", "Sea", Scene.ONLINESTATE, 0);
        assertFalse(Scene.isSceneInFavorites(app(), scene));
        Scene.addToFavorites(app(), scene);
        Scene.addToFavorites(app(), scene);
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        assertTrue(Scene.isSceneInFavorites(app(), scene));
        Scene.removeFromFavorites(app(), scene);
        assertFalse(Scene.isSceneInFavorites(app(), scene));
    }

    @Test
    public void monoChannelKeepsHomeInfoAndScenes() throws Exception {
        jpeg(new File(folder.getRoot(), "p.jpg"), 0xff00ff00);
        ScenesServer server = server(folder.getRoot());
        try {
            MonoChannel home = new MonoChannel(app());
            home.setChannelTitle("Home");
            home.setChannelTitle("null");
            home.setChannelDescription("undefined");
            Properties info = new Properties();
            InputStream in = app().openFileInput("channelinfo.property");
            info.load(in);
            in.close();
            assertEquals("Home", info.getProperty("title"));
            assertEquals("undefined", info.getProperty("description"));

            Scene scene = new Scene();
            scene.url = "abc";
            scene.scene_id = "abc";
            scene.title = "U2Vh";
            scene.preview = server.url("p.jpg");
            scene.state = Scene.ONLINESTATE;
            home.addScene(scene);
            scene.url = "A1";
            home.addScene(scene);
            home.updateScenesList();
            assertEquals(1, home.scenesList.size());
            File preview = home.scenesList.get(0).previewFile;
            long size = new File(folder.getRoot(), "p.jpg").length();
            waitFor(() -> preview.length() == size);
            assertEquals(new File(app().getDir("scenes", 0), "abc/previewImage"), preview);
            assertEquals(size, preview.length());
        } finally {
            server.stop();
        }
    }

    @Test
    public void sceneDetailsParsesFramesData() throws Exception {
        SceneDetails details = new SceneDetails("{\"start\":6,\"framesdata\":[\"data:image/jpeg;base64,AAAA\",\"data:image/jpeg;base64,BBBB\"]}");
        assertTrue(details.getStatus());
        assertEquals(6, details.getStart());
        assertEquals("BBBB", details.getFrameData(1));
        SceneDetails empty = new SceneDetails("{\"framesdata\":[]}");
        assertFalse(empty.getStatus());
        SceneDetails none = new SceneDetails("{}");
        assertFalse(none.getStatus());
        assertNull(none.getFramesData());
        assertThrows(JSONException.class, () -> new SceneDetails("not json"));
        assertThrows(StringIndexOutOfBoundsException.class, () -> new SceneDetails("{\"framesdata\":[\"short\"]}"));
    }
}
