/*
 * Drives SceneActivity under Robolectric with native graphics against a local scene server started
 * over a temporary folder. Each test checks what a screen state shows and what buttons, touch
 * scrubbing, menus and dialogs change. Each test builds channels and scenes through the shared
 * fixtures and opens the activity with the scene's url and channel folder as extras. It then acts
 * through the small helpers below and asserts on views, toasts, the result intent, shared
 * preferences and scenes reloaded from storage. Background network work is awaited with waitFor or
 * settle, while dialog clicks are flushed by idling the main looper.
 */
package com.valbefen.is7;

import static com.valbefen.is7.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbefen.is7.server.ScenesServer;
import com.valbefen.is7.util.Channel;
import com.valbefen.is7.util.HelloWorld;
import com.valbefen.is7.util.IabHelper;
import com.valbefen.is7.util.PkcsCrypt;
import com.valbefen.is7.util.Scene;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneActivityTest {

    /**
     * A new folder for every test; tests write files under its root and then fetch them through
     * the server built over it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Both are rebuilt in setUp, so no test sees another's server or channel.
     */
    ScenesServer server;
    Channel channel;

    @Before
    public void setUp() throws Exception {
        server = server(folder.getRoot());
        // Channel 7, titled Seven, whose vote address points at the server's vote path.
        channel = channel("7", "Seven", server.url("vote/seven"));
    }

    @After
    public void tearDown() {
        // Stopped after every test, pass or fail. The paid-for flag is set through a static call,
        // so it is cleared here as well, or a later test would start out paid.
        server.stop();
        IabHelper.setPaidForTest(false);
    }

    /**
     * Builds the activity the way a launch would: the scene is identified by its url and channel
     * folder extras, and any further flags, such as a download or billing request, are added from
     * the extras intent. setup() takes the activity through create, start and resume and makes it
     * visible, so views are laid out before tests read them.
     */
    static ActivityController<SceneActivity> open(Scene scene, Intent extras) {
        Intent intent = new Intent(app(), SceneActivity.class)
                .putExtra("url", scene.url).putExtra("channelfolder", scene.channelFolder).putExtras(extras);
        return Robolectric.buildActivity(SceneActivity.class, intent).setup();
    }

    /**
     * Shortcut for the common case with no extra flags.
     */
    static SceneActivity open(Scene scene) {
        return open(scene, new Intent()).get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
     */
    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Presses the positive button of whichever alert dialog was shown last. It then drains the
     * main looper so that work posted by the click handler has run before the caller asserts.
     */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Works for any activity whose layout has an image view with the ivSceneCanvas id. It throws a
     * ClassCastException if that view holds a drawable that is not a BitmapDrawable.
     */
    static Bitmap shownBitmap(Activity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivSceneCanvas)).getDrawable()).getBitmap();
    }

    /** A finger put down and moved by the given share of the canvas width. */
    static void scrub(Activity activity, float share) {
        // Events go to the preview layout, which receives the gesture; the canvas is used only for
        // its measured width.
        View layout = activity.findViewById(R.id.previewLoyout);
        float width = activity.findViewById(R.id.ivSceneCanvas).getMeasuredWidth();
        // Down and a first move at x = 1, then a move to 1 + share × width. For example, share 0.6
        // on a canvas 200 pixels wide ends at x = 121. The up event repeats the last position, so
        // the gesture ends where it was dragged.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1 + width * share, 1, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1 + width * share, 1, 0));
    }

    /**
     * Clears the active network on each given context's ConnectivityManager shadow. Tests pass the
     * activity or the application context, depending on which one the checked code asks.
     */
    static void disconnect(Context... contexts) {
        for (Context context : contexts) {
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
    }

    @Test
    public void opensSceneWithItsStateAndButtons() throws Exception {
        // An online scene that is not downloaded shows the download button but none of the
        // set-wallpaper, delete or vote buttons.
        SceneActivity activity = open(scene(channel, "abc", "Sea", Scene.ONLINESTATE, 0));
        assertEquals("Sea", activity.getTitle().toString());
        assertEquals("Seven", text(activity, R.id.tvNameCh));
        assertEquals("Subscribed", text(activity, R.id.tvStateCh));
        assertEquals("Online", text(activity, R.id.tvOnlineStateLabel));
        assertTrue(shown(activity, R.id.bDownload));
        assertFalse(shown(activity, R.id.bSetWallpaper) || shown(activity, R.id.bDelete) || shown(activity, R.id.bVote));

        // A downloaded scene with three frames in the root channel: its channel header offers
        // neither a context action nor options.
        SceneActivity downloaded = open(scene(channel(ROOT, "Root", "null"), "def", "Hill", Scene.OFFLINESTATE, 3));
        assertEquals("Downloaded", text(downloaded, R.id.tvDownloadedStateScene));
        assertTrue(shown(downloaded, R.id.bSetWallpaper) && shown(downloaded, R.id.bDelete));
        assertFalse(shown(downloaded, R.id.tvContextActionCh) || shown(downloaded, R.id.tvOptionsCh));
        // The third argument is the allowed difference, since decoded pixel colours need not match
        // exactly.
        assertEquals(0, Color.red(shownBitmap(downloaded).getPixel(20, 15)), 8);
    }

    @Test
    public void sceneNotFoundClosesWithError() {
        // Built with create() only, because a scene that cannot be loaded finishes the activity
        // during creation. The error text comes back under the url extra of the result intent.
        Intent intent = new Intent(app(), SceneActivity.class).putExtra("url", "nope").putExtra("channelfolder", "7");
        SceneActivity activity = Robolectric.buildActivity(SceneActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        assertEquals("Error opening scene", shadowOf(activity).getResultIntent().getStringExtra("url"));
    }

    @Test
    public void addsAndRemovesFavourite() throws Exception {
        SceneActivity activity = open(scene(channel, "abc", "Sea", Scene.ONLINESTATE, 0));
        click(activity, R.id.bFavorites);
        // Membership is read back through Scene.isSceneInFavorites, not from the view. Removal
        // goes through the options menu, and only then does the add button reappear.
        assertTrue(Scene.isSceneInFavorites(app(), activity.scene));
        assertFalse(shown(activity, R.id.bFavorites));
        shadowOf(activity).clickMenuItem(R.id.menu_action_remove_favorite);
        assertFalse(Scene.isSceneInFavorites(app(), activity.scene));
        assertTrue(shown(activity, R.id.bFavorites));
    }

    @Test
    public void votesForScene() throws Exception {
        // Points the first vote variant of the scene at the server's vote path for abc.
        Scene scene = set(scene(channel, "abc", "Sea", Scene.ONVOTESTATE, 0), "votevariant0", server.url("vote/abc"));
        SceneActivity activity = open(scene);
        click(activity, R.id.bVote);
        confirm();
        // The vote is sent off the main thread, so the test polls until the server has counted it
        // and a toast has appeared.
        waitFor(() -> server.votes("abc") == 1 && ShadowToast.getLatestToast() != null);
        assertEquals("Thank you for your vote", ShadowToast.getTextOfLatestToast());

        set(scene, "votevariant0", server.url("missing"));
        // The vote address was just rewritten to a path the server does not know, so a scene
        // reloaded from storage is opened to pick up the change.
        click(open(new Scene(app(), "7", "abc")), R.id.bVote);
        // Cleared before confirming, so the wait below can only be satisfied by this vote's toast.
        ShadowToast.reset();
        confirm();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("The vote could not be sent", ShadowToast.getTextOfLatestToast());

        // Offline, the first activity's vote is refused with a toast at once, without any wait,
        // and the server's count for abc stays at one.
        disconnect(activity);
        ShadowToast.reset();
        click(activity, R.id.bVote);
        confirm();
        assertEquals("The vote could not be sent", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.votes("abc"));
    }

    @Test
    public void downloadStopsAtTheClientStep() throws Exception {
        Scene scene = scene(channel, "abc", "Sea", Scene.ONLINESTATE, 0);
        // Opened with only the download-request flag, not in a fund state and with no billing key.
        SceneActivity activity = open(scene, new Intent().putExtra(Scene.DOWNLOADREQUESTED, true)).get();
        click(activity, R.id.bDownload);
        // Once settled, the click leaves no progress bar, no toast and an empty parts folder, so
        // nothing was fetched.
        settle();
        assertFalse(shown(activity, R.id.pbDownload));
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, scene.partsFolder.listFiles().length);

        // Disconnecting the application context alone is enough for the button's connectivity
        // check to show its toast.
        disconnect(app());
        click(activity, R.id.bDownload);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fundedPurchaseDownloadsFrames() throws Exception {
        // Seven distinct frame images for scene abc, written where the server can serve them.
        File frames = new File(folder.getRoot(), "frames/abc");
        frames.mkdirs();
        for (int i = 0; i < 7; i++) {
            jpeg(new File(frames, "f" + i + ".jpg"), 0xff0000ff + i);
        }
        Scene scene = scene(channel, "abc", "Sea", Scene.ONFUNDSTATE, 0);
        // Opened with a billing key, a scene in the fund state shows the fund button.
        SceneActivity activity = open(scene, new Intent().putExtra(Scene.APPREQUESTED, "billingkey")).get();
        assertTrue(shown(activity, R.id.bFund));
        HelloWorld hello = new HelloWorld(app());
        // The payload is the hex of the server's parts address encrypted with HelloWorld's key
        // material, with a fixed suffix appended. The same payload is used for both attempts
        // below.
        String payload = PkcsCrypt.bytesToHex(new PkcsCrypt(hello.getFour(), hello.getFive()).encrypt(server.url("parts/abc"))) + "tail1234";

        // Before the purchase counts as paid, the call leaves the scene unfunded and no download
        // running.
        activity.onFundAndDownloadButtonClicked(activity.scene, payload);
        settle();
        assertFalse(activity.scene.funded);
        assertFalse(shown(activity, R.id.pbDownload));

        // Marked paid through the static test flag, the same call funds the scene and fetches all
        // seven frames.
        IabHelper.setPaidForTest(true);
        activity.onFundAndDownloadButtonClicked(activity.scene, payload);
        waitFor(() -> activity.scene.getFramesCount() == 7);
        assertEquals("Downloaded", text(activity, R.id.tvDownloadedStateScene));
        assertEquals(0xff, Color.blue(shownBitmap(activity).getPixel(20, 15)), 8);
        // Once the frames are in place, the temporary parts must be gone. The result intent
        // reports both downloaded frames and funding, and a scene reloaded from storage is funded
        // too.
        assertEquals(0, activity.scene.partsFolder.listFiles().length);
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("FramesDownloaded", false) && result.getBooleanExtra("scenefunded", false));
        assertTrue(new Scene(app(), "7", "abc").funded);

        // No frames were written for def, so its download ends with an error toast and the scene
        // stays not downloaded.
        SceneActivity failing = open(scene(channel, "def", "Hill", Scene.ONFUNDSTATE, 0), new Intent().putExtra(Scene.APPREQUESTED, "billingkey")).get();
        ShadowToast.reset();
        failing.onFundAndDownloadButtonClicked(failing.scene, PkcsCrypt.bytesToHex(new PkcsCrypt(hello.getFour(), hello.getFive()).encrypt(server.url("parts/def"))) + "tail1234");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Download error", ShadowToast.getTextOfLatestToast());
        assertFalse(failing.scene.downloaded);
    }

    @Test
    public void scrubsFramesAndSavesTheFrameOnClose() throws Exception {
        // Five downloaded frames; at the opening frame the left arrow is shown and the right one
        // hidden.
        ActivityController<SceneActivity> controller = open(scene(channel, "abc", "Sea", Scene.OFFLINESTATE, 5), new Intent());
        SceneActivity activity = controller.get();
        assertTrue(shown(activity, R.id.ivArrowLeft));
        assertFalse(shown(activity, R.id.ivArrowRight));
        // A scrub of 0.6 of the width lands on frame 2; two more of 0.4 bring it to 4, where the
        // right arrow appears.
        scrub(activity, 0.6f);
        assertEquals(2, activity.scene.currentFrameNumber);
        scrub(activity, 0.4f);
        scrub(activity, 0.4f);
        assertEquals(4, activity.scene.currentFrameNumber);
        assertTrue(shown(activity, R.id.ivArrowRight));
        // The current frame is put into the result intent as it changes. It is also stored when
        // the activity is destroyed, as the reloaded scene shows.
        assertEquals(4, shadowOf(activity).getResultIntent().getIntExtra(Scene.CURRENTFRAME, -1));
        controller.pause().stop().destroy();
        assertEquals(4, new Scene(app(), "7", "abc").currentFrameNumber);

        // With the relative flag set, scrubs of 0.8 and then 0.4 of the width end back at frame 0.
        Scene relative = set(scene(channel, "rel", "Loop", Scene.OFFLINESTATE, 5), "relative", "true");
        SceneActivity looping = open(relative);
        scrub(looping, 0.8f);
        scrub(looping, 0.4f);
        assertEquals(0, looping.scene.currentFrameNumber);
    }

    @Test
    public void deletesFramesAndClearsTheWallpaperChoice() throws Exception {
        Scene scene = scene(channel, "abc", "Sea", Scene.OFFLINESTATE, 3);
        // The permission is granted to the shadow application so the test can make the scene's
        // wallpaper service the active live wallpaper.
        shadowOf(app()).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT);
        WallpaperManager.getInstance(app()).setWallpaperComponent(new ComponentName(app(), WallpaperActivity.class));
        SceneActivity activity = open(scene);
        // With that wallpaper already active, setting the scene only updates the choice and shows
        // a toast instead of opening a chooser.
        click(activity, R.id.bSetWallpaper);
        assertEquals("Wallpaper updated", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.bDelete);
        confirm();
        assertEquals(0, scene.framesFolder.listFiles().length);
        // The default here is true, so the assertion passes only if the extra is present and
        // false.
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("FramesDownloaded", true));
        assertFalse(shown(activity, R.id.bDelete));
        // After deletion, the stored wallpaper choice holds its unset value.
        assertEquals("0-unset", app().getSharedPreferences(SceneActivity.WP_SHARED_PREFS_NAME, 0).getString("channelfolder-url", ""));
    }

    @Test
    public void setsSceneAsWallpaperAndTheWallpaperDrawsIt() throws Exception {
        Scene scene = scene(channel, "abc", "Sea", Scene.OFFLINESTATE, 3);
        SceneActivity activity = open(scene);
        // With no live wallpaper of this app active, the choice is stored as channel folder and
        // url joined by a dash, and the live wallpaper chooser is started with WallpaperActivity
        // preselected.
        click(activity, R.id.bSetWallpaper);
        assertEquals("7-abc", app().getSharedPreferences(SceneActivity.WP_SHARED_PREFS_NAME, 0).getString("channelfolder-url", ""));
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        assertEquals(WallpaperActivity.class.getName(), ((ComponentName) chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT)).getClassName());

        set(scene, "currentframe", "2");
        // The engine comes from a newly set up service, so it must find the scene and frame 2 from
        // what was stored above.
        WallpaperActivity.SceneEngine engine = (WallpaperActivity.SceneEngine) Robolectric.setupService(WallpaperActivity.class).onCreateEngine();
        Bitmap screen = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        engine.drawScene(new Canvas(screen));
        // The centre is compared with a tolerance, but the corner at (1, 1) must have exactly zero
        // red.
        assertEquals(80, Color.red(screen.getPixel(50, 30)), 8);
        assertEquals(0, Color.green(screen.getPixel(50, 30)), 8);
        assertEquals(0, Color.red(screen.getPixel(1, 1)));
    }

    @Test
    public void opensFullScreenAndScrubsThere() throws Exception {
        ActivityController<SceneActivity> screen = open(scene(channel, "abc", "Sea", Scene.OFFLINESTATE, 5), new Intent());
        SceneActivity activity = screen.get();
        // Scrubbed to 0.7 of the width before going full screen; the full-screen canvas must then
        // show a red of about 80.
        scrub(activity, 0.7f);
        click(activity, R.id.ivFullscreenIconScene);
        // Robolectric only records the started intent, so the test builds FullscreenActivity from
        // that intent itself.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class, intent).setup();
        FullscreenActivity fullscreen = controller.get();
        assertEquals(80, Color.red(shownBitmap(fullscreen).getPixel(20, 15)), 8);
        // A scrub of 0.3 there moves to frame 3, which is handed back in the full-screen result
        // intent.
        scrub(fullscreen, 0.3f);
        Intent back = shadowOf(fullscreen).getResultIntent();
        assertEquals(3, back.getIntExtra(Scene.CURRENTFRAME, -1));
        controller.pause().stop().destroy();
        // Delivering that result, as the platform would on return, redraws the scene canvas and
        // updates this activity's own result intent; destroying the activity then stores frame 3.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, back);
        assertEquals(120, Color.red(shownBitmap(activity).getPixel(20, 15)), 8);
        assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra(Scene.CURRENTFRAME, -1));
        screen.pause().stop().destroy();
        assertEquals(3, new Scene(app(), "7", "abc").currentFrameNumber);
    }

    @Test
    public void opensSourceLink() throws Exception {
        // The source link is stored Base64-encoded; the button must open the decoded address with
        // ACTION_VIEW.
        Scene scene = set(scene(channel, "abc", "Sea", Scene.ONLINESTATE, 0), "source",
                java.util.Base64.getEncoder().encodeToString("http://example.org/sea".getBytes()));
        click(open(scene), R.id.bSource);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://example.org/sea", intent.getDataString());
    }

    @Test
    public void channelHeaderActionsAndMenu() throws Exception {
        SceneActivity activity = open(scene(channel, "abc", "Sea", Scene.ONLINESTATE, 0));
        assertFalse(shown(activity, R.id.tvContextActionCh));
        // The options dialog's first item removes the channel: the label reads Removed, Restore is
        // offered, and the scene url is put in the result under the channel-updated flag.
        click(activity, R.id.tvOptionsCh);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Removed", text(activity, R.id.tvStateCh));
        assertEquals("abc", shadowOf(activity).getResultIntent().getStringExtra(Channel.UPDATEDFLAG));
        assertEquals("Restore", text(activity, R.id.tvContextActionCh));
        click(activity, R.id.tvContextActionCh);
        assertEquals("Subscribed", text(activity, R.id.tvStateCh));

        // The channel icon starts another activity for channel folder 7.
        click(activity, R.id.ivChannelIconCh);
        assertEquals("7", shadowOf(activity).getNextStartedActivity().getStringExtra("channelfolder"));

        // Hiding the channel row and the labels row is stored, so a second activity for the same
        // scene opens with both hidden, and showing the channel brings its row back.
        shadowOf(activity).clickMenuItem(R.id.menu_action_hide_channel);
        shadowOf(activity).clickMenuItem(R.id.menu_action_hide_status);
        assertFalse(shown(activity, R.id.rlChannelRowChMain) || shown(activity, R.id.llLabelsRow));
        SceneActivity again = open(new Scene(app(), "7", "abc"));
        assertFalse(shown(again, R.id.rlChannelRowChMain) || shown(again, R.id.llLabelsRow));
        shadowOf(again).clickMenuItem(R.id.menu_action_show_channel);
        assertTrue(shown(again, R.id.rlChannelRowChMain));
    }

    @Test
    public void changesDownloadResolution() throws Exception {
        SceneActivity activity = open(scene(channel, "abc", "Sea", Scene.ONLINESTATE, 0));
        shadowOf(activity).clickMenuItem(R.id.menu_action_change_resolution);
        // Picking the third item (index 2) of the resolution dialog must leave currentResolution
        // at 50.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(50, activity.currentResolution);
    }
}
