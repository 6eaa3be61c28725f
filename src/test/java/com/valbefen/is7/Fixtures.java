package com.valbefen.is7;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.valbefen.is7.server.ScenesServer;
import com.valbefen.is7.util.Base64;
import com.valbefen.is7.util.Channel;
import com.valbefen.is7.util.HelloWorld;
import com.valbefen.is7.util.Scene;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Channels, scenes and images made through the app's own classes, and the scenes server. */
public final class Fixtures {

    /**
     * Scenes whose channel is this id are stored without subscribing, and the scene screen shows
     * no channel header actions for them.
     */
    public static final String ROOT = "1";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A channel folder with its title and vote link; a channel other than the root is subscribed. */
    public static Channel channel(String id, String title, String voteLink) {
        // Channel folders are named by the Base64 of the id's bytes. The same encoding is used on
        // the last line so both objects refer to one folder.
        Channel channel = new Channel(app(), Base64.encode(id.getBytes()));
        channel.setChannelTitle(title);
        channel.setChannelVoteVariant0(voteLink);
        if (!id.equals(ROOT)) {
            Channel.subscribeOnChannel(channel, app(), new ArrayList<Channel>());
        }
        // A new Channel is built on the same folder so callers get what was stored, not the fields
        // set on the writer above.
        return new Channel(app(), Base64.encode(id.getBytes()));
    }

    /** A scene with a preview image and the given number of frames, stored by Channel.addScene. */
    public static Scene scene(Channel channel, String id, String title, byte state, int frames) throws IOException {
        Scene scene = new Scene();
        scene.scene_id = id;
        scene.url = id;
        // Titles are stored as URL-safe Base64 of UTF-8. The scene screen is expected to show the
        // plain title back.
        scene.title = java.util.Base64.getUrlEncoder().encodeToString(title.getBytes(StandardCharsets.UTF_8));
        scene.preview = "null";
        scene.state = state;
        scene.heightpercent = 50;
        scene.direction = "e";
        scene.sku = "sku_" + id;
        channel.addScene(scene);
        jpeg(new File(scene.sceneFolder, "previewImage"), 0xff808080);
        File framesFolder = new File(scene.sceneFolder, Scene.SCENEFRAMESFOLDER);
        framesFolder.mkdir();
        for (int i = 0; i < frames; i++) {
            // The red channel is i * 40, so frame 2 has red 80 and frame 3 has red 120; the tests
            // tell frames apart by that value. The %03d padding keeps names in order, so frame_002
            // sorts before frame_010.
            jpeg(new File(framesFolder, String.format("frame_%03d", i)), 0xff000000 | (i * 40 << 16));
        }
        // This runs on a reloaded scene so that it sees the preview and frames written above.
        SceneActivity.updateDownloadedState(new Scene(app(), channel.mUrl, id));
        return new Scene(app(), channel.mUrl, id);
    }

    /** Sets one field of a stored scene. */
    public static Scene set(Scene scene, String field, String value) throws IOException {
        File info = new File(scene.sceneFolder, "sceneinfo.property");
        // ISO-8859-1 maps every byte to one char, so the existing text is written back byte for
        // byte. The tests rely on the appended line taking effect over an earlier value for the
        // same field.
        String text = new String(Files.readAllBytes(info.toPath()), StandardCharsets.ISO_8859_1);
        Files.write(info.toPath(), (text + "\n" + field + "=" + value + "\n").getBytes(StandardCharsets.ISO_8859_1));
        return new Scene(app(), scene.channelFolder, scene.url);
    }

    public static void jpeg(File file, int color) throws IOException {
        // 40x30 makes (20, 15) the centre pixel that the colour checks read.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        // JPEG is lossy, so the colour checks allow a tolerance of 8.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** The scenes server stand-in, with the keys the app encrypts its requests with. */
    public static ScenesServer server(File root) throws IOException {
        HelloWorld hello = new HelloWorld(app());
        return new ScenesServer(root, hello.getFour(), hello.getFive());
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 10000);
    }

    /** Gives background work half a second to show, for checks that nothing happened. */
    public static void settle() throws InterruptedException {
        // The condition never holds, so this always waits the full 500 ms.
        waitFor(() -> false, 500);
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.nanoTime() / 1000000 + millis;
        while (true) {
            // The main looper is idled before each check so that results posted back from
            // background work, such as toasts, are seen by the condition.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean() || System.nanoTime() / 1000000 > end) {
                return;
            }
            Thread.sleep(20);
        }
    }
}
