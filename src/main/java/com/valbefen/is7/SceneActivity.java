/*
 * Shows one scene of a channel and lets the user act on it. Before download the scene appears as a
 * scaled preview; once frames are on disk it becomes a frame strip the user scrubs by dragging.
 * Button visibility follows the scene's state (offline, on vote, on fund, online), its funded flag
 * and whether frames exist. statusActions is the hub: it re-reads the downloaded state from the
 * frames folder, redraws the canvas and arrows, picks the buttons, and runs again after each
 * change. A download runs client(), a server request, a decrypted link, DownloadSceneTaskM writing
 * part files, then generateFramesFromParts writing numbered frames, and ends in statusActions;
 * funding first runs a billing purchase whose developer payload carries the encrypted link. Every
 * change goes into the shared intent field, is set again as the activity result, and the Scene is
 * saved with updateScene.
 */
package com.valbefen.is7;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valbefen.is7.util.Base64;
import com.valbefen.is7.util.Base64DecoderException;
import com.valbefen.is7.util.Channel;
import com.valbefen.is7.util.ChannelsCustomArrayAdapter;
import com.valbefen.is7.util.ConnectionDetector;
import com.valbefen.is7.util.DownloadTaskMultiple;
import com.valbefen.is7.util.HelloWorld;
import com.valbefen.is7.util.HttpRequestAsync;
import com.valbefen.is7.util.IabHelper;
import com.valbefen.is7.util.IabResult;
import com.valbefen.is7.util.Inventory;
import com.valbefen.is7.util.PkcsCrypt;
import com.valbefen.is7.util.Purchase;
import com.valbefen.is7.util.Scene;
import com.valbefen.is7.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single click listener for every button and header view; onClick dispatches on the
 * view id. Listeners are attached or removed as the state changes, so a view without a listener is
 * inert even when visible.
 */
