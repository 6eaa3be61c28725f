/*
 * Tests DownloadTask, DownloadTaskMultiple and RequestWithCallback against the local scene server
 * and against raw loopback sockets that send a partial HTTP response. Each test starts a fresh
 * server over a temporary folder and writes downloads into its target subfolder. The transfers run
 * off the main thread, so results are awaited with waitFor, a task get with a timeout, or settle.
 */
package com.valbefen.is7.util;

import static com.valbefen.is7.Fixtures.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.ImageView;

import com.valbefen.is7.server.ScenesServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    ScenesServer server;
    File target;

    @Before
    public void setUp() throws Exception {
        server = server(folder.getRoot());
        target = folder.newFolder("target");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadTaskSavesFileThenRedraws() throws Exception {
        jpeg(new File(folder.getRoot(), "p.jpg"), 0xff00ff00);
        AtomicBoolean redrawn = new AtomicBoolean();
        // The preview view is attached to a set-up activity's window, and the given thread is
        // expected to run once the file is saved, which flips redrawn.
        DownloadTask task = new DownloadTask();
        ImageView preview = new ImageView(app());
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(preview);
        task.setHandler(preview);
        task.setThread(new Thread(() -> redrawn.set(true)));
        // Arguments: source url, target folder and file name.
        task.execute(server.url("p.jpg"), target.getPath(), "previewImage");
        waitFor(redrawn::get);
        assertTrue(redrawn.get());
        assertEquals(new File(folder.getRoot(), "p.jpg").length(), new File(target, "previewImage").length());

        DownloadTask missing = new DownloadTask();
        missing.execute(server.url("none.jpg"), target.getPath(), "other");
        // A 404 makes the task's result the server's status line, and no file is left.
        assertEquals("Server returned HTTP 404 Not Found", missing.get(10, TimeUnit.SECONDS));
        assertFalse(new File(target, "other").exists());
    }

    @Test
    public void cancelledDownloadDropsItsFile() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Accepts one connection, announces 200000 bytes but sends only 10000, then holds until
        // released.
        ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket socket = slow.accept()) {
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.0 200 OK\r\nContent-Length: 200000\r\n\r\n".getBytes());
                out.write(new byte[10000]);
                out.flush();
                release.await();
                out.write(new byte[190000]);
            } catch (Exception ignored) {
            }
        }).start();
        DownloadTask task = new DownloadTask();
        task.execute("http://127.0.0.1:" + slow.getLocalPort() + "/big", target.getPath(), "big");
        File big = new File(target, "big");
        waitFor(() -> big.length() > 0);
        // Cancelled while the body is half sent; releasing the server lets the read go on, after
        // which the partial file must disappear.
        task.cancel(false);
        release.countDown();
        waitFor(() -> !big.exists());
        slow.close();
        assertFalse(big.exists());
    }

    @Test
    public void downloadTaskMultipleFetchesFiveParts() throws Exception {
        File frames = new File(folder.getRoot(), "frames/abc");
        frames.mkdirs();
        for (int i = 0; i < 10; i++) {
            jpeg(new File(frames, "f" + i + ".jpg"), 0xff0000ff);
        }
        List<Integer> finished = new ArrayList<Integer>();
        // Arguments: base url, target folder, part file prefix, scene url and a fixed suffix. Each
        // of the five parts, part_1 to part_5, must parse as SceneDetails with a true status.
        multiple(finished).execute(server.url("parts"), target.getPath(), "part_", "abc", "tail1234");
        waitFor(() -> finished.size() == 5);
        assertEquals(5, finished.size());
        for (int part = 1; part <= 5; part++) {
            assertTrue(new SceneDetails(new String(java.nio.file.Files.readAllBytes(new File(target, "part_" + part).toPath()))).getStatus());
        }

        // a part whose connection breaks off finishes with no file left
        ServerSocket breaking = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Five connections each get a header promising 200000 bytes and the start of a JSON body.
        // A zero linger then makes the close reset the socket, so the read fails mid-stream.
        new Thread(() -> {
            for (int i = 0; i < 5; i++) {
                try (Socket socket = breaking.accept()) {
                    socket.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 200000\r\n\r\n{\"start\":0".getBytes());
                    Thread.sleep(200);
                    socket.setSoLinger(true, 0);
                } catch (Exception ignored) {
                }
            }
        }).start();
        finished.clear();
        multiple(finished).execute("http://127.0.0.1:" + breaking.getLocalPort() + "/parts", target.getPath(), "part_", "abc", "tail1234");
        waitFor(() -> finished.size() == 5);
        breaking.close();
        assertEquals(5, finished.size());
        // All five parts still report finished, and the folder ends up empty, including the names
        // the first run had written.
        assertEquals(0, target.listFiles().length);
    }

    /** A five-part download that notes each part reported finished. */
    static DownloadTaskMultiple multiple(List<Integer> finished) {
        DownloadTaskMultiple task = new DownloadTaskMultiple() {
            @Override
            protected void onProgressUpdate(Integer... progress) {
                // Only updates whose first value is 1 count, and the fourth value is recorded as
                // the part.
                if (progress[0] == 1) {
                    finished.add(progress[3]);
                }
            }
        };
        // HelloWorld is built from the application context and attached through the field before
        // the task is returned.
        task.hello = new HelloWorld(app());
        return task;
    }

    @Test
    public void requestWithCallbackHandsOnTheBody() throws Exception {
        List<String> bodies = new ArrayList<String>();
        RequestWithCallback request = new RequestWithCallback();
        // The callback receives the response body as a string.
        request.initialize(server.url("vote/x"), bodies::add);
        request.execute();
        waitFor(() -> bodies.size() == 1);
        assertEquals("[{\"errorcode\":0}]", bodies.toString());

        RequestWithCallback failing = new RequestWithCallback();
        failing.initialize(server.url("missing"), bodies::add);
        failing.execute();
        // For an unknown path, the task's result is false and the callback is never called, so
        // bodies keeps its single entry after settling.
        assertFalse(failing.get(10, TimeUnit.SECONDS));
        settle();
        assertEquals(1, bodies.size());
    }
}
