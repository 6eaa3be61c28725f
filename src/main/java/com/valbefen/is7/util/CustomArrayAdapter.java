/*
 * Adapts a list of Scene objects into rows of one shared layout, choosing one of five view types
 * from each scene's state and filling the row through the static ViewHolder, which is cached on
 * the row view as its tag. Clicks on four child views of a row come back to the adapter, which
 * finds the scene from a position tag and then starts SceneActivity, FullscreenActivity or
 * ChannelFeed through the ChannelsFeed parent, or calls the vote, fund or wallpaper helpers. The
 * ViewHolder loads the channel icon and the preview image from app-private folders. When either
 * file is missing it shows a bundled drawable and starts a DownloadTask. For previews, the sizing
 * Runnable is posted now and posted again once the download finishes. updateData swaps scenesList,
 * which every count, type and item lookup reads.
 */
package com.valbefen.is7.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbefen.is7.ChannelFeed;
import com.valbefen.is7.ChannelsFeed;
import com.valbefen.is7.FullscreenActivity;
import com.valbefen.is7.R;
import com.valbefen.is7.SceneActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * The adapter is also the single click listener for the clickable children of every row it binds.
 */
public class CustomArrayAdapter extends ArrayAdapter<String> implements
		View.OnClickListener {
	private Bitmap bmIcon;

	private final Context context;

	final private int layoutResourceId;

	/**
	 * Replaced by updateData; getCount, getItem, getItemViewType, getView and onClick all read
	 * from whichever list is current.
	 */
	public List<Scene> scenesList;

	DisplayMetrics metrics;
	private ChannelsFeed mChannelFeed;
	private LayoutInflater mInflater;
	public ViewHolder viewHolder;

	/**
	 * parent is the ChannelsFeed activity that launches every activity started here, and whose
	 * channel_listview and app fields go into the intents.
	 */
	public CustomArrayAdapter(final Context context, final int layoutResourceId, final List<Scene> scenesList,
			final String[] objects, final DisplayMetrics metrics,
			final ChannelsFeed parent) {

		super(context, layoutResourceId, objects);

		this.context = context;
		this.scenesList = scenesList;
		this.layoutResourceId = layoutResourceId;
		mChannelFeed = parent;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.metrics = metrics;
	}

	/**
	 * Five consecutive ids from 0 to 4; the framework needs every value returned by
	 * getItemViewType to be below getViewTypeCount.
	 */
	private static final int TYPE_ITEM      = 0;
    private static final int TYPE_ONLINE    = 1;
    private static final int TYPE_ONVOTE    = 2;
    private static final int TYPE_ONFUND    = 3;
    private static final int TYPE_OFFLINE   = 4;
    private static final int TYPE_MAX_COUNT = 5;

    @Override
    public int getItemViewType(int position) {
        // If the state matches none of the four cases the row stays TYPE_ITEM, and getView then
        // leaves its views as inflated or recycled.
        int type = TYPE_ITEM;

        if(this.scenesList.size() >= position){
			switch (this.scenesList.get(position).state) {
			case Scene.OFFLINESTATE:
				type = TYPE_OFFLINE;
				break;
			case Scene.ONVOTESTATE:
				type = TYPE_ONVOTE;
				break;
			case Scene.ONFUNDSTATE:
				type = TYPE_ONFUND;
				break;
			case Scene.ONLINESTATE:
				type = TYPE_ONLINE;
				break;
			}
        }

        return type;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getCount() {
        // The row count comes from scenesList, not from the String array given to the super
        // constructor.
        return scenesList.size();
    }

    @Override
    public String getItem(int position) {
        // The item is the scene's url, not a string from the objects array.
        return scenesList.get(position).url;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

	/* This is a method of ArrayAdapter class which supply
	 * a View to an AdapterView. */
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This local holder shadows the public viewHolder field, which getView does not set.
        ViewHolder viewHolder = null;
        int type = getItemViewType(position);
        if (convertView == null) {
            // All five types inflate the same layoutResourceId, so every row has the same child
            // ids, and the type only chooses which ViewHolder setter fills them.
            convertView = mInflater.inflate(layoutResourceId, parent, false);
            viewHolder = new ViewHolder(context, parent, metrics);
            viewHolder.tvName          = (TextView) convertView.findViewById(R.id.tvName);
            viewHolder.tvDesc          = (TextView) convertView.findViewById(R.id.tvDescription);
            viewHolder.tvDate          = (TextView) convertView.findViewById(R.id.tvDate);
            viewHolder.tvStatus        = (TextView) convertView.findViewById(R.id.tvState);
            viewHolder.tvDownloadedState = (TextView) convertView.findViewById(R.id.tvDownloadedState);
            viewHolder.ivChannelIcon   = (ImageView) convertView.findViewById(R.id.ivChannelIcon);
            viewHolder.ivPreview       = (ImageView) convertView.findViewById(R.id.ivScenePreview);
            viewHolder.tvOpenScene   = (TextView) convertView.findViewById(R.id.tvOpenScene);
            viewHolder.tvContextAction = (TextView) convertView.findViewById(R.id.tvContextAction);
            viewHolder.ivFullscreenIcon   = (ImageView) convertView.findViewById(R.id.ivFullscreenIcon);
            // The tag caches the holder, so the findViewById lookups run once per inflated row and
            // not on every bind.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        switch (type) {
        case TYPE_ONLINE:
        	viewHolder.setOnlineView(this.scenesList.get(position));
            break;
        case TYPE_ONVOTE:
            viewHolder.setOnVoteView(this.scenesList.get(position));
            break;
        case TYPE_ONFUND:
            viewHolder.setOnFundView(this.scenesList.get(position));
            break;
        case TYPE_OFFLINE:
        	viewHolder.setOfflineView(this.scenesList.get(position));
            break;
        default:
             break;
        }

        // The position is written under the tag_zero key on every bind, because a recycled row
        // still carries the position of the scene it showed last; onClick reads it back to find
        // the scene.
        viewHolder.ivChannelIcon.setTag(R.string.tag_zero, position);
        viewHolder.ivPreview.setTag(R.string.tag_zero, position);
        viewHolder.tvOpenScene.setTag(R.string.tag_zero, position);
        viewHolder.tvContextAction.setTag(R.string.tag_zero, position);
        // Listeners are set again on each bind, and one adapter instance serves all rows.
        viewHolder.ivChannelIcon.setOnClickListener(this);
        viewHolder.ivPreview.setOnClickListener(this);
        viewHolder.tvOpenScene.setOnClickListener(this);
        viewHolder.tvContextAction.setOnClickListener(this);


        return convertView;

    }

	// Handling On Click Event of the ListView items.
	@Override
	public void onClick(final View v) {
		// The cast relies on getView having tagged every view that has this listener.
		int position = (Integer) v.getTag(R.string.tag_zero);

		if (scenesList.size() >= position) {
			if (scenesList.get(position) != null) {
				Scene scene = scenesList.get(position);
				// The channel icon opens the channel feed, the preview runs previewActionSelector,
				// the open-scene text opens SceneActivity without a download request, and the
				// context action runs contextActionSelector.
				switch (v.getId()) {
				case R.id.ivChannelIcon:
					openChannel(scene, v);
					break;
				case R.id.ivScenePreview:
					previewActionSelector(scene, v);
					break;
				case R.id.tvOpenScene:
					openScene(scene, v, false);
					break;
				case R.id.tvContextAction:
					contextActionSelector(scene, v);
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * A downloaded scene skips the state check and sets the wallpaper from channelFolder and url.
	 * Otherwise ONVOTE votes, ONFUND opens with a download request if funded and funds it if not,
	 * ONLINE opens with a download request, and any other state, OFFLINE included, does nothing.
	 */
	void contextActionSelector(Scene scene, View v){
		if(scene.downloaded){
			SceneActivity.setAsWallpaper(v.getContext(), scene.channelFolder, scene.url);
			return;
		}
		switch (scene.state) {
		case Scene.ONVOTESTATE: 
			SceneActivity.voteForScene(mChannelFeed, scene);
			break;
		case Scene.ONFUNDSTATE: 
			if(scene.funded)
				openScene(scene, v, true);
			else
				fundScene(scene);
			break;
		case Scene.ONLINESTATE: 
			openScene(scene, v, true);
			break;
		}
	}

	/* Open the scene in SceneActivity */
	/**
	 * 
	 * @param scene
	 *            The scene which has been clicked
	 * @param v
	 *            The view which has been clicked
	 * @param downloadRequested
	 *            Whether the download of the scene is requested
	 */
	private void openScene(Scene scene, View v, boolean downloadRequested) {
		/* Intent to open the SceneActivity */
		Intent i = new Intent(context, SceneActivity.class)
				.putExtra("url", scene.url)
				.putExtra("channelfolder", scene.channelFolder)
				.putExtra("Position", mChannelFeed.channel_listview.getPositionForView(v))
				.putExtra("downloadrequested", downloadRequested)
				.putExtra("apprequested", mChannelFeed.app);
		// Request code 1 is used for every launch in this adapter; an IllegalStateException is
		// only printed, so the click then has no effect.
		try {
			mChannelFeed.startActivityForResult(i, 1);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	/* Fund the scene without opening it for preview */
	/**
	 * 
	 * @param scene
	 *            The scene which has been clicked
	 */
	private void fundScene(Scene scene) {
		// Funding goes through the parent activity's fund-and-download handler; no activity is
		// started here.
		mChannelFeed.onFundAndDownloadButtonClicked(scene);
	}

	/**
	 * Applies the same state rules as contextActionSelector, except that a downloaded scene opens
	 * in FullscreenActivity instead of being set as wallpaper.
	 */
	private void previewActionSelector(Scene scene, View v) {
		if(scene.downloaded){
			openSceneFullScreen(scene, v);
			return;
		}
		switch (scene.state) {
		case Scene.ONVOTESTATE: 
			SceneActivity.voteForScene(mChannelFeed, scene);
			break;
		case Scene.ONFUNDSTATE: 
			if(scene.funded)
				openScene(scene, v, true);
			else
				fundScene(scene);
			break;
		case Scene.ONLINESTATE: 
			openScene(scene, v, true);
			break;
		}
	}

	/* Open Scene in fullscreen */
	/**
	 * 
	 * @param scene
	 *            The scene which has been clicked
	 * @param v
	 *            The view which has been clicked
	 */
	private void openSceneFullScreen(Scene scene, View v) {
		// A scene that isn't downloaded starts nothing.
		if (!scene.downloaded) {
			return;
		}

		/* Intent to open the FullscreenActivity */
		Intent i = new Intent(context, FullscreenActivity.class)
				.putExtra("url", scene.url)
				.putExtra("channelfolder", scene.channelFolder)
				.putExtra("Position", mChannelFeed.channel_listview.getPositionForView(v));
		try {
			mChannelFeed.startActivityForResult(i, 1);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/* Open Channel Feed when clicked channel's title or image */
	/**
	 * 
	 * @param scene
	 *            The scene whose channel has been clicked
	 * @param v
	 *            The view which has been clicked
	 */
	private void openChannel(Scene scene, View v) {
		/* Intent to open the Channelfeed */
		Intent i = new Intent(context, ChannelFeed.class).putExtra(
				"channelfolder", scene.channelFolder).putExtra("Position",
				mChannelFeed.channel_listview.getPositionForView(v));
		try {
			mChannelFeed.startActivityForResult(i, 1);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public String getDateFromMillis(final long milliSeconds,
			final Locale locale) {
		return Utils.getDateFromMillis(milliSeconds, locale);
	}

	/**
	 * A null list keeps the current one but still calls notifyDataSetChanged, so the rows are
	 * bound again.
	 */
	public void updateData(List<Scene> scenes) {
		if (scenes != null) {
			this.scenesList = scenes;

		}
		this.notifyDataSetChanged();
	}

	/**
	 * Holds the child views of one inflated row, plus the context, the list parent and the display
	 * metrics that the set methods need; being static, it keeps no reference to the adapter.
	 */
	public static class ViewHolder {
        ImageView ivChannelIcon;
        ImageView ivFullscreenIcon;
        ImageView ivPreview;
        TextView tvContextAction;
        TextView tvDate;
        TextView tvDesc;
        TextView tvDownloadedState;
        TextView tvName;
        TextView tvOpenScene;
        TextView tvStatus;

        Context mContext;
        ViewGroup mParent;
        DisplayMetrics mMetrics;

        /**
         * parent is the list ViewGroup, whose width sets the preview height.
         */
        public ViewHolder(final Context context, final ViewGroup parent, final DisplayMetrics metrics) {
        	this.mContext = context;
        	this.mParent = parent;
        	this.mMetrics = metrics;
        }
	/** Fills the views for an offline scene.
	 * @param mScene - the scene to show */
        public void setOfflineView( Scene mScene) {
    		// The four set methods call the same eight setters in different orders. In each of
    		// them setState runs before setDownloadedState, which has the final say on whether
    		// tvStatus is visible.
    		setState(mScene);
    		setDownloadedState(mScene);
    		setTitle(mScene);
    		setDesc(mScene);
    		setDate(mScene);
    		setContextAction(mScene);
    		setChannelPicture(mScene);
    		setPreviewFrame(mScene);
    }

	/** Fills the views for an onVote scene.
	 * @param mScene - the scene to show */
    public void setOnVoteView(Scene mScene) {
    	setPreviewFrame(mScene);
    	setChannelPicture(mScene);
		setTitle(mScene);
		setDesc(mScene);
		setState(mScene);
		setDownloadedState(mScene);
		setDate(mScene);
		setContextAction(mScene);
    }


	/** Fills the views for an onFund scene.
	 * @param mScene - the scene to show */
    public void setOnFundView(Scene mScene) {
		setPreviewFrame(mScene);
		setChannelPicture(mScene);
		setTitle(mScene);
		setDesc(mScene);
		setState(mScene);
		setDownloadedState(mScene);
		setDate(mScene);
		setContextAction(mScene);
    }


	/** Fills the views for an online scene.
	 * @param mScene - the scene to show */
    public void setOnlineView(Scene mScene) {
    		setPreviewFrame(mScene);
    		setChannelPicture(mScene);
    		setTitle(mScene);
    		setDesc(mScene);
    		setState(mScene);
    		setDownloadedState(mScene);
    		setDate(mScene);
    		setContextAction(mScene);
    }

    /**Load and update the channel picture of a scene
     * @param mScene - The scene that defines the channel
     */
	private void setChannelPicture(Scene mScene) {
		/* File to open channel's images */
		File channels_directory = mContext.getDir("channels",
				Context.MODE_PRIVATE);
		// The icon path is the app-private "channels" directory, then channelFolder, then
		// channelIcon, with channelinfo.property in the same folder.
		File channel_directory = new File(channels_directory,
				mScene.channelFolder);
		File picture_file = new File(channel_directory,
				"channelIcon");
		File channelInfo_file = new File(channel_directory,
				"channelinfo.property");
    	
			boolean isPresent = picture_file.exists();
			Bitmap pic;
			// With no icon file the bundled ic_channel shows at once. The download gets no view or
			// runnable to post, so the new icon appears only when the row is bound again.
			if (!isPresent) {
				pic = BitmapFactory.decodeResource(mContext.getResources(),
						R.drawable.ic_channel);
				this.ivChannelIcon.setImageBitmap(pic);
				ConnectionDetector connection = new ConnectionDetector(mContext);
				if (connection.isConnectedToInternet()
						&& channelInfo_file.exists()) {
					
					FileInputStream fis;
					Properties props;
					String pictureUrl;
					try {
						fis = new FileInputStream(channelInfo_file);

						props = new Properties();
						props.load(fis);
						// The icon URL is the pictureurl property of channelinfo.property.
						pictureUrl = String.valueOf(props
								.getProperty("pictureurl"));
						fis.close();
						/* Download the channel icon */
						DownloadTask downloadTask = new DownloadTask();
						downloadTask
								.execute(pictureUrl,
										channel_directory.getAbsolutePath(),
										"channelIcon");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				// Try-with-resources closes the stream. If the file can't be decoded, decodeStream
				// returns null and the icon view is cleared.
				try (FileInputStream iconStream = new FileInputStream(picture_file)) {
					pic = BitmapFactory.decodeStream(iconStream);
					this.ivChannelIcon.setImageBitmap(pic);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		
	}
	/**Load and update the scene preview image
	 * @param mScene - The scene that owns the preview image
	 */
		private void setPreviewFrame(Scene mScene) {
			// If the preview IS shown
			if (this.ivPreview.getVisibility() == View.VISIBLE) {
				// Sets a first height before decoding, e.g. a parent 1000 px wide and
				// heightpercent 56 give 1000 × 0.56 = 560 px.
				this.ivPreview.getLayoutParams().height = (int) (mParent
						.getWidth() * (mScene.heightpercent / 100f));
				// The Runnable is wrapped in a Thread that is never started; it is posted to
				// ivPreview, so run() executes on the UI thread, both now and again from
				// DownloadTask.onPostExecute.
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							// load animation for scene preview image
							Animation sceneFadeInAnimation = AnimationUtils
									.loadAnimation(mContext, R.anim.fadein);

							// check display size and orientation
							TypedValue tv = new TypedValue();
							// This fallback is used only when the theme's actionBarSize attribute
							// can't be resolved; otherwise the attribute is converted to pixels
							// with the metrics.
							int actionBarHeight = 96;
							if (mContext
									.getTheme()
									.resolveAttribute(
											android.R.attr.actionBarSize, tv,
											true))
								actionBarHeight = TypedValue
										.complexToDimensionPixelSize(tv.data,
												mMetrics);

							// Twice the action bar height is taken off the screen height before
							// the fit below.
							actionBarHeight = actionBarHeight * 2;

							// Read only the image bounds first
							BitmapFactory.Options options = new BitmapFactory.Options();
							// The first decode reads only outWidth and outHeight, without
							// allocating pixels.
							options.inJustDecodeBounds = true;

							int frame_width = 0;
							int frame_height = 0;

							// While the preview file is missing, the blank_white drawable is
							// measured and decoded instead, so the first run shows that
							// placeholder.
							if (mScene.previewFile.exists()) {
								FileInputStream boundsStream = new FileInputStream(mScene.previewFile);
								BitmapFactory.decodeStream(boundsStream, null, options);
								boundsStream.close();
							} else
								BitmapFactory.decodeResource(
										mContext.getResources(),
										R.drawable.blank_white, options);

							frame_width = options.outWidth;
							frame_height = options.outHeight;
							// Non-positive bounds mean the size is unknown, so the frame falls
							// back to the parent width and the heightpercent height.
							if (frame_width <= 0 || frame_height <= 0){
								frame_height = (int) (mParent
										.getWidth() * (mScene.heightpercent / 100f));
								frame_width = mParent
										.getWidth();
							}

							// Example: a 1080×1920 screen with the bar doubled to 336 and a
							// 2000×1000 image gives widRatio 0.54 and heiRatio 1.584. The smaller
							// ratio, 0.54, is used, so the frame becomes 1080×540.
							float widRatio = (float) mMetrics.widthPixels
									/ (float) frame_width;
							float heiRatio = (float) (mMetrics.heightPixels - actionBarHeight)
									/ (float) frame_height;

							// Calculate the dimensions
							if (widRatio >= heiRatio) {
								// Scaling both sides by the smaller ratio keeps the aspect and
								// fits both the width and the height.
								frame_width = (int) (frame_width * heiRatio);
								frame_height = (int) (frame_height * heiRatio);
							} else {
								frame_width = (int) (frame_width * widRatio);
								frame_height = (int) (frame_height * widRatio);
							}
							// Calculate inSampleSize
							options.inSampleSize = Utils
									.calculateInSampleSize(options, frame_width,
											frame_height);

							// Decode bitmap with inSampleSize set

							options.inJustDecodeBounds = false;
							Bitmap frame;

							// The second decode reads pixels, using the inSampleSize that
							// Utils.calculateInSampleSize chose for the fitted frame.
							if (mScene.previewFile.exists()) {
								FileInputStream pixelsStream = new FileInputStream(mScene.previewFile);
								frame = BitmapFactory.decodeStream(pixelsStream, null, options);
								pixelsStream.close();
							} else
								frame = BitmapFactory.decodeResource(
										mContext.getResources(),
										R.drawable.blank_white, options);

							ivPreview.setImageBitmap(frame);

							// These fitted sizes replace the height set before the Runnable was
							// posted.
							ivPreview.getLayoutParams().height = frame_height;
							ivPreview.getLayoutParams().width = frame_width;

							ivPreview.startAnimation(sceneFadeInAnimation);

						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
				
				/* If preview file doesn't exist, need to download it */
				if (!mScene.previewFile.exists()) {

					/* Check Internet connection */
					ConnectionDetector connection = new ConnectionDetector(mContext);

					// When offline, nothing is downloaded and only the placeholder shows. When
					// online, DownloadTask writes previewImage into sceneFolder and then posts t
					// again, so the real image is decoded.
					if (connection.isConnectedToInternet()) {
						/* Download the preview image */
						DownloadTask downloadTask = new DownloadTask();
						downloadTask.setThread(t);
						downloadTask.setHandler(ivPreview);
						downloadTask.execute(mScene.preview,
								mScene.sceneFolder.getAbsolutePath(),
								"previewImage");
					}
				}

				// t is posted whether or not a download started, so the placeholder appears at
				// once.
				ivPreview.post(t);

			}
		}

		private void setTitle(Scene mScene) {

			try {
				// The title is web-safe Base64; if decoding fails, tvName keeps whatever text it
				// had.
				this.tvName.setText(new String(Base64.decodeWebSafe(mScene.title)));
			} catch (Base64DecoderException e) {
				e.printStackTrace();
			}
		}

		private void setDesc(Scene mScene) {
			// The description line shows the scene url.
			this.tvDesc.setText(mScene.url);
		}

	/**Updates the scene item state view
	 * @param mScene
	 */
    private void setState(Scene mScene) {
    	
    	/* Show scene state on the screen */
		if((mScene.state==Scene.ONFUNDSTATE) && mScene.funded && !mScene.downloaded){
			// A funded ONFUND scene that isn't downloaded shows scene_funded in the ONLINE colour;
			// every other case uses the state's own string and colour. Color.parseColor throws
			// IllegalArgumentException on a colour string it can't parse.
			this.tvStatus.setText(mContext.getResources().getString(R.string.scene_funded));
			this.tvStatus.setBackgroundColor(Color.parseColor(mContext.getResources().getString(
						Scene.getStateColor(Scene.ONLINESTATE))));
		}else {
			this.tvStatus.setText(mContext.getResources().getString(
					Scene.getStateRes(mScene.state)));
			this.tvStatus.setBackgroundColor(Color.parseColor(mContext.getResources().getString(
							Scene.getStateColor(mScene.state))));
		}
			
	}
    
    /**Updates the full screen icon or the downloaded state TextView of the scene item
     * @param mScene
     */
    private void setDownloadedState(Scene mScene) {

		// A downloaded scene hides tvStatus and shows the downloaded label and fullscreen icon.
		// Otherwise the icon is INVISIBLE rather than GONE, so it keeps its space in the layout.
		if(mScene.downloaded){
			tvStatus.setVisibility(View.GONE);
			tvDownloadedState.setText(mContext.getResources().getString(R.string.scene_downloaded));
			tvDownloadedState.setVisibility(View.VISIBLE);
			ivFullscreenIcon.setVisibility(View.VISIBLE);
		}else{
			tvStatus.setVisibility(View.VISIBLE);
			tvDownloadedState.setVisibility(View.GONE);
			ivFullscreenIcon.setVisibility(View.INVISIBLE);
		}
    	
	}
    
	private void setDate(Scene mScene) {
		// The date comes from timeAppears, formatted in the locale of the current configuration.
		this.tvDate.setText(Utils.getDateFromMillis(
					mScene.timeAppears, mContext.getResources()
					.getConfiguration().locale));
	}
    
	private void setContextAction(Scene mScene) {
		// Checks run in order: downloaded first, then a funded ONFUND scene, which gets the ONLINE
		// action and colour, then the state's own action. This order matches the branches of
		// contextActionSelector.
		if(mScene.downloaded){
			this.tvContextAction.setText(mContext.getResources().getString(R.string.action_context_downloaded));
			this.tvContextAction.setTextColor(Color.parseColor(mContext.getResources().getString(
					R.string.color_downloaded)));
		}else if((mScene.state==Scene.ONFUNDSTATE) && mScene.funded){
			this.tvContextAction.setText(mContext.getResources().getString(
					Scene.getContextActionRes(Scene.ONLINESTATE)));
			this.tvContextAction.setTextColor(Color.parseColor(mContext.getResources().getString(
						Scene.getStateColor(Scene.ONLINESTATE))));
		}else {
			this.tvContextAction.setText(mContext.getResources().getString(
					Scene.getContextActionRes(mScene.state)));
			this.tvContextAction.setTextColor(Color.parseColor(mContext.getResources().getString(
							Scene.getStateColor(mScene.state))));
		}
	}
}
}