public class SceneActivity extends AppCompatActivity implements
        View.OnClickListener {

    /**
     * Setup order matters: the layout must be set before any findViewById, the Scene must exist
     * before the views are filled, and statusActions must run after all views are looked up
     * because it touches nearly every one of them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All setup, including reading the intent, runs only while the fullscreen flag is false;
        // when it is true the activity keeps only what super.onCreate set up.
        if(!fullscreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // LAYOUT.

            setContentView(R.layout.activity_scene_new);

            // INTENT.

            intent = getIntent();
            // The caller passes the scene id as "url" and its channel folder, plus three flags:
            // start a download at once, start funding at once, and the value used as the billing
            // key ("apprequested"). The two boolean flags default to false when absent.
            String sceneurl = intent.getStringExtra("url");
            String channelfolder = intent.getStringExtra("channelfolder");
            downloadRequested = intent.getBooleanExtra("downloadrequested", false);
            fundRequested = intent.getBooleanExtra("fundrequested", false);
            app = intent.getStringExtra("apprequested");

            // METRICS.

            metrics = new DisplayMetrics();
            // Metrics are read once here and reused by initSceneCanvas for sizing the preview and
            // by width() for the requested frame width.
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // INITIALIZE SCENE OBJECT.

            scene = new Scene(getApplicationContext(), channelfolder, sceneurl);

            // A Scene whose url stays null could not be loaded; the caller gets RESULT_OK with the
            // text "Error opening scene" in the "url" extra, and returning here keeps the rest of
            // setup from touching a broken scene.
            if (scene.url == null) {
                intent.putExtra("url", "Error opening scene");
                setResult(RESULT_OK, intent);
                finish();
                return;
            }

            // INIT VIEWS.

            rlChannelHeader = (RelativeLayout) findViewById(R.id.rlChannelRowChMain);
            ivChannelIcon = (ImageView) findViewById(R.id.ivChannelIconCh);
            tvChannelName = (TextView) findViewById(R.id.tvNameCh);
            tvChannelState = (TextView) findViewById(R.id.tvStateCh);
            tvChannelContextAction = (TextView) findViewById(R.id.tvContextActionCh);
            tvOptionsCh = (TextView) findViewById(R.id.tvOptionsCh);
            ivArrowLeft = (ImageView) findViewById(R.id.ivArrowLeft);
            ivArrowRight = (ImageView) findViewById(R.id.ivArrowRight);

            // Arrows are INVISIBLE rather than GONE so they keep their layout space; statusActions
            // and the touch handler show them only near the ends of a downloaded, non-relative
            // strip.
            hideView(ivArrowLeft);
            hideView(ivArrowRight);

            ivChannelIcon.setOnClickListener(SceneActivity.this);
            tvChannelContextAction.setOnClickListener(SceneActivity.this);
            tvOptionsCh.setOnClickListener(SceneActivity.this);

            // INITIALIZE CHANNEL.
            channel = new Channel(getApplicationContext(), Base64.encode(channelfolder.getBytes()));
            // The Channel object is built from the Base64 encoding of the folder name's bytes, and
            // initChannelView then fills or hides the channel header row depending on the stored
            // UI preference.
            initChannelView();

            // OTHER VIEWS.

            bSetWallpaper = (Button) findViewById(R.id.bSetWallpaper);
            bDelete = (Button) findViewById(R.id.bDelete);
            bDownload = (Button) findViewById(R.id.bDownload);
            bVote = (Button) findViewById(R.id.bVote);
            bFundAndDownload = (Button) findViewById(R.id.bFund);
            bAddToFavorites = (Button) findViewById(R.id.bFavorites);
            bSource = (Button) findViewById(R.id.bSource);
            tvDownloadedState = (TextView) findViewById(R.id.tvDownloadedStateScene);
            tvDownloadStatus = (TextView) findViewById(R.id.textViewShowJson2);
            ivFullscreenIcon = (ImageView) findViewById(R.id.ivFullscreenIconScene);
            pbDownload = (ProgressBar) findViewById(R.id.pbDownload);

            // Every action button starts GONE; the set*View methods called from statusActions show
            // only the ones that fit the scene's state, so a button left out of every path stays
            // hidden.
            goneView(bSetWallpaper);
            goneView(bDelete);
            goneView(bDownload);
            goneView(bVote);
            goneView(bFundAndDownload);
            goneView(pbDownload);
            goneView(tvDownloadStatus);
            goneView(bAddToFavorites);
            goneView(bSource);
            hideView(ivFullscreenIcon);

            llLabelsRow = (LinearLayout) findViewById(R.id.llLabelsRow);
            tvStatusOffline = (TextView) findViewById(R.id.tvOfflineStateLabel);
            tvStatusOnvote = (TextView) findViewById(R.id.tvOnVoteStateLabel);
            tvStatusOnfund = (TextView) findViewById(R.id.tvOnfundStateLabel);
            tvStatusOnline = (TextView) findViewById(R.id.tvOnlineStateLabel);
            sceneCanvas = (ImageView) findViewById(R.id.ivSceneCanvas);
            previewLayout = (RelativeLayout) findViewById(R.id.previewLoyout);

            // The action bar shows the decoded scene title; if the title is null or cannot be
            // decoded, the default activity title stays.
            setTitle();

            // ACTIONS.

            statusActions();

            // AUTO DOWNLOAD.

            if (downloadRequested && scene.state == Scene.ONLINESTATE && scene.downloaded == false) {
                // Auto-download only fires for an online scene not yet on disk; funded or on-fund
                // scenes are handled later, after the billing inventory query in
                // mGotInventoryListener.
                initDownloadProcess(scene.url);
            }

            // IN APP STUFF.

            if (scene.state == Scene.ONFUNDSTATE) {
                // Billing is set up only for scenes in the fund state, so mHelper stays null for
                // other states and onDestroy's dispose check skips it.
                initInAppStuff();
            }

            // Setting the result now means the caller always receives the intent, even if the user
            // leaves before changing anything; later steps add extras and set it again.
            setResult(RESULT_OK, intent);

        }

	}

    /**
     * Fills the channel header from the channel and its state, or collapses it when the user hid
     * it through the menu (the flag lives in the "UISettings" preferences). Called again after
     * every channel state change so the header matches the new state.
     */
    private void initChannelView() {
        SharedPreferences settings = getSharedPreferences(UI_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        Boolean channelViewHidden = settings.getBoolean(CHANNELVIEWHIDDEN, false);
        if (channelViewHidden) {
            goneView(rlChannelHeader);
        } else {
            // initChannel.
            showView(rlChannelHeader);
            ChannelsCustomArrayAdapter.ViewHolder.setChannelPicture(ivChannelIcon, channel, getApplicationContext());
            ChannelsCustomArrayAdapter.ViewHolder.setTitle(tvChannelName, channel, getApplicationContext());
            ChannelsCustomArrayAdapter.ViewHolder.setState(tvChannelState, channel, getApplicationContext());
            tvChannelContextAction.setText(getApplicationContext().getResources().getString(Channel.getContextActionRes(channel.state)));
            // The action text is colored with the color of the state the action leads to: a
            // subscribed channel's action removes it from the feed, so it gets the removed color;
            // removed and suggested channels get the subscribed color because their actions
            // restore or subscribe. Black stays for any other state.
            String color = "#000000";
            switch (channel.state) {
                case Channel.STATESUBSCRIBED:
                    goneView(tvChannelContextAction);
                    tvChannelContextAction.setOnClickListener(null);
                    color = getApplicationContext().getResources().getString(Channel.getStateColor(Channel.STATEREMOVED));
                    break;
                case Channel.STATEREMOVED:
                    showView(tvChannelContextAction);
                    tvChannelContextAction.setOnClickListener(SceneActivity.this);
                    color = getApplicationContext().getResources().getString(Channel.getStateColor(Channel.STATESUBSCRIBED));
                    break;
                case Channel.STATESUGGESTED:
                    showView(tvChannelContextAction);
                    tvChannelContextAction.setOnClickListener(SceneActivity.this);
                    color = getApplicationContext().getResources().getString(Channel.getStateColor(Channel.STATESUBSCRIBED));
                    break;
                case Channel.STATEVOTE:
                    showView(tvChannelContextAction);
                    tvChannelContextAction.setOnClickListener(SceneActivity.this);
                    color = getApplicationContext().getResources().getString(Channel.getStateColor(Channel.STATEVOTE));
                    break;
                default:
                    break;
            }
            tvChannelContextAction.setTextColor(Color.parseColor(color));
            // The root channel (the channel whose encoded url matches the root_channel string)
            // offers no context action and no options menu, so both are hidden and their listeners
            // removed regardless of the state handled above.
            if (channel.getEncodedUrl().equals(getApplicationContext().getResources().getString(R.string.root_channel))) {
                tvChannelContextAction.setVisibility(View.GONE);
                tvChannelContextAction.setOnClickListener(null);
                tvOptionsCh.setVisibility(View.GONE);
                tvOptionsCh.setOnClickListener(null);
            }
        }
    }

    /**
     * Scene titles are stored web-safe Base64; on a decode error the stack trace is printed and
     * the action bar title is left as it was.
     */
    private void setTitle() {
        if (scene.title != null) {
            try {
                setChannelTitleToActionBar(new String(Base64.decodeWebSafe(scene.title)));

            } catch (Base64DecoderException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Re-derives the whole screen from the scene: the downloaded flag from the frames folder
     * first, because the canvas, the menu, the arrows and every button below depend on it. Safe to
     * call repeatedly; it is invoked after downloads, deletions, favorites changes and inventory
     * results.
     */
    public void statusActions() {

        // GET DOWNLOADED FROM STORAGE
        scene.downloaded = updateDownloadedState(scene);

        // initCanvas
        initCanvas();

        // invoke the options menu
        if (optionsmenu != null) {

            // change resolution
            if (!scene.downloaded && (scene.state == Scene.ONFUNDSTATE || scene.state == Scene.ONLINESTATE)) {
                // optionsmenu is null until onCreateOptionsMenu has run, which on first start
                // comes after onCreate, hence the guard; the resolution choice only matters before
                // a download, for scenes that can still be fetched.
                optionsmenu.findItem(R.id.menu_action_change_resolution).setVisible(true);
            } else {
                optionsmenu.findItem(R.id.menu_action_change_resolution).setVisible(false);
            }

            // delete
            if (scene.downloaded) {
                optionsmenu.findItem(R.id.menu_action_delete).setVisible(true);
            } else {
                optionsmenu.findItem(R.id.menu_action_delete).setVisible(false);
            }

        }

        // WWW
        if (scene.source != null && !scene.source.equals("") && !scene.source.equals("null")) {
            // The source button is shown for any non-empty source that is not the text "null", but
            // its listener is attached only if the value decodes as Base64; a bad value leaves a
            // visible button that does nothing.
            showView(bSource);
            try {
                new String(Base64.decode(scene.source));
                bSource.setOnClickListener(SceneActivity.this);
            } catch (Base64DecoderException e) {
                e.printStackTrace();
            }
        }

        // MOVER.

        if (scene.downloaded == true) {
            // framesToImageView replaces the preview with the stored frame and installs the drag
            // handler; it also fills frameFilesList, which the frame count on the next line
            // depends on.
            framesToImageView(scene);

            showView(ivFullscreenIcon);

            int framesNum = frameFilesList.size();

            if (scene.relative) {
                showView(ivArrowLeft);
                showView(ivArrowRight);
            } else {
                // moveFramePos is -1 outside a drag, so here it takes the scene's saved frame. For
                // a strip of 36 frames, positions 0 and 1 count as the start and anything above 34
                // as the end; in between both arrows are hidden.
                if (moveFramePos == -1L) {
                    moveFramePos = scene.currentFrameNumber;
                }
                // Which arrow shows depends on the scene's direction: at the start an "e" scene
                // shows the left arrow and a "w" scene the right arrow, and at the end the other
                // way round; any other direction shows none.
                if (moveFramePos < 2L) {
                    if (scene.direction.equals("e"))
                        showView(ivArrowLeft);
                    if (scene.direction.equals("w"))
                        showView(ivArrowRight);
                } else if (moveFramePos > framesNum - 2) {
                    if (scene.direction.equals("e"))
                        showView(ivArrowRight);
                    if (scene.direction.equals("w"))
                        showView(ivArrowLeft);
                } else {
                    hideView(ivArrowLeft);
                    hideView(ivArrowRight);
                }
            }



            ivFullscreenIcon.setOnClickListener(SceneActivity.this);

        } else {
            hideView(ivArrowLeft);
            hideView(ivArrowRight);
            hideView(ivFullscreenIcon);
        }

        // The delete button depends only on whether frames exist, so it is set before the state
        // switch and applies to every state.
        setDelete();

        // STATES.

        if (scene.funded) {
            // A funded scene is treated as on-fund whatever state it had, and setOnFundedView
            // draws the labels row itself, so this branch does not call setLabelsRow.
            scene.state = Scene.ONFUNDSTATE;
            setOnFundedView();
        } else {
            switch (scene.state) {
                case Scene.OFFLINESTATE:
                    setOfflineView();
                    setLabelsRow(scene.state);
                    break;
                case Scene.ONVOTESTATE:
                    setOnVoteView();
                    setLabelsRow(scene.state);
                    break;
                case Scene.ONFUNDSTATE:
                    setOnFundView();
                    break;
                case Scene.ONLINESTATE:
                    setOnlineView();
                    setLabelsRow(scene.state);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * 0.65 limits the preview to 65% of the screen height, leaving room for the header, labels and
     * buttons.
     */
    public void initCanvas() {
               initSceneCanvas(sceneCanvas, scene, metrics, 0.65f);
    }

    /**
     * Draws the four state labels, all reset to the inactive look, then highlights the one
     * matching the given state. When the user hid the row through the menu it is collapsed instead
     * and nothing else is drawn.
     */
    private void setLabelsRow(byte state) {
        SharedPreferences settings = getSharedPreferences(UI_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        Boolean statusViewHidden = settings.getBoolean(STATUSVIEWHIDDEN, false);
        if (statusViewHidden) {
            goneView(llLabelsRow);
        } else {
            showView(llLabelsRow);
            clearLabel(tvStatusOffline);
            clearLabel(tvStatusOnvote);
            clearLabel(tvStatusOnfund);
            clearLabel(tvStatusOnline);
            tvStatusOffline.setText(this.getResources().getString(Scene.getStateRes(Scene.OFFLINESTATE)));
            tvStatusOnvote.setText(this.getResources().getString(Scene.getStateRes(Scene.ONVOTESTATE)));
            if (scene.funded) {
                tvStatusOnfund.setText(this.getResources().getString(R.string.scene_funded));
            } else {
                tvStatusOnfund.setText(this.getResources().getString(Scene.getStateRes(Scene.ONFUNDSTATE)));
            }
            tvStatusOnline.setText(this.getResources().getString(Scene.getStateRes(Scene.ONLINESTATE)));
            switch (state) {
                case Scene.OFFLINESTATE:
                    hiLabel(tvStatusOffline, state);
                    break;
                case Scene.ONVOTESTATE:
                    hiLabel(tvStatusOnvote, state);
                    break;
                case Scene.ONFUNDSTATE:
                    hiLabel(tvStatusOnfund, state);
                    break;
                case Scene.ONLINESTATE:
                    hiLabel(tvStatusOnline, state);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Background resource 0 removes any highlight color set earlier by hiLabel, so labels from a
     * previous state do not stay lit.
     */
    private void clearLabel(TextView v) {
        v.setBackgroundResource(0);
        v.setTextColor(Color.parseColor(getResources().getString(R.string.color_inactivelabeltext)));
    }

    /**
     * A funded scene's highlighted label takes the online color instead of the fund color,
     * matching the "funded" text setLabelsRow puts in the fund label.
     */
    private void hiLabel(TextView v, byte state) {
        if (scene.funded) {
            v.setBackgroundColor(Color.parseColor(getResources().getString(Scene.getStateColor(Scene.ONLINESTATE))));
        } else {
            v.setBackgroundColor(Color.parseColor(getResources().getString(Scene.getStateColor(state))));
        }
        v.setTextColor(Color.parseColor(getResources().getString(R.string.color_activelabeltext)));
    }

    /**
     * Each set*View method composes the same small setters; the set of setters called, not the
     * state itself, decides which buttons can appear.
     */
    public void setOfflineView() {
        setDownloadedState();
        setSetWallpaper();
        setFavorites();
    }

    public void setOnVoteView() {
        setDownloadedState();
        setVote();
        setFavorites();
        setSetWallpaper();
    }

    /**
     * setDownload runs here only for a funded scene, where it shows the plain download button in
     * place of funding.
     */
    public void setOnFundView() {
        setDownloadedState();
        setSetWallpaper();
        setFundAndDownload();
        if (scene.funded) {
            setDownload();
        }
        setFavorites();
        setLabelsRow(scene.state);
    }

    /**
     * Same composition as setOnFundView; statusActions calls this one whenever scene.funded is
     * true.
     */
    public void setOnFundedView() {
        setDownloadedState();
        setSetWallpaper();
        setFundAndDownload();
        if (scene.funded) {
            setDownload();
        }
        setFavorites();
        setLabelsRow(scene.state);
    }

    public void setOnlineView() {
        setDownloadedState();
        setSetWallpaper();
        setFavorites();
        setDownload();
    }

    /**
     * Recomputes the downloaded flag itself, so it stays correct when called right after frames
     * are created or deleted.
     */
    private void setSetWallpaper() {
        scene.downloaded = updateDownloadedState(scene);
        if (scene.downloaded) {
            showView(bSetWallpaper);
            bSetWallpaper.setOnClickListener(SceneActivity.this);
        } else {
            goneView(bSetWallpaper);
        }
    }

    private void setDelete() {
        scene.downloaded = updateDownloadedState(scene);
        if (scene.downloaded) {
            showView(bDelete);
            bDelete.setOnClickListener(SceneActivity.this);
        } else {
            goneView(bDelete);
        }
    }

    /**
     * The add button disappears once the scene is in favorites; removal happens only through the
     * options menu.
     */
    private void setFavorites() {
        boolean infavorites = Scene.isSceneInFavorites(getApplicationContext(), scene);
        if (!infavorites) {
            showView(bAddToFavorites);
            bAddToFavorites.setOnClickListener(SceneActivity.this);
        } else {
            goneView(bAddToFavorites);
        }
    }

    private void setVote() {
        if (scene.state == Scene.ONVOTESTATE) {
            showView(bVote);
            bVote.setOnClickListener(SceneActivity.this);
        } else {
            goneView(bVote);
        }
    }

    /**
     * Download is offered only while no frames exist; once frames are on disk the button goes
     * away.
     */
    private void setDownload() {
        scene.downloaded = updateDownloadedState(scene);
        if (scene.downloaded) {
            goneView(bDownload);
        } else {
            showView(bDownload);
            bDownload.setOnClickListener(SceneActivity.this);
        }
    }

    /**
     * Three outcomes: downloaded hides funding; funded but not downloaded swaps the fund button
     * for the plain download button; otherwise the fund button is shown.
     */
    private void setFundAndDownload() {
        scene.downloaded = updateDownloadedState(scene);
        if (scene.downloaded) {
            goneView(bFundAndDownload);
        } else {
            if (scene.funded) {
                goneView(bFundAndDownload);
                showView(bDownload);
                bDownload.setOnClickListener(SceneActivity.this);
            } else {
                showView(bFundAndDownload);
                bFundAndDownload.setOnClickListener(SceneActivity.this);
            }
        }
    }

    /**
     * When not downloaded the label keeps its text but loses its highlight; it is never hidden
     * here, only restyled.
     */
    private void setDownloadedState() {
        // set downloaded state
        scene.downloaded = updateDownloadedState(scene);
        // set downloaded state as label
        if (scene.downloaded) {
            tvDownloadedState.setText(getResources().getString(R.string.scene_downloaded));
            showView(tvDownloadedState);
            tvDownloadedState.setBackgroundColor(Color.parseColor(getResources().getString(R.string.color_downloaded)));
            tvDownloadedState.setTextColor(Color.parseColor(getResources().getString(R.string.color_activelabeltext)));
        } else {
            tvDownloadedState.setBackgroundResource(0);
            tvDownloadedState.setTextColor(Color.parseColor(getResources().getString(R.string.color_inactivelabeltext)));
        }
    }

    /**
     * The full-screen activity reads the current frame from the stored scene, so the scene is
     * saved before starting it; its result is handled in onActivityResult under RC_FULLSCREEN.
     */
    private void openSceneFullScreen(Scene scene, Context context) {
        if (scene.downloaded == true) {
            Intent intent = new Intent(context, FullscreenActivity.class).putExtra("url", scene.url).putExtra("channelfolder", scene.channelFolder);
            // the full screen reads the frame from sceneinfo.property
            scene.updateScene(scene);
            try {
                startActivityForResult(intent, RC_FULLSCREEN);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * GONE removes the view from layout while INVISIBLE, used by hideView, keeps its space;
     * buttons use GONE, arrows and the full-screen icon use INVISIBLE.
     */
    protected void goneView(View v) {
        v.setVisibility(View.GONE);
    }

    protected void hideView(View v) {
        v.setVisibility(View.INVISIBLE);
    }

    protected void showView(View v) {
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Each branch re-checks the scene state before acting, because a listener set earlier may
     * still be attached after the state changed.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.ivFullscreenIconScene:
                if (scene.downloaded) {
                    openSceneFullScreen(scene, v.getContext());
                }
                break;
            case R.id.bSetWallpaper:
                if (scene.downloaded) {
                    setAsWallpaper(v.getContext(), scene.channelFolder, scene.url);
                }
                break;
            case R.id.bDelete:
                if (scene.downloaded) {
                    deleteDownloadedContent(v.getContext());
                }
                break;
            case R.id.bFund:
                // Funding starts only for an on-fund scene with no frames yet; it first fetches
                // the link that becomes the purchase payload.
                if (scene.state == Scene.ONFUNDSTATE && !scene.downloaded) {
                    initFundDownloadProcess(scene.url);
                }
                break;
            case R.id.bDownload:
                // An online scene downloads directly; a funded on-fund scene goes through
                // initDownloadFundedProcess, which also requires a verified purchase.
                if (scene.state == Scene.ONLINESTATE && !scene.downloaded) {
                    initDownloadProcess(scene.url);
                } else {
                    if (scene.state == Scene.ONFUNDSTATE && scene.funded && !scene.downloaded) {
                        initDownloadFundedProcess(scene.url);
                    }
                }
                break;
            case R.id.bVote:
                if (scene.state == Scene.ONVOTESTATE) {
                    voteForScene(v.getContext(), scene);
                }
                break;
            case R.id.bFavorites:
                // optionsmenu is used without a null check here, so this branch relies on the menu
                // having been created before the button can be pressed.
                boolean infavorites = Scene.isSceneInFavorites(previewLayout.getContext(), scene);
                if (!infavorites) {
                    Scene.addToFavorites(previewLayout.getContext(), scene);
                    optionsmenu.findItem(R.id.menu_action_remove_favorite).setVisible(true);
                    statusActions();
                }
                break;
            case R.id.bSource:
                try {
                    // The source is decoded again on click; if it no longer decodes the button is
                    // collapsed.
                    String link = new String(Base64.decode(scene.source));
                    Utils.openLinkActivity(link, this.getApplicationContext());
                } catch (Base64DecoderException e) {
                    goneView(bSource);
                    e.printStackTrace();
                }
                break;
            case R.id.tvOptionsCh:
                channelOptionsMenu(v.getContext(), channel);
                break;
            case R.id.tvContextActionCh:
                contextActionSelector(channel, v);
                break;
            case R.id.ivChannelIconCh:
                ChannelsSummaryActivity.openChannel(channel, v, SceneActivity.this, getApplicationContext());
                break;
            default:
                break;
        }
    }

    /**
     * Performs the channel's default action for its current state, then re-reads the state from
     * global.properties and redraws the header. Vote is the one case that changes nothing locally.
     */
    void contextActionSelector(Channel channel, View v) {
        File appInfoFile = new File(v.getContext().getFilesDir(), "global.properties");
        String url = channel.getEncodedUrl();
        switch (channel.state) {
            case Channel.STATESUBSCRIBED:
                Channel.removeFromFeed(channel, this, new ArrayList<Channel>());
                channel.state = Channel.getChannelState(v.getContext(), appInfoFile, url);
                // Marking sceneUpdated makes onDestroy save the scene; the "channelsupdated" extra
                // tells the caller which scene's channel changed.
                sceneUpdated = true;
                intent.putExtra("channelsupdated", scene.url);
                initChannelView();
                break;
            case Channel.STATEREMOVED:
                Channel.restoreOnFeed(channel, this, new ArrayList<Channel>());
                channel.state = Channel.getChannelState(v.getContext(), appInfoFile, url);
                sceneUpdated = true;
                intent.putExtra("channelsupdated", scene.url);
                initChannelView();
                break;
            case Channel.STATESUGGESTED:
                Channel.subscribeOnChannel(channel, this, new ArrayList<Channel>());
                channel.state = Channel.getChannelState(v.getContext(), appInfoFile, url);
                sceneUpdated = true;
                intent.putExtra("channelsupdated", scene.url);
                initChannelView();
                break;
            case Channel.STATEVOTE:
                ChannelsSummaryActivity.voteForChannel(SceneActivity.this, channel);
                break;
            default:
                break;
        }
    }

    /**
     * Lists only the actions valid for the channel's state, from channelOptionsItems. The chosen
     * one is found by comparing its text with the same string resources, so the labels double as
     * action keys.
     */
    public void channelOptionsMenu(final Context context, final Channel mChannel) {
        final CharSequence[] items = channelOptionsItems(context, mChannel);

        // Creating and Building the Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(mChannel.getChannelTitle());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File appInfoFile = new File(context.getFilesDir(), "global.properties");
                String url = channel.getEncodedUrl();
                if (items[which].equals(context.getResources().getString(R.string.channel_options_subscribe))) {
                    Channel.subscribeOnChannel(channel, context.getApplicationContext(), new ArrayList<Channel>());
                    channel.state = Channel.getChannelState(context, appInfoFile, url);
                    sceneUpdated = true;
                    intent.putExtra("channelsupdated", scene.url);
                    initChannelView();
                } else {
                    if (items[which].equals(context.getResources().getString(R.string.channel_options_unsubscribe))) {
                        Channel.unSubscribeFromChannel(channel, context.getApplicationContext(), new ArrayList<Channel>());
                        // After unsubscribing, a channel whose scenes are all on vote is moved to
                        // the vote state before its state is re-read.
                        channel = detectOnVoteChannel(channel, context.getApplicationContext());
                        channel.state = Channel.getChannelState(context, appInfoFile, url);
                        sceneUpdated = true;
                        intent.putExtra("channelsupdated", scene.url);
                        initChannelView();
                    } else {
                        if (items[which].equals(context.getResources().getString(R.string.channel_options_remove_from_feed))) {
                            Channel.removeFromFeed(channel, context.getApplicationContext(), new ArrayList<Channel>());
                            channel.state = Channel.getChannelState(context, appInfoFile, url);
                            sceneUpdated = true;
                            intent.putExtra("channelsupdated", scene.url);
                            initChannelView();
                        } else {
                            if (items[which].equals(context.getResources().getString(R.string.channel_options_restore_on_feed))) {
                                Channel.restoreOnFeed(channel, context.getApplicationContext(), new ArrayList<Channel>());
                                channel.state = Channel.getChannelState(context, appInfoFile, url);
                                sceneUpdated = true;
                                intent.putExtra("channelsupdated", scene.url);
                                initChannelView();
                            } else {
                                if (items[which].equals(context.getResources().getString(R.string.channel_options_vote))) {
                                    ChannelsSummaryActivity.voteForChannel(context, channel);
                                }
                            }
                        }
                    }
                }
            }
        });
        builder.create();
        builder.show();

    }

    /**
     * The items of a channel's options dialog for its state.
     */
    static CharSequence[] channelOptionsItems(Context context, Channel mChannel) {
        // Subscribed and removed channels get two items each, suggested one, vote two; any other
        // state yields an empty array and an empty dialog.
        List<String> listItems = new ArrayList<>();
        switch (mChannel.state) {
            case Channel.STATESUBSCRIBED:
                listItems.add(context.getResources().getString(R.string.channel_options_remove_from_feed));
                listItems.add(context.getResources().getString(R.string.channel_options_unsubscribe));
                break;
            case Channel.STATEREMOVED:
                listItems.add(context.getResources().getString(R.string.channel_options_restore_on_feed));
                listItems.add(context.getResources().getString(R.string.channel_options_unsubscribe));
                break;
            case Channel.STATESUGGESTED:
                listItems.add(context.getResources().getString(R.string.channel_options_subscribe));
                break;
            case Channel.STATEVOTE:
                listItems.add(context.getResources().getString(R.string.channel_options_vote));
                listItems.add(context.getResources().getString(R.string.channel_options_subscribe));
                break;
            default:
                break;
        }

        return listItems.toArray(new CharSequence[listItems.size()]);
    }

    /**
     * Counts the channel's scenes by state and moves the channel to vote only when at least one
     * scene is on vote and none is in another state. Example: three scenes all on vote moves it;
     * two on vote and one online leaves it. A channel with no scenes stays unchanged.
     */
    public static Channel detectOnVoteChannel(Channel channel, Context context) {
        List<Scene> channelScenes = new ArrayList<>();
        channelScenes.addAll(channel.generateScenesList());
        int votenum = 0;
        int nonvotenum = 0;
        for (Scene scene : channelScenes) {
            if (scene.state == Scene.ONVOTESTATE) {
                votenum++;
            } else {
                nonvotenum++;
            }
        }
        if (votenum > 0 && nonvotenum == 0) {
            channel.state = Channel.moveChannelToVote(channel, context);
        }
        return channel;
    }

    /**
     * Needs a network connection and a client token; when client() fails it returns the text
     * "null" and nothing is requested, without a message.
     */
    private void initDownloadProcess(String sceneid) {

        if (!isThereConnection()) {
            Toast.makeText(getApplicationContext(),
                    R.string.message_cant_connect, Toast.LENGTH_LONG).show();
            return;
        }

        String client = client();
        if (!client.equals("null")) {
            requestDownloadLink(sceneid, client);
        }
    }

    /**
     * A funded download needs the purchase found by the inventory query (mPurchase), and that
     * purchase's payload must pass verifyDeveloperPayload; otherwise nothing happens.
     */
    private void initDownloadFundedProcess(String sceneid) {

        if (!isThereConnection()) {
            Toast.makeText(getApplicationContext(),
                    R.string.message_cant_connect, Toast.LENGTH_LONG).show();
            return;
        }

        String client = client();
        if (!client.equals("null")) {
            if (mPurchase != null) {
                boolean verificationResult = verifyDeveloperPayload(mPurchase);
                if (verificationResult) {
                    initDownloadProcess(scene.url);
                }
            }
        }
    }

    /**
     * Same checks as initDownloadProcess, but the response goes to processFundLinkResponse, which
     * starts a purchase instead of a download.
     */
    private void initFundDownloadProcess(String sceneid) {

        if (!isThereConnection()) {
            Toast.makeText(getApplicationContext(),
                    R.string.message_cant_connect, Toast.LENGTH_LONG).show();
            return;
        }

        String client = client();
        if (!client.equals("null")) {
            requestFundLink(sceneid, client);
        }
    }

    private boolean isThereConnection() {
        ConnectionDetector cd = new ConnectionDetector(
                getApplicationContext());
        return cd.isConnectedToInternet();
    }

    /**
     * Lets SceneDataRequest hand the raw response text back to whichever response handler built
     * the request.
     */
    public interface RequestFinishedListener {
        public abstract void onRequestFinished(String result);
    }

    /**
     * An inner (non-static) class so its listener can reach the activity's handlers. onPostExecute
     * calls the listener only when there is response data, and a NullPointerException from a
     * missing listener is caught and printed.
     */
    public class SceneDataRequest extends HttpRequestAsync {

        private RequestFinishedListener mListener;

        public void initialize(String url, RequestFinishedListener listener) {
            mURL = url;
            mListener = listener;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (getResponseData() != null) {
                    mListener.onRequestFinished(getResponseData());
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Builds the scene query with the scene id, the client token, the frame width from width() and
     * a fixed viewer value, then runs the request asynchronously; the response arrives in
     * processDownloadLinkResponse on the main thread.
     */
    private void requestDownloadLink(String sceneurl, String client) {
        RequestFinishedListener sceneDataRequestFinishedListener = new RequestFinishedListener() {
            @Override
            public void onRequestFinished(String result) {
                processDownloadLinkResponse(result);
            }
        };
        String url = "https://scenes.example/rest/scene/get?id=" + sceneurl
                + "&client=" + client + "&width=" + width() + "&viewer=YW5kcm9pZA";
        SceneDataRequest sceneRequest = new SceneDataRequest();
        sceneRequest.initialize(url, sceneDataRequestFinishedListener);
        sceneRequest.execute();
    }

    /**
     * Sends the same query as requestDownloadLink; only the response handler differs.
     */
    private void requestFundLink(String sceneurl, String client) {
        RequestFinishedListener sceneDataRequestFinishedListenerF = new RequestFinishedListener() {
            @Override
            public void onRequestFinished(String result) {
                processFundLinkResponse(result);
            }
        };
        String url = "https://scenes.example/rest/scene/get?id=" + sceneurl
                + "&client=" + client + "&width=" + width() + "&viewer=YW5kcm9pZA";
        SceneDataRequest sceneRequest = new SceneDataRequest();
        sceneRequest.initialize(url, sceneDataRequestFinishedListenerF);
        sceneRequest.execute();
    }

    /**
     * Uses the shorter screen side so the width is the same in portrait and landscape, scaled by
     * the chosen resolution percentage.
     */
    private String width() {
        int width;
        if (metrics.widthPixels > metrics.heightPixels) {
            width = metrics.heightPixels;
        } else {
            width = metrics.widthPixels;
        }
        // Example: a 1080×1920 screen at 75% gives 1080 × 0.75 = 810, sent as "810".
        return String.valueOf((int) (width * (currentResolution / 100f)));
    }


    /**
     * Both the link and the tail stay "null" unless the first scene object holds a usable link,
     * and any "null" value makes initFramesDownload report a download error; so every failure
     * after a non-zero error code ends in that toast.
     */
    private void processDownloadLinkResponse(String response) {
        if (response != null) {
            String multidownloadlink = "null";

            String tail = "null";

            try {

                JSONObject jsonRootObject = new JSONObject(response);

                // A non-zero errorcode is shown to the user and stops here; a missing errorcode
                // key throws JSONException, which is caught below and ends in downloadError.
                if (jsonRootObject.getInt("errorcode") != 0) {
                    Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.request_failed_error_code) + " " + jsonRootObject.getInt("errorcode"), Toast.LENGTH_LONG).show();
                    return;
                }

                // optJSONObject returns null when "data" is missing, and calling optJSONArray on
                // that null is not caught by the JSONException handler.
                JSONArray scenesArray = jsonRootObject.optJSONObject("data")
                        .optJSONArray("scenes");

                if (scenesArray != null) {

                    JSONObject sceneInfo = scenesArray.optJSONObject(0);

                    if (sceneInfo != null) {

                        HelloWorld hello = new HelloWorld(getApplicationContext());

                        try {
                            // The last 8 characters of the link are split off as the tail; only
                            // the rest is decrypted. Example: a 40-character value decrypts its
                            // first 32 and keeps the last 8 as the tail. A value shorter than 8
                            // characters throws, is caught, and leaves both as "null".
                            multidownloadlink = new String(
                                    new PkcsCrypt(hello.getFour(), hello.getFive()).decrypt(sceneInfo.optString("multidownloadlink").substring(0, sceneInfo.optString("multidownloadlink").length() - 8)));
                            tail = sceneInfo.optString("multidownloadlink").substring(sceneInfo.optString("multidownloadlink").length() - 8, sceneInfo.optString("multidownloadlink").length());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs even after a JSON failure, so the "null" defaults route that case to
            // downloadError.
            initFramesDownload(multidownloadlink, tail);
        }
    }

    /**
     * The link from the response is not decrypted here; it is passed unchanged as the purchase's
     * developer payload and decrypted only after the purchase completes, in postFundDownload.
     */
    private void processFundLinkResponse(String response) {
        if (response != null) {
            String mJson = response;

            String fundpl = "null";

            try {

                JSONObject jsonRootObject = new JSONObject(mJson);

                if (jsonRootObject.getInt("errorcode") != 0) {
                    Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.request_failed_error_code) + " " + jsonRootObject.getInt("errorcode"), Toast.LENGTH_LONG).show();
                    return;
                }

                JSONArray scenesArray = jsonRootObject.optJSONObject("data")
                        .optJSONArray("scenes");

                if (scenesArray != null) {

                    JSONObject sceneInfo = scenesArray.optJSONObject(0);

                    if (sceneInfo != null) {

                        try {
                            fundpl = sceneInfo.optString("multidownloadlink");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only an explicit "null" blocks the purchase; any other value, whatever it holds,
            // starts the billing flow.
            if (!fundpl.equals("null"))
                onFundAndDownloadButtonClicked(scene, fundpl);
            else
                downloadError();

        }
    }

    /**
     * The token is the hex form of the activity's class name encrypted with HelloWorld values,
     * with getSixTwo appended; any exception leaves the text "null", which every caller treats as
     * "do not send".
     */
    private String client() {
        String client = "null";
        HelloWorld hello = new HelloWorld(getApplicationContext());
        try {
            client = PkcsCrypt.bytesToHex(new PkcsCrypt(hello.getFour(), hello.getFive())
                    .encrypt(this.getClass().getName())) + hello.getSixTwo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return client;
    }

    /**
     * Asks for confirmation; only the positive button deletes anything.
     */
    private void deleteDownloadedContent(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.delete_frames))
                .setMessage(context.getResources().getString(R.string.delete_frames_sure))
                .setPositiveButton(context.getResources().getString(R.string.alert_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion comes first so the downloaded flag re-read next is false; the
                        // result intent then tells the caller the frames are gone. The stored
                        // wallpaper selection is cleared if it pointed at this scene, and the
                        // screen is redrawn last.
                        deleteFrames(scene);
                        scene.downloaded = updateDownloadedState(scene);
                        sceneUpdated = true;
                        intent.putExtra("SceneUpdated", scene.url);
                        intent.putExtra("FramesDownloaded", scene.downloaded);
                        setResult(RESULT_OK, intent);
                        clearCurrentSceneWallpaper();
                        statusActions();
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // DO NOTHING
                    }
                })
                .show();
    }

    /**
     * Static so other screens can start a vote for any scene. The vote request uses the scene's
     * voteVariant0 value, captured before the dialog opens.
     */
    public static void voteForScene(final Context context, Scene scene) {
        String defaultTitle = context.getResources().getString(R.string.empty_title_placeholder);
        final String voteVariant0 = scene.voteVariant0;
        String title;
        try {
            title = new String(Base64.decodeWebSafe(scene.title));
            // An empty decoded title, like a failed decode, falls back to the placeholder so the
            // dialog never reads "vote for" with nothing after it.
            if (title.length() < 1) {
                title = defaultTitle;
            }
        } catch (Base64DecoderException e) {
            e.printStackTrace();
            title = defaultTitle;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(context.getResources().getString(R.string.vote_for) + title);
        dialog.setMessage(context.getResources().getString(R.string.vote_for) + title + context.getResources().getString(R.string.vote_for_it));
        dialog.setPositiveButton(context.getResources().getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Connectivity is checked when the user confirms, not when the dialog opens.
                ConnectionDetector cd = new ConnectionDetector(context);
                if (cd.isConnectedToInternet()) {
                    VoteForSceneRequest voteRequest = new VoteForSceneRequest();
                    voteRequest.initialize(voteVariant0, context);
                    voteRequest.execute();
                } else {
                    Toast.makeText(context, R.string.message_cant_vote, Toast.LENGTH_LONG).show();
                }
            }
        });
        dialog.setNegativeButton(context.getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // DO NOTHING
            }
        });
        dialog.create();
        dialog.show();
    }

    /**
     * Static nested class, so it holds no reference to the activity; it reports through a toast on
     * the context it was given, success when any response data arrived.
     */
    public static class VoteForSceneRequest extends HttpRequestAsync {

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (getResponseData() != null) {
                    Toast.makeText(mContext, R.string.message_vote_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.message_cant_vote, Toast.LENGTH_LONG).show();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * The chosen scene is always stored first. If this app's live wallpaper is already active only
     * a toast is shown; otherwise the system wallpaper picker is opened.
     */
    public static void setAsWallpaper(Context context, String channelFolder, String url) {
        WallpaperManager configWallpaperManager = WallpaperManager
                .getInstance(context);
        changeAppsWallpaper(context, channelFolder, url);
        if (configWallpaperManager.getWallpaperInfo() != null &&
                configWallpaperManager.getWallpaperInfo().getPackageName()
                        .equals(context.getPackageName())) {
            Toast.makeText(context, R.string.message_wallpaper_updated, Toast.LENGTH_SHORT).show();
        } else {
            setAppsWallpaper(context);
        }
    }

    public static void setAppsWallpaper(Context context) {
        Intent intent = new Intent();
        // Above API 15 the picker opens straight on this app's wallpaper component; older versions
        // open the general chooser, and the toast tells the user what to pick.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(
                    WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    new ComponentName(context, WallpaperActivity.class));
        } else {
            Toast.makeText(context, "Choose " + context.getResources().getString(R.string.app_name) + " from the list to start the Live Wallpaper", Toast.LENGTH_LONG).show();
            intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        }
        // Any exception from starting the picker is printed, so a device without a matching
        // activity simply shows nothing.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the selection as folder + "-" + url under one key; clearCurrentSceneWallpaper splits
     * it back on "-".
     */
    static void changeAppsWallpaper(Context context, String channelFolder, String url) {
        SharedPreferences settings = context.getSharedPreferences(WP_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString("channelfolder-url", channelFolder + "-" + url);
        edit.commit();
    }

    /**
     * Acts only when this app's live wallpaper is active, and resets the stored value to "0-unset"
     * only if it names this scene's folder and url.
     */
    void clearCurrentSceneWallpaper() {
        WallpaperManager configWallpaperManager = WallpaperManager
                .getInstance(getApplicationContext());
        if (configWallpaperManager.getWallpaperInfo() != null &&
                configWallpaperManager.getWallpaperInfo().getPackageName()
                        .equals(this.getPackageName())) {
            SharedPreferences settings = getSharedPreferences(WP_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            // split("-") yields the folder as part 0 and the scene url as part 1; the default
            // "0-unset" gives "0" and "unset".
            String WPchannelfolder = settings.getString("channelfolder-url", "0-unset").split("-")[0];
            String WPsceneurl = settings.getString("channelfolder-url", "0-unset").split("-")[1];
            if (WPchannelfolder.equals(scene.channelFolder) && WPsceneurl.equals(scene.url)) {
                SharedPreferences.Editor edit = settings.edit();
                edit.putString("channelfolder-url", "0-unset");
                edit.commit();
            }
        }
    }

    /**
     * Clears the device wallpaper through WallpaperManager; an IOException is printed and ignored.
     */
    void clearAppWallpaper() {
        WallpaperManager configWallpaperManager = WallpaperManager
                .getInstance(getApplicationContext());
        try {
            configWallpaperManager.clear();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Kept as its own method so a subclass can change how the title is shown.
     */
    protected void setChannelTitleToActionBar(String title) {
        setTitle(title);
    }


    /*
    *
    * INAPP.
    *
    * */

    private static final String CHANNELVIEWHIDDEN = "channelViewHidden";
    /**
     * Preference keys in the "UISettings" file; true means the user hid the channel header or the
     * state labels row.
     */
    private static final String STATUSVIEWHIDDEN = "statusViewHidden";
    public static final String UI_SHARED_PREFS_NAME = "UISettings";
    /**
     * Preferences file holding the scene chosen as this app's wallpaper.
     */
    public static final String WP_SHARED_PREFS_NAME = "wallpaperSettings";
    static final String TAG = "IabSceneActivity";

    Button bSetWallpaper;
    Button bDownload;
    Button bVote;
    Button bSource;

    Button bFundAndDownload;
    Button bDelete;
    Button bAddToFavorites;

    TextView tvDownloadedState;
    TextView tvStatusOffline;
    TextView tvStatusOnvote;
    TextView tvStatusOnfund;
    TextView tvStatusOnline;

    Channel channel;
    ImageView ivChannelIcon;
    RelativeLayout rlChannelHeader;
    TextView tvChannelName;
    TextView tvChannelState;
    TextView tvChannelContextAction;
    TextView tvOptionsCh;

    LinearLayout llLabelsRow;

    TextView tvDownloadStatus;

    protected Scene scene;

    ProgressBar pbDownload;

    ImageView ivArrowLeft;
    ImageView ivArrowRight;
    ImageView ivFullscreenIcon;

    /**
     * The intent that started the activity, reused as the result intent; extras accumulate here
     * over the activity's life and setResult is called again after each change.
     */
    Intent intent;

    /**
     * Created only in initInAppStuff; null means billing is not set up or the activity was
     * destroyed, and every billing callback returns early on null.
     */
    IabHelper mHelper;

    boolean mIsPremium = false;
    boolean mSubscribedToInfiniteGas = false;
    static final String SKU_INFINITE_GAS = "infinite_gas";
    static final String SKU_FUND_SCENE_CONSUME = "fund_suzuki_gsx_r600";
    static final String SKU_PREMIUM = "premium";
    static final String SKU_GAS = "gas";

    /**
     * The tank holds 0 to TANK_MAX units; a purchase adds one, a drive uses one.
     */
    static final int TANK_MAX = 4;
    int mTank;

    /**
     * Holds the billing key from the "apprequested" extra; the text "null" or a null value means
     * no billing setup.
     */
    private String app = "null";

    DisplayMetrics metrics;

    /**
     * Request codes separate billing results (RC_REQUEST) from the full-screen activity's result
     * (RC_FULLSCREEN) in onActivityResult.
     */
    static final int RC_REQUEST = 10001;
    static final int RC_FULLSCREEN = 10002;

    /**
     * The verified purchase that funded this scene, set by the inventory query;
     * initDownloadFundedProcess requires it.
     */
    Purchase mPurchase;

    /**
     * Every started download task is kept here so callBackReturn and onDestroy can cancel them
     * all.
     */
    ArrayList<DownloadSceneTaskM> downloadTaskList = new ArrayList<>();

    /**
     * Per-part progress keyed by the part index from progress[3]: status, total and loaded
     * figures. They are summed across parts on each update because each task reports only its own
     * part.
     */
    Map<String, Integer> downloadStatusMap = new HashMap<String, Integer>();
    Map<String, Integer> downloadTotalMap = new HashMap<String, Integer>();
    Map<String, Integer> downloadLoadedMap = new HashMap<String, Integer>();

    /**
     * One drawable per tank level 0 to 4, so the array length is TANK_MAX + 1.
     */
    static int[] TANK_RES_IDS = {R.drawable.gas0, R.drawable.gas1, R.drawable.gas2, R.drawable.gas3, R.drawable.gas4};

    /**
     * Set whenever scene data changes; onDestroy saves the scene only when this is true.
     */
    boolean sceneUpdated = false;

    boolean initInApp = false;
    boolean fullscreen = false;
    boolean fundRequested = false;
    boolean downloadRequested = false;
    /**
     * Percentage of the shorter screen side requested as frame width; changed from the resolution
     * dialog and read by width().
     */
    int currentResolution = 100;

    /**
     * Measured canvas size, filled once by the pre-draw listener in framesToImageView and used to
     * turn drag distance into frames.
     */
    int canvasWidth;
    int canvasHeight;

    /**
     * Set after this scene's purchase completes, so later result intents keep carrying
     * "scenefunded".
     */
    boolean justfunded = false;

    ImageView sceneCanvas;

    /**
     * Frame files sorted by name; the index in this list is the frame number used by showFrame and
     * the scene's currentFrameNumber.
     */
    ArrayList<File> frameFilesList;

    /**
     * Both use -1 as "no drag in progress": moveX1 is the last touch x, moveFramePos the
     * fractional frame position during a drag.
     */
    float moveX1 = -1;
    float moveFramePos = -1;

    RelativeLayout previewLayout;

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Called when a consumed purchase finishes; a successful consume raises the tank by one
        // unit, capped at TANK_MAX, and saves it.
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {
                // successfully consumed, so fill the gas tank a bit
                mTank = mTank == TANK_MAX ? TANK_MAX : mTank + 1;
                saveData();
                alert("You filled 1/4 tank. Your tank is now " + String.valueOf(mTank) + "/4 full!");
            } else {
                complain("Error while consuming: " + result);
            }
            setWaitScreen(false);
        }
    };

    /**
     * mAsyncInProgress keeps a second purchase flow from starting while the helper is busy. The
     * payload pl is the encrypted link, so it must survive the purchase to be decrypted
     * afterwards.
     */
    public void onFundAndDownloadButtonClicked(Scene scene, String pl) {
        if (!mHelper.mAsyncInProgress) {
                    mHelper.launchPurchaseFlow(SceneActivity.this, scene.sku, RC_REQUEST,
                            mPurchaseFinishedListener, pl);
            }
    }


    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs after billing setup; it decides scene.funded from owned purchases, persists it,
        // redraws, and then resumes whatever the caller asked for through the intent flags.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {


            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            boolean mIsSceneFunded;

            // Only a purchase of this scene's own sku with a valid payload counts; anything else
            // clears funding and mPurchase.
            Purchase sceneFundPurchase = inventory.getPurchase(scene.sku);
            mIsSceneFunded = (sceneFundPurchase != null && verifyDeveloperPayload(sceneFundPurchase));
            if (mIsSceneFunded) {
                mPurchase = sceneFundPurchase;
                scene.funded = true;
            } else {
                mPurchase = null;
                scene.funded = false;
            }
            scene.updateScene(scene);
            statusActions();
            // Funding requested by the caller starts here, because before the inventory query it
            // was unknown whether the scene was already funded.
            if (scene.state == Scene.ONFUNDSTATE && !scene.downloaded && fundRequested) {
                initFundDownloadProcess(scene.url);
            }
            // A requested download runs only if a verified purchase was found.
            if (scene.state == Scene.ONFUNDSTATE && !scene.downloaded && downloadRequested) {
                if (mPurchase != null)
                    initDownloadProcess(scene.url);
            }
        }
    };

    // User clicked the "Buy Gas" button
    public void onBuyGasButtonClicked(View arg0) {

        // A subscription makes the tank unlimited, so buying single units is refused; a full tank
        // is refused too.
        if (mSubscribedToInfiniteGas) {
            complain("No need! You're subscribed to infinite gas. Isn't that awesome?");
            return;
        }

        if (mTank >= TANK_MAX) {
            complain("Your tank is full. Drive around a bit!");
            return;
        }

        // launch the gas purchase UI flow.
        // We will be notified of completion via mPurchaseFinishedListener
        setWaitScreen(true);

        // An empty payload does not match verifyDeveloperPayload's pattern, which needs at least
        // one letter or digit.
        String payload = "";

        mHelper.launchPurchaseFlow(this, SKU_GAS, RC_REQUEST,
                mPurchaseFinishedListener, payload);
    }

    // User clicked the "Upgrade to Premium" button.
    public void onUpgradeAppButtonClicked(View arg0) {

        // launch the premium upgrade flow

        setWaitScreen(true);
        String payload = "";

        mHelper.launchPurchaseFlow(this, SKU_PREMIUM, RC_REQUEST,
                mPurchaseFinishedListener, payload);
    }

    // "Subscribe to infinite gas" button clicked: start purchase flow for subscription.
    public void onInfiniteGasButtonClicked(View arg0) {
        // Subscriptions use the overload that takes the item type; the device must support them,
        // checked first.
        if (!mHelper.subscriptionsSupported()) {
            complain("Subscriptions not supported on your device yet. Sorry!");
            return;
        }

        String payload = "";

        setWaitScreen(true);
        mHelper.launchPurchaseFlow(this,
                SKU_INFINITE_GAS, IabHelper.ITEM_TYPE_SUBS,
                RC_REQUEST, mPurchaseFinishedListener, payload);
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Failed purchases and purchases whose payload fails verification are ignored silently.
        // Only this scene's sku triggers the funded result extras and the download.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                return;
            }

            if(purchase.getSku().equals(scene.sku)) {
                intent.putExtra("CurrentFrame", 0);
                intent.putExtra("SceneUpdated", scene.url);
                intent.putExtra("scenefunded", true);
                justfunded = true;
                setResult(RESULT_OK, intent);
                // The payload handed back with the purchase is the encrypted link from
                // processFundLinkResponse, so the download can start without another server
                // request.
                postFundDownload(purchase.getDeveloperPayload());
            }

        }
    };

    /**
     * The full-screen result is handled first and returns, so it never reaches the billing helper;
     * other results go to the helper, and to the superclass only when the helper does not handle
     * them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // show and keep the frame the full screen was left at
        if (requestCode == RC_FULLSCREEN && resultCode == RESULT_OK) {
            // The frame the user stopped at in full screen is shown and stored; when the extra is
            // missing the scene's current frame is kept.
            showFrame(data.getIntExtra("CurrentFrame", scene.currentFrameNumber));
            return;
        }

        // Pass on the activity result to the helper for handling
        if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A payload is valid only when it is one or more ASCII letters or digits; anything with other
     * characters, or no characters, fails.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        Pattern ap = Pattern.compile("^[a-zA-Z0-9]+$");
        Matcher m = ap.matcher(payload);
        return m.matches();
    }

    /**
     * Needs a connection and a billing key; without either no helper is created, so scene.funded
     * keeps whatever value the stored scene had.
     */
    private void initInAppStuff() {

        if (!isThereConnection()) {
            Toast.makeText(getApplicationContext(),
                    R.string.message_cant_connect_scene, Toast.LENGTH_LONG).show();
            return;
        }

        if (app == null || app.equals("null")) {
            return;
        }

        String base64EncodedPublicKey = app;
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);
        // Setup is asynchronous: the inventory query starts only after setup succeeds, and the
        // null check stops it if the activity was destroyed in the meantime.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    /**
     * Marks and saves the scene as funded before decrypting, so a failed download leaves the
     * funded state in place and the plain download button on screen.
     */
    private void postFundDownload(String pl) {
        scene.funded = true;
        scene.updateScene(scene);
        setFundAndDownload();
        HelloWorld hello = new HelloWorld(getApplicationContext());
        try {
            // Same split as the server response: everything but the last 8 characters is
            // decrypted, the last 8 are the tail; a payload shorter than 8 throws and reports a
            // download error.
            String multidownloadlink = new String(
                    new PkcsCrypt(hello.getFour(), hello.getFive()).decrypt(pl.substring(0, pl.length() - 8)));
            String tail = pl.substring(pl.length() - 8, pl.length());
            initFramesDownload(multidownloadlink, tail);
        } catch (Exception e) {
            e.printStackTrace();
            downloadError();
        }
    }


    /**
     * With no subscription and an empty tank nothing is used; otherwise a unit is taken unless
     * subscribed, and the tank is saved either way.
     */
    public void onDriveButtonClicked(View arg0) {
        if (!mSubscribedToInfiniteGas && mTank <= 0) {
            alert("Oh, no! You are out of gas! Try buying some!");
        } else {
            if (!mSubscribedToInfiniteGas) --mTank;
            saveData();
            alert("Vroooom, you drove a few miles.");
        }
    }


    /**
     * Downloads are cancelled because their progress callbacks touch this activity's views; the
     * scene is saved only if something changed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        clearDownloadTasks(downloadTaskList);

        unlockOrientation();

        if (sceneUpdated) {
            scene.updateScene(scene);
        }

        // Nulling mHelper after dispose makes any billing callback still in flight return at its
        // null check.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }

        if (scene != null) {
            scene = null;
        }

        if (metrics != null) {
            metrics = null;
        }

    }

    // Enables or disables the "please wait" screen; this activity has none.
    void setWaitScreen(boolean set) {
    }

    /**
     * Errors and notices use the same plain dialog.
     */
    void complain(String message) {
        alert(message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }

    /**
     * getPreferences uses a preferences file private to this activity, separate from the shared UI
     * and wallpaper files.
     */
    void saveData() {
        SharedPreferences.Editor spe = getPreferences(MODE_PRIVATE).edit();
        spe.putInt("tank", mTank);
        spe.commit();
    }

    /**
     * A first run with nothing saved starts with 2 of TANK_MAX units.
     */
    void loadData() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        mTank = sp.getInt("tank", 2);
    }

    /**
     * Scales the preview to fit both the screen width and heiRate of the screen height, keeping
     * its aspect ratio. Example: a 1080×1920 screen with heiRate 0.65 allows 1248 px height; an
     * 800×600 preview gives widRatio 1.35 and heiRatio 2.08, the smaller wins, and the view
     * becomes 1080×810. Nothing happens when the preview file is missing.
     */
    public static void initSceneCanvas(ImageView sceneCanvas, Scene scene, DisplayMetrics metrics, float heiRate) {
        if (scene.previewFile.exists()) {
            try (FileInputStream previewStream = new FileInputStream(scene.previewFile)) {
                // Rates below 0.1 or above 1.0 are replaced by 1.0, the full screen height.
                if (0.1 > heiRate || heiRate > 1.0f) heiRate = 1.0f;
                Bitmap frame = BitmapFactory.decodeStream(previewStream);
                int frameWidth = frame.getWidth();
                int frameHeight = frame.getHeight();

                if (!(frameWidth == 0 || frameHeight == 0)) {
                    float widRatio = (float) metrics.widthPixels / (float) frameWidth;
                    float heiRatio = (float) (metrics.heightPixels * heiRate) / (float) frameHeight;

                    // Scaling by the smaller ratio keeps both sides within bounds; the larger one
                    // would overflow the other side.
                    if (widRatio >= heiRatio) {
                        frameWidth = (int) (frameWidth * heiRatio);
                        frameHeight = (int) (frameHeight * heiRatio);
                    } else {
                        frameWidth = (int) (frameWidth * widRatio);
                        frameHeight = (int) (frameHeight * widRatio);
                    }

                    sceneCanvas.setImageBitmap(frame);
                    sceneCanvas.getLayoutParams().height = frameHeight;
                    sceneCanvas.getLayoutParams().width = frameWidth;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An inner class so progress updates can reach this activity's views and maps; it adds a wake
     * lock, an orientation lock and aggregated progress to DownloadTaskMultiple.
     */
    public class DownloadSceneTaskM extends DownloadTaskMultiple {

        private Context context;
        long startTime = 0;
        /**
         * Highest summed totals seen so far; the display uses these so the reported size and
         * percentage never go backwards when one part's report resets.
         */
        int maxTotal = 0;
        int maxLoaded = 0;

        public DownloadSceneTaskM(Context ctx, HelloWorld halo) {
            this.hello = halo;
            context = ctx;
        }

        /**
         * Runs on the main thread before the work starts. startTime gives the elapsed time and
         * speed figures in the progress text.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startTime = System.currentTimeMillis();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running if the screen turns off during the
            // download; it is released when the status sum reaches 5.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            mWakeLock.acquire();
            // A rotation would recreate the activity, and onDestroy cancels all download tasks, so
            // the orientation stays fixed until callBackReturn or onDestroy unlocks it.
            lockOrientation();
        }

        /**
         * progress[0] is a part's status, [1] its loaded amount, [2] its total and [3] its part
         * index; each map keeps the latest value per part and the screen shows their sums.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // The summed status reaching exactly 5 is the completion signal; callBackReturn checks
            // for at least five part files, one status unit per part.
            downloadStatusMap.put(String.valueOf(progress[3]), progress[0]);
            int status = 0;
            for (Map.Entry<String, Integer> pair : downloadStatusMap.entrySet()) {
                status = status + pair.getValue();
            }
            downloadTotalMap.put(String.valueOf(progress[3]), progress[2]);
            downloadLoadedMap.put(String.valueOf(progress[3]), progress[1]);

            int total = 0;
            for (Map.Entry<String, Integer> pair : downloadTotalMap.entrySet()) {
                total = total + pair.getValue();
            }

            // Example: parts reporting totals 2048 and 1024 give 3072; if a later report drops the
            // sum to 2048, maxTotal stays 3072.
            if (total > maxTotal) maxTotal = total;

            int loaded = 0;
            for (Map.Entry<String, Integer> pair : downloadLoadedMap.entrySet()) {
                loaded = loaded + pair.getValue();
            }

            if (loaded > maxLoaded) maxLoaded = loaded;

            long stopTime = System.currentTimeMillis();
            long elapsedTime = stopTime - startTime;

            if (maxTotal > 0) {
                // Percentage is maxLoaded × 100 / maxTotal in integer math: 768 of 3072 shows 25%.
                tvDownloadStatus.setText(getResources().getString(R.string.status_downloading) + maxLoaded + getResources().getString(R.string.status_downloading_of) + maxTotal + " " + getResources().getString(R.string.status_downloading_kb) + " | " + String.valueOf(maxLoaded * 100 / maxTotal) + "% | " + elapsedTime + " " + getResources().getString(R.string.status_downloading_ms) + " | " + String.valueOf((maxLoaded / 1024) * 1000 / elapsedTime) + " " + getResources().getString(R.string.status_downloading_kbs));
                // The bar position is scaled to its own maximum: a max of 100 with 768 of 3072
                // gives 25.
                float prg = pbDownload.getMax();
                prg = prg * maxLoaded / maxTotal;
                pbDownload.setIndeterminate(false);
                pbDownload.setProgress((int) prg);
            }
            // Completion: the lock is released, the bar filled, and callBackReturn checks the
            // parts and builds the frames.
            if (status == 5) {
                mWakeLock.release();
                pbDownload.setProgress(pbDownload.getMax());
                callBackReturn();
            }
        }
    }

    /**
     * Both values must be real (not the text "null"), or the user gets a download error. Needs a
     * connection at the moment the download starts.
     */
    private void initFramesDownload(String url, String tail) {
        if (!url.equals("null") && !tail.equals("null")) {
            if (!isThereConnection()) {
                Toast.makeText(getApplicationContext(),
                        R.string.message_cant_connect_download, Toast.LENGTH_LONG).show();
                return;
            }
            String uripart = "null";
            String id = "null";
            // The greedy first group splits at the last slash: "a/b/c" gives the location "a/b"
            // and the id "c". A link without a slash leaves both as "null".
            Pattern p = Pattern.compile("^(.+)/(.+)$");
            Matcher m = p.matcher(url);
            if (m.matches()) {
                uripart = m.group(1);
                id = m.group(2);
            }
            // Removing the download listener stops a second click from starting a parallel
            // download while this one runs.
            bDownload.setOnClickListener(null);
            showView(pbDownload);
            showView(tvDownloadStatus);
            HelloWorld hello = new HelloWorld(getApplicationContext());
            DownloadSceneTaskM downloadTask = new DownloadSceneTaskM(getApplicationContext(), hello);
            downloadTask.execute(uripart,
                    scene.partsFolder.getAbsolutePath(),
                    "part_",
                    id,
                    tail);
            // The task is registered so it can be cancelled in callBackReturn or onDestroy.
            downloadTaskList.add(downloadTask);
        } else {
            downloadError();
        }
    }

    /**
     * Loads the sorted frame files, shows the saved frame, and turns horizontal drags on the
     * preview area into frame changes. Nothing is set up, not even the touch handler, when the
     * folder cannot be listed.
     */
    protected void framesToImageView(Scene scene) {

        File currentSceneFramesDir = scene.framesFolder;

        File[] files = currentSceneFramesDir.listFiles();
        if (files != null) {
            frameFilesList = new ArrayList<>();
            for (File frame : files) {
                frameFilesList.add(frame);
            }
            // Files sort by path, and the zero-padded names written by generateFramesFromParts
            // make that order equal to frame order.
            Collections.sort(frameFilesList);

            if (!frameFilesList.isEmpty()) {
                // currentFrameNumber -1 means no saved frame, so the first frame is shown; any
                // other value is used as the list index.
                if (scene.currentFrameNumber != -1 && frameFilesList.get(scene.currentFrameNumber) != null) {
                    drawFrame(frameFilesList.get(scene.currentFrameNumber), sceneCanvas);
                } else {
                    if (frameFilesList.get(0) != null) {
                        drawFrame(frameFilesList.get(0), sceneCanvas);
                    }
                }
            }

            // The canvas size is known only after layout, so it is read once in the first pre-draw
            // and the listener removes itself.
            ViewTreeObserver vto = sceneCanvas.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                         @Override
                                         public boolean onPreDraw() {
                                             sceneCanvas.getViewTreeObserver().removeOnPreDrawListener(this);
                                             canvasHeight = sceneCanvas.getMeasuredHeight();
                                             canvasWidth = sceneCanvas.getMeasuredWidth();
                                             return true;
                                         }
                                     }
            );

            // The listener sits on the whole preview area, not just the canvas, so drags anywhere
            // in it move the frames.
            previewLayout.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    final int action = ev.getAction();
                    float c;
                    switch (action) {
                        // Both down and up reset the drag state, so each drag starts from the
                        // scene's stored frame rather than from an unfinished position.
                        case MotionEvent.ACTION_DOWN: {
                            moveX1 = -1;
                            moveFramePos = -1;
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            moveX1 = -1;
                            moveFramePos = -1;
                            break;
                        }

                        case MotionEvent.ACTION_MOVE: {
                            if (ev.getX() < 0) break;

                            // The first move event only records the x position; its own distance
                            // is zero.
                            float moveX = ev.getX();
                            if (moveX1 == -1) {
                                moveX1 = moveX;
                            }
                            int framesNum = frameFilesList.size();
                            float maxSpeed = 5;
                            // Utils.coordDiffToFrames turns the x distance into frames for the
                            // canvas width; the direction factor from Scene.getDirectionX sets
                            // which way a drag moves the frames.
                            c = Utils.coordDiffToFrames(moveX1, moveX, framesNum, canvasWidth)
                                    * Scene.getDirectionX(scene.direction);
                            // Scenes with direction "a" always advance forward, whichever way the
                            // finger moves.
                            if (scene.direction.equals("a")) c = Math.abs(c);
                            // One move event may change the position by at most 5 frames either
                            // way, so a fast fling cannot jump across the strip.
                            if (c > maxSpeed) {
                                c = maxSpeed;
                            } else {
                                if (c < -maxSpeed) c = -maxSpeed;
                            }

                            // Storing the new x makes each step relative to the previous event,
                            // not to the drag start.
                            moveX1 = moveX;

                            // The first move of a drag starts from the scene's stored frame.
                            if (moveFramePos == -1) {
                                moveFramePos = scene.currentFrameNumber;
                            }

                            // Relative scenes loop, so the end arrows have no meaning and are
                            // hidden.
                            if (scene.relative) {
                                hideView(ivArrowLeft);
                                hideView(ivArrowRight);
                                // relative scenes wrap around at both ends
                                if ((int)moveFramePos + c >= framesNum) {
                                    // Wrap past the end: with 36 frames, position 34.5 plus 3
                                    // gives 37.5, so it becomes 34.5 + 3 − 36 = 1.5.
                                    moveFramePos = moveFramePos + c - framesNum;
                                } else if ((int)(moveFramePos + c) < 0) {
                                    // Wrap before the start: with 36 frames, position 1 minus 3
                                    // gives −2, so it becomes 36 + 1 − 3 = 34.
                                    moveFramePos = framesNum + moveFramePos + c;
                                } else {
                                    moveFramePos += c;
                                }
                            } else {
                                // Arrows are updated from the position before this step; the rules
                                // match the ones in statusActions.
                                if (moveFramePos < 2L) {
                                    if (scene.direction.equals("e"))
                                        showView(ivArrowLeft);
                                    if (scene.direction.equals("w"))
                                        showView(ivArrowRight);
                                } else if (moveFramePos > framesNum - 2) {
                                    if (scene.direction.equals("e"))
                                        showView(ivArrowRight);
                                    if (scene.direction.equals("w"))
                                        showView(ivArrowLeft);
                                } else {
                                    hideView(ivArrowLeft);
                                    hideView(ivArrowRight);
                                }
                                // Non-relative scenes stop at the ends: a step that would leave 0
                                // to framesNum − 1 is dropped entirely, so with 36 frames position
                                // 34 plus 3 stays at 34.
                                if ((int)(moveFramePos + c) < framesNum && (int)(moveFramePos + c) >= 0) {
                                    moveFramePos += c;
                                }
                            }

                            // The fractional position is truncated to a frame index, so small
                            // steps accumulate before the shown frame changes.
                            int frame = (int) moveFramePos;

                            if (frame >= 0 && frame < framesNum) {
                                if (frameFilesList.get(frame) != null) {
                                    showFrame(frame);
                                }
                            }
                            break;
                        }
                    }
                    return true;
                }
            });

        }
    }

    /** Shows the frame and keeps it: the result to the feed carries it. */
    protected void showFrame(int frame) {
        // Each shown frame is written into the result so the caller can reopen the scene at that
        // frame; the scene itself is saved in onDestroy because sceneUpdated is set.
        scene.currentFrameNumber = frame;
        sceneUpdated = true;
        intent.putExtra("SceneUpdated", scene.url);
        intent.putExtra("CurrentFrame", scene.currentFrameNumber);
        intent.putExtra("FramesDownloaded", scene.downloaded);
        if (justfunded)
            intent.putExtra("scenefunded", true);
        setResult(RESULT_OK, intent);
        drawFrame(frameFilesList.get(frame), sceneCanvas);
    }

    /**
     * Decodes the file on the main thread each time a frame is shown; an unreadable file only
     * prints a stack trace and leaves the canvas unchanged.
     */
    protected void drawFrame(File file, ImageView sceneCanvas) {
        try (FileInputStream frameStream = new FileInputStream(file)) {
            sceneCanvas.setImageBitmap(BitmapFactory.decodeStream(frameStream));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void lockOrientation() {
        // Keep the current screen orientation while downloading
        int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int orientation;
        // Rotation 0 maps to portrait, 90 to landscape, 180 to reverse portrait, and anything else
        // (270) to reverse landscape.
        switch (rotation) {
            case Surface.ROTATION_0:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_90:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_180:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            default:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
        }
        this.setRequestedOrientation(orientation);
    }

    /**
     * Lets the system choose the orientation again.
     */
    private void unlockOrientation() {
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Called from the download task when the summed status reaches 5; the orientation is released
     * and the progress views hidden before the parts are checked.
     */
    public void callBackReturn() {

        unlockOrientation();

        goneView(pbDownload);
        goneView(tvDownloadStatus);

        // Cancelling the tasks here also stops any still registered, before the parts are read.
        clearDownloadTasks(downloadTaskList);

        // Fewer than five part files counts as a failed download; the frames are built only from a
        // complete set.
        File[] files = scene.partsFolder.listFiles();
        // a part that failed left no file
        if (files == null || files.length < 5) {
            downloadError();
        } else {
            generateFramesFromParts();
        }
    }

    /**
     * The same message covers every failure: bad links, missing parts and purchase payloads that
     * fail to decrypt.
     */
    private void downloadError() {
        Toast.makeText(getApplicationContext(), "Download error", Toast.LENGTH_LONG).show();
    }

    /**
     * True when the parts folder holds at least one file.
     */
    private boolean partsAvailable() {
        File[] files = scene.partsFolder.listFiles();
        return files.length > 0;
    }

    /**
     * Deletes only the frame files; part files and the preview stay.
     */
    private static void deleteFrames(Scene scene) {
        if (framesAvailable(scene)) {
            File[] fList = scene.framesFolder.listFiles();
            for (File f : fList) {
                if (f.exists()) {
                    f.delete();
                }
            }
        }
    }

    /**
     * The downloaded state is defined by this: at least one file in the frames folder.
     */
    private static boolean framesAvailable(Scene scene) {
        File[] files = scene.framesFolder.listFiles();
        return files.length > 0;
    }

    /**
     * Besides returning the flag, it writes it into the scene and saves the scene, so every caller
     * also persists the current state.
     */
    public static boolean updateDownloadedState(Scene scene) {
        scene.downloaded = framesAvailable(scene);
        scene.updateScene(scene);
        return scene.downloaded;
    }

    /**
     * Parts are deleted only after frames were written, so a failed conversion keeps them on disk.
     */
    private void clearParts() {
        if (partsAvailable()) {
            File[] fList = scene.partsFolder.listFiles();
            for (File f : fList) {
                if (f.exists()) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Each part file is JSON with a "start" frame number and a "framesdata" array of Base64
     * strings; every string becomes one frame file. A part that fails to parse is skipped and the
     * others are still converted.
     */
    private void generateFramesFromParts() {

        File[] files = scene.partsFolder.listFiles();
        if (files != null) {
            for (File jsonFile : files) {
                try {
                    JSONObject jsonRoot = new JSONObject(loadJSONFromFile(jsonFile));
                    JSONArray framesArray = jsonRoot.optJSONArray("framesdata");
                    // start places this part's frames in the overall sequence, so parts can be
                    // handled in any order.
                    int start = jsonRoot.getInt("start");

                    for (int i = 0; i < framesArray.length(); i++) {
                        // Three-digit padding keeps name order equal to frame order for numbers up
                        // to 999: start 12 and i 3 give "frame_015". Writing with append false
                        // replaces any earlier frame of the same number.
                        File frameDataFile = new File(scene.framesFolder, "frame_" + String.format("%03d", start + i));
                        try (OutputStream frameDataFileOS = new FileOutputStream(frameDataFile, false)) {

                            // The first 23 characters of each string are dropped before decoding;
                            // the remainder is standard Base64.
                            byte[] decodedString = android.util.Base64.decode(framesArray.getString(i).substring(23), android.util.Base64.DEFAULT);

                            frameDataFileOS.write(decodedString);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Success is judged by frames existing afterwards; then parts are cleared, the result
            // reports frame 0 and the download, and the screen is redrawn.
            scene.downloaded = updateDownloadedState(scene);
            if (scene.downloaded) {
                clearParts();
                sceneUpdated = true;
                intent.putExtra("CurrentFrame", 0);
                intent.putExtra("SceneUpdated", scene.url);
                intent.putExtra("FramesDownloaded", true);
                if (justfunded)
                    intent.putExtra("scenefunded", true);
                setResult(RESULT_OK, intent);
                statusActions();
            }
        }
    }

    /**
     * Reads a whole file as UTF-8 text; returns null if reading fails.
     */
    private String loadJSONFromFile(File file) {
        String json = null;
        try (FileInputStream is = new FileInputStream(file)) {
            // available() is used as the file size, so the buffer holds what one read returns.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * cancel(true) also interrupts a task that is running; a task already finished is not
     * affected.
     */
    private void clearDownloadTasks(ArrayList<DownloadSceneTaskM> taskList) {
        if (!taskList.isEmpty()) {
            for (DownloadSceneTaskM task : taskList) {
                task.cancel(true);
            }
        }
     }

    /**
     * Kept so statusActions and the menu handlers can change item visibility after the menu was
     * created; null until onCreateOptionsMenu has run.
     */
    private Menu optionsmenu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate or create options menu
        if (fullscreen) {
            // In full-screen mode no menu is inflated.
            return super.onCreateOptionsMenu(menu);
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_scene_activity, menu);
            optionsmenu = menu;

            // The visibility rules mirror statusActions so the menu is correct on its first
            // display; later changes go through optionsmenu.
            if (scene.downloaded == false) {
                menu.findItem(R.id.menu_action_delete).setVisible(false);
            } else {
                menu.findItem(R.id.menu_action_delete).setVisible(true);
            }

            boolean infavorites = Scene.isSceneInFavorites(previewLayout.getContext(), scene);
            if (!infavorites) {
                menu.findItem(R.id.menu_action_remove_favorite).setVisible(false);
            }

            SharedPreferences settings = getSharedPreferences(UI_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            Boolean channelViewHidden = settings.getBoolean(CHANNELVIEWHIDDEN, false);
            // The hide and show items form pairs, and only the one that changes the current state
            // is visible.
            if (channelViewHidden) {
                menu.findItem(R.id.menu_action_hide_channel).setVisible(false);
            } else {
                menu.findItem(R.id.menu_action_show_channel).setVisible(false);
            }

            Boolean statusViewHidden = settings.getBoolean(STATUSVIEWHIDDEN, false);
            if (statusViewHidden) {
                menu.findItem(R.id.menu_action_hide_status).setVisible(false);
            } else {
                menu.findItem(R.id.menu_action_show_status).setVisible(false);
            }

            // Resolution applies only to a download not yet made, so it is offered just for fund
            // and online scenes without frames.
            if (!scene.downloaded && (scene.state == Scene.ONFUNDSTATE || scene.state == Scene.ONLINESTATE)) {
                menu.findItem(R.id.menu_action_change_resolution).setVisible(true);
            } else {
                menu.findItem(R.id.menu_action_change_resolution).setVisible(false);
            }
            return super.onCreateOptionsMenu(menu);
        }
    }

    /**
     * Preference changes are committed at once and the affected view redrawn right away; the
     * hide/show items swap visibility so the menu always offers the opposite action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        SharedPreferences settings = getSharedPreferences(UI_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        switch (item.getItemId()) {
            // The home button closes the screen; the result set earlier goes back to the caller.
            case android.R.id.home:
                finish();
                break;

            case R.id.menu_action_delete:
                if (scene.downloaded) {
                    deleteDownloadedContent(previewLayout.getContext());
                }
                break;

            case R.id.menu_action_remove_favorite:
                boolean infavorites = Scene.isSceneInFavorites(previewLayout.getContext(), scene);
                if (infavorites) {
                    Scene.removeFromFavorites(previewLayout.getContext(), scene);
                    optionsmenu.findItem(R.id.menu_action_remove_favorite).setVisible(false);
                    sceneUpdated = true;
                    // Removing a favorite sends "updated" rather than the scene url, so the caller
                    // treats it as a general change to its lists.
                    intent.putExtra("channelsupdated", "updated");
                    setResult(RESULT_OK, intent);
                    statusActions();
                }
                break;

            case R.id.menu_action_change_resolution:
                changeDownloadingFramesResolution();
                break;

            // Hiding the channel only collapses the header; the channel object and its listeners
            // stay as they were.
            case R.id.menu_action_hide_channel:
                edit.putBoolean(CHANNELVIEWHIDDEN, true);
                edit.commit();
                MenuItem pointChannelHC = optionsmenu.findItem(R.id.menu_action_hide_channel);
                pointChannelHC.setVisible(false);
                MenuItem pointChannelSC = optionsmenu.findItem(R.id.menu_action_show_channel);
                pointChannelSC.setVisible(true);
                initChannelView();
                break;

            case R.id.menu_action_show_channel:
                edit.putBoolean(CHANNELVIEWHIDDEN, false);
                edit.commit();
                MenuItem pointChannelHS = optionsmenu.findItem(R.id.menu_action_hide_channel);
                pointChannelHS.setVisible(true);
                MenuItem pointChannelSS = optionsmenu.findItem(R.id.menu_action_show_channel);
                pointChannelSS.setVisible(false);
                initChannelView();
                break;

            case R.id.menu_action_hide_status:
                edit.putBoolean(STATUSVIEWHIDDEN, true);
                edit.commit();
                MenuItem pointStatusHC = optionsmenu.findItem(R.id.menu_action_hide_status);
                pointStatusHC.setVisible(false);
                MenuItem pointStatusSC = optionsmenu.findItem(R.id.menu_action_show_status);
                pointStatusSC.setVisible(true);
                setLabelsRow(scene.state);
                break;

            case R.id.menu_action_show_status:
                edit.putBoolean(STATUSVIEWHIDDEN, false);
                edit.commit();
                MenuItem pointStatusHS = optionsmenu.findItem(R.id.menu_action_hide_status);
                pointStatusHS.setVisible(true);
                MenuItem pointStatusSS = optionsmenu.findItem(R.id.menu_action_show_status);
                pointStatusSS.setVisible(false);
                setLabelsRow(scene.state);
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Changes only the width requested by the next download; the choice is not stored, so each new
     * activity starts at 100%.
     */
    private void changeDownloadingFramesResolution() {
        final CharSequence[] items = {"100%", "75%", "50%", "25%"};
        int checked = 0;
        for (int i = 0; i < items.length; i++) {
            // Preselects the current value; a value not in the list leaves the first item, 100%,
            // checked.
            if (items[i].equals(String.valueOf(currentResolution) + "%")) {
                checked = i;
                break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(SceneActivity.this);

        builder.setTitle(getResources().getString(R.string.menu_scene_change_resolution))
                .setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String item = items[which].toString();
                        // The trailing "%" is cut off before parsing: "75%" becomes 75.
                        item = item.substring(0, item.length() - 1);
                        currentResolution = Integer.valueOf(item);
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
