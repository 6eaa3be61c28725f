/*
 * Models a channel kept on disk. Each channel has a folder named by its decoded id under the app's
 * private "channels" directory. That folder holds a properties file with the title, description,
 * picture URL, three vote variants and share link, plus a "scenes" subfolder with one folder per
 * scene. The constructor decodes the id, then initialize creates the folders, reads or seeds the
 * properties file and looks up the channel's state in the shared global.properties file. The
 * static methods treat global.properties as a registry of comma-separated encoded-id lists. Most
 * move methods rewrite those lists, then rebuild the caller's list through getAllChannelsList and
 * getChannelsSortByState.
 */
package com.valbefen.is7.util;

import android.content.Context;
import android.text.TextUtils;

import com.valbefen.is7.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Channel {

	/**
	 * Keys for the three vote variants in channelinfo.property. initialize reads a missing key
	 * back as the four-character string "null", not as a Java null.
	 */
	public static final String VOTEVARIANT0FIELD = "votevariant0";
	public static final String VOTEVARIANT1FIELD = "votevariant1";
	public static final String VOTEVARIANT2FIELD = "votevariant2";

	public static final String UPDATEDFLAG = "channelsupdated";
	/**
	 * Set to true only at the very end of initialize. It stays false if the id fails to decode, if
	 * a new id is not all digits, or if reading channelinfo.property throws.
	 */
	public boolean inited = false;
	private final Context mContext;
	/**
	 * Decoded channel id, which is also the name of the channel's folder. getEncodedUrl turns it
	 * back into the form stored in the global.properties lists.
	 */
	public String mUrl;
	private String mTitle;
	private String mDescription;
	/**
	 * initialize presets this to "undefined". It is overwritten only when an existing properties
	 * file is loaded or setChannelPictureUrl accepts a value.
	 */
	public String mPictureUrl;
	public String voteVariant0;
	public String voteVariant1;
	public String voteVariant2;
	public String mShareLink;

	private File channelDir;

	private File scenesDir;

	/**
	 * Set only by setChannelPictureFile, so it stays null if initialize returned before the
	 * properties step.
	 */
	public File pictureFile;

	/**
	 * Null until updateScenesList runs. Each call replaces it with a fresh list.
	 */
	public List<Scene> scenesList;

	/**
	 * One of the STATE constants, or 0 when the encoded id is in none of the four lists. It is
	 * computed once in initialize and is not refreshed when the static methods change the lists.
	 */
	public byte state=0;

	static final String channelsFolder = "channels";

	static final String scenesFolder = "scenes";

	static final String channelInfoFile = "channelinfo.property";

	static final String sceneInfoFile = "sceneinfo.property";

	/**
	 * A folder is created for a new channel only if the decoded id is one or more ASCII digits.
	 * For example, "123" passes, while "12a" and "" do not.
	 */
	static final String channelUrlRegex = "^[0-9]+$";

	/**
	 * Scene ids must be one or more lowercase letters a to z. For example, "intro" passes and
	 * "Intro1" does not.
	 */
	static final String sceneUrlRegex = "^[a-z]+$";

	static final String channelTitleProperty = "title";

	static final String channelDescrProperty = "description";

	static final String channelPictureUrlProperty = "pictureurl";

	static final String channelPictureFilename = "channelIcon";

	static final String channelShareLinkProperty = "sharelink";

	/**
	 * Label resources that getStateRes picks by state.
	 */
	private static final int SUBSCRIBEDSTRINGRES=R.string.channel_subscribed;
	private static final int SUGGESTEDSTRINGRES=R.string.channel_suggested;
	private static final int REMOVEDSTRINGRES=R.string.channel_removed;
	private static final int VOTESTRINGRES=R.string.channel_vote;
	
	/**
	 * These colours are string resources. getStateColor returns these resource ids, not colour
	 * ints.
	 */
	private static final int SUBSCRIBEDCOLORRES=R.string.channel_color_subscribed;
	private static final int SUGGESTEDCOLORRES=R.string.channel_color_suggested;
	private static final int REMOVEDCOLORRES=R.string.channel_color_removed;
	private static final int VOTECOLORRES=R.string.channel_color_vote;
	

	/**
	 * Context-action label resources that getContextActionRes picks by state.
	 */
	private static final int CONTEXTACTIONSUBSCRIBEDRES=R.string.channel_action_context_subscribed;
	private static final int CONTEXTACTIONSUGGESTEDRES=R.string.channel_action_context_suggested;
	private static final int CONTEXTACTIONREMOVEDRES=R.string.channel_action_context_removed;
	private static final int CONTEXTACTIONVOTERES=R.string.channel_action_context_vote;

	
	static final String previewFileName = "previewImage";

	/**
	 * url is the encoded id, the same form getEncodedUrl returns. If decoding throws, the stack
	 * trace is printed and the constructor returns before initialize. mUrl then stays null, no
	 * folder is touched and inited stays false.
	 */
	public Channel(Context context, String url) {
		mContext = context;
		try {
			// new String(byte[]) decodes the bytes with the platform default charset.
			mUrl = new String(Base64.decodeWebSafe(url));
		} catch (Base64DecoderException e) {
			e.printStackTrace();
			return;
		}
		initialize();
	}
	
	/**
	 * Only subscribed, suggested and vote get their own label. Removed (2), unknown (0) and any
	 * other byte fall back to the removed label.
	 */
	public static int getStateRes(byte state){
		int btnTextRes = REMOVEDSTRINGRES;
		switch (state) {
		case STATESUBSCRIBED:
			btnTextRes = SUBSCRIBEDSTRINGRES;
			break;
		case STATESUGGESTED:
			btnTextRes = SUGGESTEDSTRINGRES;
			break;
		case STATEVOTE:
			btnTextRes = VOTESTRINGRES;
			break;
		}
		return btnTextRes;
	}
	
	/**
	 * The default is the subscribed colour, so state 0 gets the subscribed colour. This differs
	 * from getStateRes, which gives 0 the removed label.
	 */
	public static int getStateColor(byte state){
		int color = SUBSCRIBEDCOLORRES;
		switch (state) {
		case STATEREMOVED:
			color = REMOVEDCOLORRES;
			break;
		case STATESUGGESTED:
			color = SUGGESTEDCOLORRES;
			break;
		case STATEVOTE:
			color = VOTECOLORRES;
			break;
		}
		return color;
	}

	/**
	 * The initial value is the removed state label, not a context-action id. A state that matches
	 * no case, such as 0, therefore returns that label resource.
	 */
	public static int getContextActionRes(byte state){
		int contextAction = REMOVEDSTRINGRES;
		switch (state) {
		case STATESUBSCRIBED:
			contextAction = CONTEXTACTIONSUBSCRIBEDRES;
			break;
		case STATEREMOVED:
			contextAction = CONTEXTACTIONREMOVEDRES;
			break;
		case STATESUGGESTED:
			contextAction = CONTEXTACTIONSUGGESTEDRES;
			break;
		case STATEVOTE:
			contextAction = CONTEXTACTIONVOTERES;
			break;
		}
		return contextAction;
	}
	
	/**
	 * Steps run in order: folders, then state, then properties. An early return leaves inited
	 * false. An already existing folder skips the digits check, so channels built from folder
	 * names in getChannels are accepted whatever the name looks like.
	 */
	private void initialize() {
		File channelsDir = mContext.getDir(channelsFolder, Context.MODE_PRIVATE);

		channelDir = new File(channelsDir, mUrl);
		if (!channelDir.exists()) {
			Pattern p = Pattern.compile(channelUrlRegex);
			Matcher m = p.matcher(mUrl);
			if (!m.matches()) {
				// not a valid channel id
				return;
			}
			channelDir.mkdir();
		}

		// The scenes folder is also created for existing channels that lack it. generateScenesList
		// relies on scenesDir being set here.
		scenesDir = new File(channelDir, scenesFolder);
		if (!scenesDir.exists()) {
			scenesDir.mkdir();
		}
		// In the seeding branch below, only the file is written. mTitle and mDescription stay null
		// there, while mPictureUrl keeps this placeholder.
		mPictureUrl="undefined";
		File appInfoFile = new File(mContext.getFilesDir(),
				"global.properties");
		// State is looked up before the properties file is touched. The encoded id passed here is
		// re-encoded from mUrl.
		state=Channel.getChannelState(mContext,appInfoFile,getEncodedUrl());
		File channelInfo = new File(channelDir, channelInfoFile);
		if (channelInfo.exists()) {
			try (FileInputStream fis = new FileInputStream(channelInfo)) {
				Properties props = new Properties();
				props.load(fis);
				// String.valueOf on a missing property yields the string "null". So an absent
				// title, description or picture URL reads as "null", never as a Java null.
				mTitle = String.valueOf(props
						.getProperty(Channel.channelTitleProperty));
				mDescription = String.valueOf(props
						.getProperty(Channel.channelDescrProperty));
				mPictureUrl = String.valueOf(props
						.getProperty(Channel.channelPictureUrlProperty));
				voteVariant0=props.getProperty(Channel.VOTEVARIANT0FIELD,"null");
				voteVariant1=props.getProperty(Channel.VOTEVARIANT1FIELD,"null");
				voteVariant2=props.getProperty(Channel.VOTEVARIANT2FIELD,"null");
				mShareLink=props.getProperty(Channel.channelShareLinkProperty,"null");
				// Reached only after a successful load. An IOException returns before this line
				// and before inited is set, leaving pictureFile null.
				setChannelPictureFile();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			
		} else {
			// Each call reloads and rewrites the whole file, so seeding writes it seven times. The
			// first call creates the file.
			storePropertyToFile(Channel.channelTitleProperty, "undefined");
			storePropertyToFile(Channel.channelDescrProperty, "undefined");
			storePropertyToFile(Channel.channelPictureUrlProperty, "undefined");
			storePropertyToFile(VOTEVARIANT0FIELD, "null");
			storePropertyToFile(VOTEVARIANT1FIELD, "null");
			storePropertyToFile(VOTEVARIANT2FIELD, "null");
			storePropertyToFile(channelShareLinkProperty, "null");
			setChannelPictureFile();
		}

		inited = true;
	}

	public void updateScenesList() {
		scenesList = generateScenesList();

	}

	/**
	 * Builds one Scene per subdirectory of the scenes folder and skips plain files. The order
	 * follows listFiles, which has no fixed order. scenesDir must have been set by initialize; it
	 * is null when initialize returned at the id check.
	 */
	public List<Scene> generateScenesList() {
		List<Scene> scenes = new ArrayList<Scene>();

		File[] scenesDirFiles = scenesDir.listFiles();
		for (File sceneDir : scenesDirFiles) {
			if (!sceneDir.isDirectory()) {
				continue;
			}

			Scene scene = new Scene(mContext, mUrl, sceneDir.getName());
			scenes.add(scene);
		}
		// With zero or one scene there is nothing to share a funded flag with, so syncing is
		// skipped.
		if (scenes.size() > 1) {
			scenes = syncScenesFundState(scenes);
		}

		return scenes;
	}
	
	/**
	 * Every scene whose sku equals the sku of a funded scene, other than the "null" placeholder,
	 * is marked funded and saved through updateScene. For example, A(sku "x", funded), B("x") and
	 * C("y") leave B funded and C unchanged. A itself is also re-saved, because the inner loop
	 * matches it too. The list passed in is mutated and returned. Every scene's sku must be
	 * non-null for the equals calls.
	 */
	public static List<Scene> syncScenesFundState(List<Scene> scenes){
		for(Scene scene :scenes){
			if(scene.funded){
				String sku=scene.sku;
				if(!sku.equals("null")){
					for(Scene scenein: scenes){
						if(scenein.sku.equals(sku)){
							scenein.funded=true;
							scenein.updateScene(scenein);
						}
					}
				}
			}
		}
		return scenes;
	}

	/**
	 * Read-modify-write of the whole channelinfo.property file, so other keys survive. A null key
	 * or value is ignored. IO failures are printed and swallowed, so the caller's in-memory field
	 * may then differ from disk.
	 */
	private void storePropertyToFile(String property, String value) {
		if ((property == null) || (value == null)) {
			return;
		}
		File channelInfo = new File(channelDir, channelInfoFile);
		Properties props = new Properties();
		try {
			if (channelInfo.exists()) {
				try (FileInputStream fis = new FileInputStream(channelInfo)) {
					props.load(fis);
				}
			}


			props.setProperty(property, value);
			try (FileOutputStream fos = new FileOutputStream(channelInfo)) {
				props.store(fos, null);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * null, "null" and "undefined" (in any case) are rejected because they are the placeholders
	 * written during seeding. A stored title therefore cannot be reset to a placeholder through
	 * this setter.
	 */
	public void setChannelTitle(String title) {
		if ((title == null) || (title.equalsIgnoreCase("null"))
				|| (title.equalsIgnoreCase("undefined"))) {
			return;
		}
		mTitle = title;
		storePropertyToFile(Channel.channelTitleProperty, mTitle);
	}
	/**
	 * Same placeholder filter as the title. On success, the field and the file entry change
	 * together.
	 */
	public void setChannelVoteVariant0(String vote){
		if ((vote == null) || (vote.equalsIgnoreCase("null"))
				|| (vote.equalsIgnoreCase("undefined"))) {
			return;
		}
		voteVariant0 = vote;
		storePropertyToFile(VOTEVARIANT0FIELD, vote);
	}
	public void setChannelVoteVariant1(String vote){
		if ((vote == null) || (vote.equalsIgnoreCase("null"))
				|| (vote.equalsIgnoreCase("undefined"))) {
			return;
		}
		voteVariant1 = vote;
		storePropertyToFile(VOTEVARIANT1FIELD, vote);
	}
	public void setChannelVoteVariant2(String vote){
		if ((vote == null) || (vote.equalsIgnoreCase("null"))
				|| (vote.equalsIgnoreCase("undefined"))) {
			return;
		}
		voteVariant2 = vote;
		storePropertyToFile(VOTEVARIANT2FIELD, vote);
	}
	
	/**
	 * Unlike the other setters, this one also rejects the empty string.
	 */
	public void setChannelShareLink(String link){
		if ((link == null) || link.equalsIgnoreCase("") ||(link.equalsIgnoreCase("null"))
				|| (link.equalsIgnoreCase("undefined"))) {
			return;
		}
		mShareLink = link;
		storePropertyToFile(channelShareLinkProperty, mShareLink);
	}

	public String getChannelTitle() {
		return mTitle;
	}

	public String getChannelShareLink() {
		return ((mShareLink != null)&&!mShareLink.equalsIgnoreCase("")&&!mShareLink.equalsIgnoreCase("null") && !mShareLink.equalsIgnoreCase("undefined")) ? mShareLink : "null";
	}
	public void setChannelDescription(String description) {
		if ((description == null) || (description.equalsIgnoreCase("null"))
				|| (description.equalsIgnoreCase("undefined"))) {
			return;
		}
		mDescription = description;
		storePropertyToFile(Channel.channelDescrProperty, mDescription);
	}

	public void setChannelPictureUrl(String url) {
		if ((url == null) || (url.equalsIgnoreCase("null"))
				|| (url.equalsIgnoreCase("undefined"))) {
			return;
		}
		mPictureUrl = url;
		storePropertyToFile(Channel.channelPictureUrlProperty, mPictureUrl);
	}

	/**
	 * The scene id must be letters only, or nothing happens. channelFolder and sceneFolder are set
	 * before createScene or updateScene, so those calls see where the scene lives. A new folder
	 * leads to createScene; an existing folder leads to updateScene.
	 */
	public void addScene(Scene scene) {
		Pattern p = Pattern.compile(sceneUrlRegex);
		Matcher m = p.matcher(scene.url);
		if (!m.matches()) {
			// not a valid scene id
			return;
		}
		File sceneDir = new File(scenesDir, scene.url);
		scene.channelFolder = mUrl;
		if (!sceneDir.exists()) {
			sceneDir.mkdir();
			scene.sceneFolder = sceneDir;
			scene.createScene(scene);
		} else {
			scene.sceneFolder = sceneDir;
			scene.updateScene(scene);
		}

	}

	/**
	 * channelIds is a comma-separated list of encoded ids. Each folder name is encoded and kept
	 * only if it is a directory and its encoded name is in that list. The encoded name is then
	 * passed to the constructor, which decodes it again. The result order follows listFiles.
	 */
	public static ArrayList<Channel> getChannels(Context context, String channelIds) {

		ArrayList<Channel> channelsFeed = new ArrayList<Channel>();
		// Create parent folder for all channels (and scenes)
		File channelsDir = context.getDir(Channel.channelsFolder, Context.MODE_PRIVATE);

		File[] channelDirFiles = channelsDir.listFiles();
		// Splitting "a,b" gives ["a","b"]. An empty string gives a single empty entry, which
		// matches no encoded folder name.
		String[] channels = channelIds.split(",");
		for (File channelDir : channelDirFiles) {
			String name = new String(Base64.encode(channelDir.getName()
					.getBytes()));

			if (!channelDir.isDirectory()
					|| !Utils.findInArray(channels, name)) {
				continue;
			}
			Channel channel = new Channel(context, name);
			channelsFeed.add(channel);

		}
		return channelsFeed;

	}

	/**
	 * Same filtering as getChannels, then grouped as subscribed, suggested, vote, removed. For
	 * example, folders A(removed), B(subscribed) and C(vote) give [B, C, A]. Channels whose state
	 * is 0 match no case and are left out.
	 */
	public static ArrayList<Channel> getChannelsSortByState(Context context, String channelIds) {

		ArrayList<Channel> channelsFeed = new ArrayList<Channel>();
		ArrayList<Channel> subsChannelsFeed = new ArrayList<Channel>();
		ArrayList<Channel> remChannelsFeed = new ArrayList<Channel>();
		ArrayList<Channel> sugChannelsFeed = new ArrayList<Channel>();
		ArrayList<Channel> voteChannelsFeed = new ArrayList<Channel>();
		// Create parent folder for all channels (and scenes)
		File channelsDir = context.getDir(Channel.channelsFolder, Context.MODE_PRIVATE);

		File[] channelDirFiles = channelsDir.listFiles();
		String[] channels = channelIds.split(",");
		for (File channelDir : channelDirFiles) {
			String name = new String(Base64.encode(channelDir.getName()
					.getBytes()));

			if (!channelDir.isDirectory()
					|| !Utils.findInArray(channels, name)) {
				continue;
			}
			Channel channel = new Channel(context, name);
			switch(channel.state){
			case STATESUBSCRIBED:
				subsChannelsFeed.add(channel);
				break;
			case STATESUGGESTED:
				sugChannelsFeed.add(channel);
				break;
			case STATEVOTE:
				voteChannelsFeed.add(channel);
				break;
			case STATEREMOVED:
				remChannelsFeed.add(channel);	
				break;
			}

		}
		channelsFeed.addAll(subsChannelsFeed);
		channelsFeed.addAll(sugChannelsFeed);
		channelsFeed.addAll(voteChannelsFeed);
		channelsFeed.addAll(remChannelsFeed);
		return channelsFeed;

	}

	

	/**
	 * The placeholders "undefined" and "null" are ignored, compared case-sensitively, unlike the
	 * setters. DownloadTask receives the URL, the channel folder's absolute path and the
	 * channelIcon file name. That is the same file pictureFile points at, so pictureFile is not
	 * reassigned.
	 */
	public void updateChannelPictureFile(String newPreview) {
		if ((newPreview == null) || newPreview.equals("undefined")
				|| newPreview.equals("null")) {
			return;
		}
		DownloadTask downloadTask = new DownloadTask();
		downloadTask.execute(new String[] { newPreview,
				channelDir.getAbsolutePath(), channelPictureFilename });
	}

	private void setChannelPictureFile() {
		pictureFile = new File(channelDir, channelPictureFilename);

	}

	/**
	 * Switches only when both files exist. pictureFile must already be set, or the exists call on
	 * it fails.
	 */
	public void changeChannelPictureFile(File newPicture) {
		if ((newPicture.exists()) && (pictureFile.exists())) {
			pictureFile = newPicture;
		}
	}

	/**
	 * Uses Base64.encode, while the constructor decodes with decodeWebSafe. The global.properties
	 * lists store ids in this encoded form.
	 */
	public String getEncodedUrl() {
		return Base64.encode(mUrl.getBytes());
	}

	/**
	 * The root channel always comes first, followed by the subscribed, suggested, vote and removed
	 * lists in that order. Empty lists are skipped, so no empty entries appear. For example,
	 * subscribed "a,b" with the other lists empty gives "root,a,b". getPropertyFromFile must
	 * return non-null for the length checks.
	 */
	public static String getAllChannelsList(Context context,
			File appInfoFile) {
		String list=context.getResources().getString(R.string.root_channel);
		String subs="";
		// make sure appInfo file exists
		if (!appInfoFile.exists()) {
			Utils.saveFromResToInternal(context,
					R.raw.global,
					appInfoFile);
		}
		subs= Utils.getPropertyFromFile(appInfoFile,
				context.getResources()
						.getString(R.string.channels_subscribed_property));
		// if we have subscribed channels
		if (subs.length() != 0) {
			list=list+","+subs;
		}
		subs= Utils.getPropertyFromFile(appInfoFile,
				context.getResources()
						.getString(R.string.channels_suggested_property));
		// if we have suggested channels
		if (subs.length() != 0) {
			list=list+","+subs;
		}
		subs= Utils.getPropertyFromFile(appInfoFile,
				context.getResources()
						.getString(R.string.channels_vote_property));
		// if we have vote channels
		if (subs.length() != 0) {
			list=list+","+subs;
		}
		subs= Utils.getPropertyFromFile(appInfoFile,
				context.getResources()
						.getString(R.string.channels_removed_property));
		// if we have removed channels
		if (subs.length() != 0) {
			list=list+","+subs;
		}
		return list;
	}
	/**
	 * The root channel is prepended here. getChannelState uses this list, so it reports the root
	 * channel as subscribed even when the property does not list it.
	 */
	public static String getSubscribedChannelsList(Context context,
			File appInfoFile) {
		String list=context.getResources().getString(R.string.root_channel);
		String subs="";
		// make sure appInfo file exists
		if (!appInfoFile.exists()) {
			Utils.saveFromResToInternal(context,
					R.raw.global,
					appInfoFile);
		}
		subs= Utils.getPropertyFromFile(appInfoFile,
				context.getResources()
						.getString(R.string.channels_subscribed_property));
		// if we have subscribed channels
		if (subs.length() != 0) {
			list=list+","+subs;
		}
		return list;
	}
	/**
	 * Returns the raw property without the root channel. The same holds for the suggested and vote
	 * getters below.
	 */
	public static String getRemovedChannelsList(Context context,
			File appInfoFile){
		// make sure appInfo file exists
		if (!appInfoFile.exists()) {
			Utils.saveFromResToInternal(context,
					R.raw.global,
					appInfoFile);
		}
		String ids= Utils.getPropertyFromFile(appInfoFile,
				context.getResources()
						.getString(R.string.channels_removed_property));
		return ids;
	}
	public static String getSuggestedChannelsList(Context context,
			File appInfoFile){
		// make sure appInfo file exists
		if (!appInfoFile.exists()) {
			Utils.saveFromResToInternal(context,
					R.raw.global,
					appInfoFile);
		}
		String ids= Utils.getPropertyFromFile(appInfoFile,
				context.getResources()
						.getString(R.string.channels_suggested_property));
		return ids;
	}
	public static String getVoteChannelsList(Context context,
			File appInfoFile){
		// make sure appInfo file exists
		if (!appInfoFile.exists()) {
			Utils.saveFromResToInternal(context,
					R.raw.global,
					appInfoFile);
		}
		String ids= Utils.getPropertyFromFile(appInfoFile,
				context.getResources()
						.getString(R.string.channels_vote_property));
		return ids;
	}
	
	/**
	 * Returns 1 subscribed, 2 removed, 3 suggested, 4 vote, or 0. Lists are checked in that order
	 * and the first hit wins, so an id present in two lists gets the earlier state. A match is a
	 * whole entry of the comma-separated list.
	 */
	public static byte getChannelState(Context context,
			File appInfoFile, final String channelid){
		// make sure appInfo file exists
		if (!appInfoFile.exists()) {
			Utils.saveFromResToInternal(context,
					R.raw.global,
					appInfoFile);
		}
		String ids= getSubscribedChannelsList(context,
				appInfoFile);
		if(Utils.findInArray(ids.split(","),channelid))
			return STATESUBSCRIBED;
		ids=getRemovedChannelsList(context,
				appInfoFile);
		if(Utils.findInArray(ids.split(","),channelid))
			return STATEREMOVED;
		ids=getSuggestedChannelsList(context,
				appInfoFile);
		if(Utils.findInArray(ids.split(","),channelid))
			return STATESUGGESTED;
		ids=getVoteChannelsList(context,
				appInfoFile);
		if(Utils.findInArray(ids.split(","),channelid))
			return STATEVOTE;
		// 0 is none of the named states. getChannelsSortByState leaves such channels out.
		return 0;
	}
	
	/**
	 * The states getChannelState returns.
	 */
	public final static byte 
		STATESUBSCRIBED=1,
		STATEREMOVED=2,
		STATESUGGESTED=3,
		STATEVOTE=4;
	
	/**
	 * The root channel is never removed; the list comes back untouched. Otherwise the id is
	 * dropped from subscribed and appended to removed without a duplicate check, so calling twice
	 * stores it twice. Suggested and vote are left as they are, but removed is checked before them
	 * in getChannelState. With an empty removed property, split yields one empty entry, so the
	 * stored value starts with a comma.
	 */
	public static ArrayList<Channel> removeFromFeed(
			final Channel channel, final Context mContext,
			ArrayList<Channel> channelsList){
		String channelId=channel.getEncodedUrl();
		if (channelId
				.equals(mContext.getResources()
						.getString(R.string.root_channel)))
			return channelsList;
		File appInfoFile=new File(mContext.getFilesDir(),"global.properties");
		// make sure appInfo file exists
		if (!appInfoFile.exists()) {
			Utils.saveFromResToInternal(mContext,
					R.raw.global,
					appInfoFile);
		}
		String[] removedIds = Utils
				.getPropertyFromFile(
						appInfoFile,
						mContext.getResources()
								.getString(R.string.channels_removed_property))
				.split(",");
		String[] subscribedIds = Utils
				.getPropertyFromFile(
						appInfoFile,
						mContext.getResources()
								.getString(R.string.channels_subscribed_property))
				.split(",");
		ArrayList<String> newSubscribedIds = new ArrayList<String>();
		ArrayList<String> newRemovedIds = new ArrayList<String>();
		for (String id : subscribedIds) {
			if (!id.equals(channelId))
				newSubscribedIds.add(id);
		}
		for (String id : removedIds) {
			newRemovedIds.add(id);
		}
		newRemovedIds.add(channelId);
		Utils.storePropertyToFile(
				appInfoFile,
				mContext.getResources()
						.getString(R.string.channels_removed_property),
				TextUtils.join(",", newRemovedIds));
		Utils.storePropertyToFile(
				appInfoFile,
				mContext.getResources()
						.getString(R.string.channels_subscribed_property),
				TextUtils.join(",", newSubscribedIds));
		String channelIds = Channel
				.getAllChannelsList(mContext, appInfoFile);
		// The caller's list is cleared and refilled in place, so other holders of the same
		// reference see the new order. The returned object is the same list.
		channelsList.clear();
		channelsList.addAll(Channel.getChannelsSortByState(mContext,
				channelIds));
		return channelsList;
	}
	
	/**
	 * Reverse of removeFromFeed: drops the id from removed and appends it to subscribed. There is
	 * no root-channel guard and no duplicate check on subscribed.
	 */
	public static ArrayList<Channel> restoreOnFeed(
			final Channel channel, final Context mContext,
			ArrayList<Channel> channelsList){
		String channelId=channel.getEncodedUrl();
		File appInfoFile=new File(mContext.getFilesDir(),"global.properties");
		// make sure appInfo file exists
		if (!appInfoFile.exists()) {
			Utils.saveFromResToInternal(mContext,
					R.raw.global,
					appInfoFile);
		}
		String[] removedIds = Utils
				.getPropertyFromFile(
						appInfoFile,
						mContext.getResources()
								.getString(R.string.channels_removed_property))
				.split(",");
		String[] subscribedIds = Utils
				.getPropertyFromFile(
						appInfoFile,
						mContext.getResources()
								.getString(R.string.channels_subscribed_property))
				.split(",");
		ArrayList<String> newSubscribedIds = new ArrayList<String>();
		ArrayList<String> newRemovedIds = new ArrayList<String>();
		for (String id : removedIds) {
			if (!id.equals(channelId))
				newRemovedIds.add(id);
		}
		for (String id : subscribedIds) {
			newSubscribedIds.add(id);
		}
		newSubscribedIds.add(channelId);
		Utils.storePropertyToFile(
				appInfoFile,
				mContext.getResources()
						.getString(R.string.channels_removed_property),
						TextUtils.join(",", newRemovedIds));
		Utils.storePropertyToFile(
				appInfoFile,
				mContext.getResources()
						.getString(R.string.channels_subscribed_property),
						TextUtils.join(",", newSubscribedIds));
		String channelIds = Channel
				.getAllChannelsList(mContext, appInfoFile);
		channelsList.clear();
		channelsList.addAll(Channel.getChannelsSortByState(mContext,
				channelIds));
		return channelsList;
	}
	
	/**
	 * Moves the id from suggested to subscribed. Removed and vote are untouched, but subscribed is
	 * checked first in getChannelState, so the new state is subscribed regardless.
	 */
	public static ArrayList<Channel> subscribeOnChannel(Channel channel, final Context mContext,
			ArrayList<Channel> channelsList){
		String channelId=channel.getEncodedUrl();
		File appInfoFile=new File(mContext.getFilesDir(),"global.properties");
		// make sure appInfo file exists
		if (!appInfoFile.exists()) {
			Utils.saveFromResToInternal(mContext,
					R.raw.global,
					appInfoFile);
		}
		String[] suggestedIds = Utils
				.getPropertyFromFile(
						appInfoFile,
						mContext.getResources()
								.getString(R.string.channels_suggested_property))
				.split(",");
		String[] subscribedIds = Utils
				.getPropertyFromFile(
						appInfoFile,
						mContext.getResources()
								.getString(R.string.channels_subscribed_property))
				.split(",");
		ArrayList<String> newSubscribedIds = new ArrayList<String>();
		ArrayList<String> newSuggestedIds = new ArrayList<String>();
		// remove from suggested
		for (String id : suggestedIds) {
			if (!id.equals(channelId))
				newSuggestedIds.add(id);
		}
		// add to subscribed
		for (String id : subscribedIds) {
			newSubscribedIds.add(id);
		}
		newSubscribedIds.add(channelId);
		Utils.storePropertyToFile(
				appInfoFile,
				mContext.getResources()
						.getString(R.string.channels_suggested_property),
						TextUtils.join(",", newSuggestedIds));
		Utils.storePropertyToFile(
				appInfoFile,
				mContext.getResources()
						.getString(R.string.channels_subscribed_property),
						TextUtils.join(",", newSubscribedIds));
		String channelIds = Channel
				.getAllChannelsList(mContext, appInfoFile);
		channelsList.clear();
		channelsList.addAll(Channel.getChannelsSortByState(mContext,
				channelIds));
		return channelsList;
	}
	
	/**
	 * Appends the id to suggested and drops it from subscribed and removed. Vote is untouched. The
	 * suggested append has no duplicate check, so an id already suggested appears twice.
	 */
	public static ArrayList<Channel> unSubscribeFromChannel(Channel channel, final Context mContext,
			ArrayList<Channel> channelsList){
		String channelId=channel.getEncodedUrl();
		File appInfoFile=new File(mContext.getFilesDir(),"global.properties");
		// make sure appInfo file exists
		if (!appInfoFile.exists()) {
			Utils.saveFromResToInternal(mContext,
					R.raw.global,
					appInfoFile);
		}
		String[] suggestedIds = Utils
				.getPropertyFromFile(
						appInfoFile,
						mContext.getResources()
								.getString(R.string.channels_suggested_property))
				.split(",");
		String[] subscribedIds = Utils
				.getPropertyFromFile(
						appInfoFile,
						mContext.getResources()
								.getString(R.string.channels_subscribed_property))
				.split(",");
		String[] removedIds = Utils
				.getPropertyFromFile(
						appInfoFile,
						mContext.getResources()
								.getString(R.string.channels_removed_property))
				.split(",");
		ArrayList<String> newSubscribedIds = new ArrayList<String>();
		ArrayList<String> newSuggestedIds = new ArrayList<String>();
		ArrayList<String> newRemovedIds = new ArrayList<String>();
		// add to suggested
		for (String id : suggestedIds) {
			newSuggestedIds.add(id);
		}
		newSuggestedIds.add(channelId);
		// remove from subscribed
		for (String id : subscribedIds) {
			if (!id.equals(channelId))
				newSubscribedIds.add(id);
		}
		
		for (String id : removedIds) {
			if (!id.equals(channelId))
				newRemovedIds.add(id);
		}
		Utils.storePropertyToFile(
				appInfoFile,
				mContext.getResources()
						.getString(R.string.channels_suggested_property),
						TextUtils.join(",", newSuggestedIds));
		Utils.storePropertyToFile(
				appInfoFile,
				mContext.getResources()
						.getString(R.string.channels_subscribed_property),
						TextUtils.join(",", newSubscribedIds));
		Utils.storePropertyToFile(
				appInfoFile,
				mContext.getResources()
						.getString(R.string.channels_removed_property),
						TextUtils.join(",", newRemovedIds));
		String channelIds = Channel
				.getAllChannelsList(mContext, appInfoFile);
		channelsList.clear();
		channelsList.addAll(Channel.getChannelsSortByState(mContext,
				channelIds));
		return channelsList;
	}
	
	/**
	 * Drops the id from suggested and removed and adds it to vote once. Subscribed is not changed,
	 * so a subscribed id still yields state 1 from the final lookup. It returns the resulting
	 * state instead of refreshing a list.
	 */
	public static byte moveChannelToVote(Channel channel, final Context mContext){
		String channelId=channel.getEncodedUrl();
		File appInfoFile=new File(mContext.getFilesDir(),"global.properties");
		// make sure appInfo file exists
		if (!appInfoFile.exists()) {
			Utils.saveFromResToInternal(mContext,
					R.raw.global,
					appInfoFile);
		}
		String[] suggestedIds = Utils
				.getPropertyFromFile(
						appInfoFile,
						mContext.getResources()
								.getString(R.string.channels_suggested_property))
				.split(",");
		String[] removedIds = Utils
				.getPropertyFromFile(
						appInfoFile,
						mContext.getResources()
								.getString(R.string.channels_removed_property))
				.split(",");
		
		String[] voteIds = Utils
				.getPropertyFromFile(
						appInfoFile,
						mContext.getResources()
								.getString(R.string.channels_vote_property))
				.split(",");
		ArrayList<String> newSuggestedIds = new ArrayList<String>();
		ArrayList<String> newRemovedIds = new ArrayList<String>();
		ArrayList<String> newVoteIds = new ArrayList<String>();
		// remove from suggested
		for (String id : suggestedIds) {
			if (!id.equals(channelId))
				newSuggestedIds.add(id);
		}
		
		for (String id : removedIds) {
			if (!id.equals(channelId))
				newRemovedIds.add(id);
		}
		
		for (String id : voteIds) {
			// "".split(",") yields one empty string. Filtering it out keeps an empty vote list
			// from storing a leading comma.
			if(id.length()>0)
				newVoteIds.add(id);
		}
		if(!newVoteIds.contains(channelId))
			newVoteIds.add(channelId);
		Utils.storePropertyToFile(
				appInfoFile,
				mContext.getResources()
						.getString(R.string.channels_suggested_property),
						TextUtils.join(",", newSuggestedIds));
		Utils.storePropertyToFile(
				appInfoFile,
				mContext.getResources()
						.getString(R.string.channels_removed_property),
						TextUtils.join(",", newRemovedIds));
		Utils.storePropertyToFile(
				appInfoFile,
				mContext.getResources()
						.getString(R.string.channels_vote_property),
						TextUtils.join(",", newVoteIds));
		return Channel.getChannelState(mContext, appInfoFile, channelId);
	}
	
	/**
	 * Drops the id from suggested and vote and records it in the removed-from-suggested list,
	 * without duplicates. resetSuggestedChannels later merges that list back into suggested.
	 * Subscribed and removed are not changed.
	 */
	public static ArrayList<Channel> removeChannelFromSuggested(Channel channel, final Context mContext,
			ArrayList<Channel> channelsList){
		String channelId=channel.getEncodedUrl();
		File appInfoFile=new File(mContext.getFilesDir(),"global.properties");
		// make sure appInfo file exists
		if (!appInfoFile.exists()) {
			Utils.saveFromResToInternal(mContext,
					R.raw.global,
					appInfoFile);
		}
		String[] suggestedIds = Utils
				.getPropertyFromFile(
						appInfoFile,
						mContext.getResources()
								.getString(R.string.channels_suggested_property))
				.split(",");
		String[] voteIds = Utils
				.getPropertyFromFile(
						appInfoFile,
						mContext.getResources()
								.getString(R.string.channels_vote_property))
				.split(",");
		String[] removedSuggestedIds = Utils
				.getPropertyFromFile(
						appInfoFile,
						mContext.getResources()
								.getString(R.string.channels_removed_from_suggested_property))
				.split(",");
		ArrayList<String> newSuggestedIds = new ArrayList<String>();
		ArrayList<String> newVoteIds = new ArrayList<String>();
		ArrayList<String> newRemovedSuggestedIds = new ArrayList<String>();
		// remove from suggested
		for (String id : suggestedIds) {
			if (!id.equals(channelId))
				newSuggestedIds.add(id);
		}
		
		for (String id : voteIds) {
			if (!id.equals(channelId))
				newVoteIds.add(id);
		}
		
		for (String id : removedSuggestedIds) {
			if(id.length()>0)
				newRemovedSuggestedIds.add(id);
		}
		if(!newRemovedSuggestedIds.contains(channelId))
		newRemovedSuggestedIds.add(channelId);
		Utils.storePropertyToFile(
				appInfoFile,
				mContext.getResources()
						.getString(R.string.channels_suggested_property),
						TextUtils.join(",", newSuggestedIds));
		Utils.storePropertyToFile(
				appInfoFile,
				mContext.getResources()
						.getString(R.string.channels_removed_from_suggested_property),
						TextUtils.join(",", newRemovedSuggestedIds));
		Utils.storePropertyToFile(
				appInfoFile,
				mContext.getResources()
						.getString(R.string.channels_vote_property),
						TextUtils.join(",", newVoteIds));
		String channelIds = Channel
				.getAllChannelsList(mContext, appInfoFile);
		channelsList.clear();
		channelsList.addAll(Channel.getChannelsSortByState(mContext,
				channelIds));
		return channelsList;
	}
	
	/**
	 * Merges removed-from-suggested in front of suggested, removing duplicates, then empties
	 * removed-from-suggested. For example, removed-from-suggested "c" with suggested "a,c" gives
	 * "c,a". Empty entries are not filtered: an empty removed-from-suggested list adds "" first,
	 * so suggested "a" becomes ",a".
	 */
	public static ArrayList<Channel> resetSuggestedChannels(Context mContext,
			ArrayList<Channel> channelsList){
		File appInfoFile=new File(mContext.getFilesDir(),"global.properties");
		// make sure appInfo file exists
		if (!appInfoFile.exists()) {
			Utils.saveFromResToInternal(mContext,
					R.raw.global,
					appInfoFile);
		}
		String[] suggestedIds = Utils
				.getPropertyFromFile(
						appInfoFile,
						mContext.getResources()
								.getString(R.string.channels_suggested_property))
				.split(",");
		
		String[] removedSuggestedIds = Utils
				.getPropertyFromFile(
						appInfoFile,
						mContext.getResources()
								.getString(R.string.channels_removed_from_suggested_property))
				.split(",");
		ArrayList<String> newSuggestedIds = new ArrayList<String>();
		ArrayList<String> newRemovedSuggestedIds = new ArrayList<String>();
		for (String id : removedSuggestedIds) {
			if(!newSuggestedIds.contains(id))
				newSuggestedIds.add(id);
		}
		for (String id : suggestedIds) {
			if(!newSuggestedIds.contains(id))
				newSuggestedIds.add(id);
		}
		
		
		// The list is freshly made and still empty, so the join below stores an empty string for
		// the property.
		newRemovedSuggestedIds.clear();
		Utils.storePropertyToFile(
				appInfoFile,
				mContext.getResources()
						.getString(R.string.channels_suggested_property),
						TextUtils.join(",", newSuggestedIds));
	
		Utils.storePropertyToFile(
				appInfoFile,
				mContext.getResources()
						.getString(R.string.channels_removed_from_suggested_property),
						TextUtils.join(",", newRemovedSuggestedIds));
		String channelIds = Channel
				.getAllChannelsList(mContext, appInfoFile);
		channelsList.clear();
		channelsList.addAll(Channel.getChannelsSortByState(mContext,
				channelIds));
		return channelsList;
	}
	
	/**
	 * True when the removed-from-suggested property holds any characters. The read must return
	 * non-null for isEmpty.
	 */
	public static boolean isThereRemovedSuggestedChannels(Context mContext){
		File appInfoFile=new File(mContext.getFilesDir(),"global.properties");
		// make sure appInfo file exists
		if (!appInfoFile.exists()) {
			Utils.saveFromResToInternal(mContext,
					R.raw.global,
					appInfoFile);
		}
		
		String removedSuggestedIds = Utils
				.getPropertyFromFile(
						appInfoFile,
						mContext.getResources()
								.getString(R.string.channels_removed_from_suggested_property));
		return !removedSuggestedIds.isEmpty();
	}
	
	/**
	 * Keeps the existing suggested ids with duplicates and empties dropped, then appends each
	 * received id not already present. For example, suggested "a,b" plus received "b,c" gives
	 * "a,b,c". No other list is checked, so an id already subscribed may also end up suggested.
	 */
	public static void addRelatedChannels(Channel channel, Context mContext, String channelsIds){
		File appInfoFile = new File(mContext.getFilesDir(),"global.properties");
		// make sure appInfo file exists
		if (!appInfoFile.exists()) {
			Utils.saveFromResToInternal(mContext,
					R.raw.global,
					appInfoFile);
		}
		
		ArrayList<String> newSuggestedIds = new ArrayList<String>();
		// This tests the length of the property key name from resources, not the stored value.
		if(mContext.getResources().getString(R.string.channels_suggested_property).length()>0){
		String[] suggestedIds = Utils
				.getPropertyFromFile(
						appInfoFile,
						mContext.getResources()
								.getString(R.string.channels_suggested_property))
				.split(",");
		for (String id : suggestedIds) {
			if(!newSuggestedIds.contains(id) && id.length()>0)
				newSuggestedIds.add(id);
		}
		}
		// Received ids are not filtered for empty strings. "a,,b" keeps one empty entry, and an
		// empty input adds "" unless it is already present.
		String[] receivedSuggestedIds=channelsIds.split(",");
		for (String id : receivedSuggestedIds) {
			if(!newSuggestedIds.contains(id))
				newSuggestedIds.add(id);
		}
		Utils.storePropertyToFile(
				appInfoFile,
				mContext.getResources()
						.getString(R.string.channels_suggested_property),
						TextUtils.join(",", newSuggestedIds));
	}
	
	/**
	 * Replaces the suggested list with the received ids, in order and without duplicates.
	 * Previously suggested ids not in the input are dropped. The other lists are untouched, so an
	 * id in both keeps the state getChannelState finds first.
	 */
	public static void overwriteRelatedChannels(Channel channel, Context mContext, String channelsIds){
		File appInfoFile = new File(mContext.getFilesDir(),"global.properties");
		// make sure appInfo file exists
		if (!appInfoFile.exists()) {
			Utils.saveFromResToInternal(mContext,
					R.raw.global,
					appInfoFile);
		}
		
		ArrayList<String> newSuggestedIds = new ArrayList<String>();
		
		String[] receivedSuggestedIds=channelsIds.split(",");
		for (String id : receivedSuggestedIds) {
			if(!newSuggestedIds.contains(id))
				newSuggestedIds.add(id);
		}
		Utils.storePropertyToFile(
				appInfoFile,
				mContext.getResources()
						.getString(R.string.channels_suggested_property),
						TextUtils.join(",", newSuggestedIds));
	}
}
