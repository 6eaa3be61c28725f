/*
 * Represents one scene stored in the app's private "channels" directory at
 * channels/<channel>/scenes/<scene folder>, holding a sceneinfo.property file and the frames and
 * parts subfolders. The three-argument constructor loads the properties into the public fields,
 * creates any missing subfolders and picks a preview file, either the current frame or the fixed
 * preview image. updateScene and createScene write another Scene's fields back to a properties
 * file, and a changed preview url starts a DownloadTask. Static helpers map a state byte to
 * resource ids and a direction string to a sign, and keep a comma-separated list of favorite scene
 * urls in global.properties.
 */
package com.valbefen.is7.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.valbefen.is7.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

/**
 * Класс описывает сцену. 
 * Сцена содержит информацию о ней в файле property (sceneinfo) и директорию с кадрами
 */

public class Scene {

	/**
	 * Поля класса сцены, константы для имен в property
	 */
	public static final String PREVIEWFIELD = "preview";
	public static final String SKUFIELD = "sku";
	public static final String TITLEFIELD = "title";
	public static final String VOTEVARIANT0FIELD = "votevariant0", VOTEVARIANT1FIELD = "votevariant1", VOTEVARIANT2FIELD = "votevariant2";
	public static final String SOURCEFIELD = "source";
	public static final String RELATIVEFIELD = "relative";
	public static final String DIRECTIONFIELD = "direction";
	public static final String STATEFIELD = "state";
	public static final String STARTFIRSTFIELD = "startfirst"; // True если сначала
	public static final String DOWNLOADEDFIELD = "downloaded"; // По умолчанию false
	public static final String CURRENTFRAMENUMBERFIELD = "currentframe"; // По умолчанию -1
	public static final String URLFIELD = "url";
	public static final String TIMEAPPEARSFIELD = "timeAppears";
	public static final String CHANNELFOLDERFIELD = "channelfolder";
	public static final String SCENE_IDFIELD = "scene_id";
	public static final String FUNDEDFIELD = "funded";
	public static final String ISFUNDEDFIELD = "isfunded";
	public static final String HEIGHTPERCENTFIELD = "heightpercent";
	public static final String POSITIONFIELD = "Position";

	/**
	 * File name inside the scene folder used whenever no frame can serve as the preview;
	 * updateScenePreviewFile also downloads into this name.
	 */
	static final String PREVIEWFILENAME = "previewImage";
	/**
	 * Read by the three-argument constructor and written by updateScene and createScene.
	 */
	static final String SCENEINFOFILE = "sceneinfo.property";
	static final String SCENEURLREGEX = "^[a-z]+$";

	/**
	 * Константы для актвити
	 */
	public static final String APPREQUESTED = "apprequested";
	public static final String DOWNLOADED = "FramesDownloaded";
	public static final String CURRENTFRAME = "CurrentFrame";

	public static final String UPDATEDFLAG = "SceneUpdated";
	public static final String FUNDREQUESTED = "fundrequested";
	public static final String DOWNLOADREQUESTED = "downloadrequested";

	public static final String SCENEPATH = "scene";
	/**
	 * Subfolder names under the scene folder; the constructor creates both if they are missing.
	 */
	public static final String SCENEFRAMESFOLDER = "frames";
	public static final String SCENEPARTSFOLDER = "parts";

	/**
	 * Возможные состояния сцены
	 */

	public static final byte OFFLINESTATE = 0, ONVOTESTATE = 1, ONFUNDSTATE = 2,
			ONLINESTATE = 3;

	/**
	 * String resources listed in the same order as the four states; getStateRes picks one.
	 */
	public static final int OFFLINESTRINGRES = R.string.scene_offline,
			ONVOTESTRINGRES = R.string.scene_onvote,
			ONFUNDSTRINGRES = R.string.scene_onfund,
			ONLINESTRINGRES = R.string.scene_online;

	/**
	 * These are R.string ids, not color resources; getStateColor returns them as they are.
	 */
	public static final int OFFLINECOLORRES = R.string.color_offline,
			ONVOTECOLORRES = R.string.color_onvote,
			ONFUNDCOLORRES = R.string.color_onfund,
			ONLINECOLORRES = R.string.color_online;

	public static final int DOWNLOADEDCOLORRES = R.string.color_downloaded;

	/**
	 * getContextActionRes picks one of the first four; it never returns the downloaded entry, so a
	 * caller has to choose that one itself.
	 */
	public static final int CONTEXTACTIONOFFLINERES = R.string.action_context_offline,
			CONTEXTACTIONONVOTERES = R.string.action_context_onvote,
			CONTEXTACTIONONFUNDRES = R.string.action_context_onfund,
			CONTEXTACTIONONLINERES = R.string.action_context_online,
			CONTEXTACTIONDOWNLOADEDRES = R.string.action_context_downloaded;

	public static final String FUNDEDFLAG = "scenefunded";

	public static final int FUNDEDSTRINGRES = R.string.scene_funded;

	/**
	 * Set only by the three-argument constructor; the no-argument constructor leaves it null.
	 */
	private Context mContext;

	public String scene_id;
	public short heightpercent;
	/**
	 * Holds one of the four state constants; the resource helpers treat any other value as
	 * offline.
	 */
	public byte state;
	public String title;
	/**
	 * Identity of the scene: equals, hashCode and the favorites list all compare this string, so
	 * it must be non-null wherever those are used.
	 */
	public String url;
	public String preview;
	public long timeAppears;
	public String source;
	public String direction;
	public boolean relative;
	public boolean startfirst;
	public boolean downloaded;
	public String channelFolder;
	/**
	 * Zero-based index into the frame files sorted by name; -1 means no current frame, and the
	 * preview image is used instead.
	 */
	public int currentFrameNumber = -1;
	public boolean funded = false;
	public String voteVariant0, voteVariant1, voteVariant2;
	/**
	 * The text "null" serves as the placeholder for absent strings here and for source and the
	 * vote variants.
	 */
	public String sku = "null";

	public File sceneFolder;
	public File framesFolder;
	public File partsFolder;

	public File previewFile;

	/**
	 * Leaves the context and folders null; callers fill the public fields themselves, and
	 * createScene needs sceneFolder set on the scene it is given.
	 */
	public Scene() {
	}

	/**
	 * Fields are loaded only when the channel folder, its scenes folder and the scene folder all
	 * exist; otherwise everything keeps its default and sceneFolder stays null. An IOException is
	 * printed and swallowed, so the object may be only partly filled.
	 */
	public Scene(Context context, String channel, String sceneUrlPathName) {
		
		this.mContext = context;
		File appInternalChannelsDir = context.getDir("channels",
				Context.MODE_PRIVATE);
		File channelFolder = new File(appInternalChannelsDir, channel);
		if (channelFolder.exists() && channelFolder.isDirectory()) {
			// Stores the channel name, not the File.
			this.channelFolder = channel;
			File channelSceneFolder = new File(channelFolder, "scenes");
			if (channelSceneFolder.exists() && channelSceneFolder.isDirectory()) {
				File sceneFolder = new File(channelSceneFolder,
						sceneUrlPathName);
				if (sceneFolder.exists() && sceneFolder.isDirectory()) {
					this.sceneFolder = sceneFolder;
					File sceneInfoFile = new File(sceneFolder, SCENEINFOFILE);
					Properties sceneProperty = new Properties();
					try {
						FileInputStream sceneInputStream = new FileInputStream(
								sceneInfoFile);
						sceneProperty.load(sceneInputStream);
						sceneInputStream.close();

						this.scene_id = sceneProperty.getProperty(SCENE_IDFIELD);
						this.url = sceneProperty.getProperty(URLFIELD);
						this.title = sceneProperty.getProperty(TITLEFIELD);
						this.preview = sceneProperty.getProperty(PREVIEWFIELD);
						// These two keys have no default: if one is missing, Byte.valueOf or
						// Short.valueOf throws NumberFormatException, which the catches below do
						// not handle.
						this.state = Byte.valueOf(sceneProperty.getProperty(STATEFIELD));
						this.heightpercent = Short.valueOf(sceneProperty.getProperty(HEIGHTPERCENTFIELD));
						// Boolean.valueOf gives false for a missing key or any text other than
						// "true", ignoring case.
						this.downloaded = Boolean.valueOf(sceneProperty.getProperty(DOWNLOADEDFIELD));

						this.framesFolder = new File(this.sceneFolder, SCENEFRAMESFOLDER);
						if (!this.framesFolder.exists()) {
							this.framesFolder.mkdir();
						}
						
						this.partsFolder = new File(this.sceneFolder, SCENEPARTSFOLDER);
						if (!this.partsFolder.exists()) {
							this.partsFolder.mkdir();
						}
						
						// currentFrameNumber and downloaded must be set before setPreviewImage,
						// which uses both to choose the frame.
						this.currentFrameNumber = Integer.valueOf(sceneProperty.getProperty(CURRENTFRAMENUMBERFIELD, "-1"));
						setPreviewImage();
						// A file without this key gets the current time, so each load of such a
						// file yields a different value.
						this.timeAppears = Long.valueOf(sceneProperty.getProperty(TIMEAPPEARSFIELD, String.valueOf(System.currentTimeMillis())));
						this.source = sceneProperty.getProperty(SOURCEFIELD, "null");
						this.startfirst = Boolean.valueOf(sceneProperty.getProperty(STARTFIRSTFIELD, "true"));
						this.relative = Boolean.valueOf(sceneProperty.getProperty(RELATIVEFIELD, "false"));
						this.direction = sceneProperty.getProperty(DIRECTIONFIELD, "e");
						
						// Если нет кадров, сцена считается не скачанной
						if (getFramesCount() == 0) {
							this.downloaded = false;
						}
						
						this.voteVariant0 = sceneProperty.getProperty(VOTEVARIANT0FIELD, "null");
						this.voteVariant1 = sceneProperty.getProperty(VOTEVARIANT1FIELD, "null");
						this.voteVariant2 = sceneProperty.getProperty(VOTEVARIANT2FIELD, "null");
						
						this.sku = sceneProperty.getProperty(SKUFIELD, "null");
						this.funded = Boolean.valueOf(sceneProperty.getProperty(FUNDEDFIELD, "false"));

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}

		}

	}

	/**
	 * Возвращает строку состояния сцены (в виде ресурсной константы)
	 * 
	 * @param sceneState
	 */
	public static int getStateRes(byte sceneState) {
		// A state outside the four constants falls through to the offline default; for example,
		// state 7 gives scene_offline.
		int result = OFFLINESTRINGRES;
		switch (sceneState) {
		case OFFLINESTATE:
			result = OFFLINESTRINGRES;
			break;
		case ONVOTESTATE:
			result = ONVOTESTRINGRES;
			break;
		case ONFUNDSTATE:
			result = ONFUNDSTRINGRES;
			break;
		case ONLINESTATE:
			result = ONLINESTRINGRES;
			break;
		}
		return result;
	}

	/**
	 * Возвращает цвет (в виде ресурсной константы)
	 * 
	 * @param sceneState
	 */
	public static int getStateColor(byte sceneState) {
		// Same mapping and same offline fallback as getStateRes.
		int result = OFFLINECOLORRES;
		switch (sceneState) {
		case OFFLINESTATE:
			result = OFFLINECOLORRES;
			break;
		case ONVOTESTATE:
			result = ONVOTECOLORRES;
			break;
		case ONFUNDSTATE:
			result = ONFUNDCOLORRES;
			break;
		case ONLINESTATE:
			result = ONLINECOLORRES;
			break;
		}

		return result;
	}

	
	/**
	 * Возвращает значение для пунтка контектного меню
	 * 
	 * @param sceneState
	 */

	public static int getContextActionRes(byte sceneState) {
		// Unknown states give the offline action.
		int result = CONTEXTACTIONOFFLINERES;

		switch (sceneState) {
		case OFFLINESTATE:
			result = CONTEXTACTIONOFFLINERES;
			break;
		case ONVOTESTATE:
			result = CONTEXTACTIONONVOTERES;
			break;
		case ONFUNDSTATE:
			result = CONTEXTACTIONONFUNDRES;
			break;
		case ONLINESTATE:
			result = CONTEXTACTIONONLINERES;
			break;
		}

		return result;
	}

	/**
	 * Устанавливает превью: кадр с текущим номером (с нуля) или файл превью
	 */

	private void setPreviewImage() {

		// Frames are sorted by File.compareTo, which compares path names as text, so "frame10"
		// sorts before "frame2" unless the numbers are zero-padded. With frames a.jpg, b.jpg and
		// c.jpg, index 1 gives b.jpg and index 3 gives the preview file. It falls back to the
		// preview file when the index is -1, the scene is not downloaded, or the frames folder is
		// missing or empty.
		if (currentFrameNumber == -1 || !downloaded || !framesFolder.exists() || framesFolder.listFiles().length <= 0) {
			previewFile = new File(sceneFolder, PREVIEWFILENAME);
		} else {
			File[] framesFolderFiles = framesFolder.listFiles();
			ArrayList<File> framesFiles = new ArrayList<File>();
			for (File file : framesFolderFiles) {
				framesFiles.add(file);
			}
			Collections.sort(framesFiles);
			if (framesFiles.size() > currentFrameNumber) {
				if (framesFiles.get(currentFrameNumber).exists()) {
					previewFile = framesFiles.get(currentFrameNumber);
				} else {
					previewFile = new File(sceneFolder, PREVIEWFILENAME);
				}

			} else {
					previewFile = new File(sceneFolder, PREVIEWFILENAME);
			}
		}
	}

	/**
	 * Like setPreviewImage, an index at or past the number of frames gives the preview file.
	 */
	public File getPreviewImage() {

		File imageFile;
		// Returns the file without changing previewFile. There is no separate empty-folder check,
		// but an empty list fails the size test below and gives the same fallback.
		if (currentFrameNumber == -1 || !downloaded || !framesFolder.exists()) {
			imageFile = new File(sceneFolder, PREVIEWFILENAME);
		} else {
			File[] framesFolderFiles = framesFolder.listFiles();
			ArrayList<File> framesFiles = new ArrayList<File>();
			for (File file : framesFolderFiles) {
				framesFiles.add(file);
			}
			Collections.sort(framesFiles);

			if (framesFiles.size() > currentFrameNumber && framesFiles.get(currentFrameNumber).exists()) {
				imageFile = framesFiles.get(currentFrameNumber);
			} else {
				imageFile = new File(sceneFolder, PREVIEWFILENAME);
			}
		}
		return imageFile;
	}
	
	
	public static byte getDirectionX(String directionString){
		// Only "w" gives -1; "e", "n", "s" and any other text give 1. A null string throws
		// NullPointerException.
		byte result = 1;
		if(directionString.equals("w")) {
			result = -1;
		}
		
		return result;
	}
	
	public static byte getDirectionY(String directionString){
		// Only "s" gives -1; any other direction gives 1.
		byte result = 1;
		if(directionString.equals("s")) {
			result = -1;
		}
		
		return result;
	}
	
	public int getFramesCount(){
		// Counts every entry in the frames folder, including non-frame files and subfolders, and
		// reports 0 while downloaded is false even if files are present.
		int result = 0;
		if(downloaded && framesFolder.exists()){
			result = framesFolder.listFiles().length;
			
		}
		return result;
	}

	/**
	 * Возвращает файл с нужным нумеров кадра, номер считаем с нуля
	 */
	
	public File getPreviewImageById(int frameId) {

		File imageFile;
		
		// Unlike getPreviewImage, it ignores currentFrameNumber and uses the zero-based frameId;
		// with 3 frames, frameId 5 gives the preview file.
		if (!downloaded || !framesFolder.exists() || framesFolder.listFiles().length <= 0) {
			imageFile = new File(sceneFolder, PREVIEWFILENAME);
		} else {
			File[] framesFolderFiles = framesFolder.listFiles();
			ArrayList<File> framesFiles = new ArrayList<File>();
			for (File file : framesFolderFiles) {
				framesFiles.add(file);
			}
			Collections.sort(framesFiles);
						
			if (framesFiles.size() > frameId) {
				if (framesFiles.get(frameId).exists()) {
					imageFile = framesFiles.get(frameId);
				} else {
					imageFile = new File(sceneFolder, PREVIEWFILENAME);
				}

			} else {
					imageFile = new File(sceneFolder, PREVIEWFILENAME);				
			}

		}
		return imageFile;
	}
	
	
	

	/**
	 * Сравнение сцен по url
	 */

	@Override
	public boolean equals(Object object) {
		boolean result = false;
		if (object == this) {
			result = true;
		} else if (!(object instanceof Scene)) {
			result = false;
		} else {
			Scene scene = (Scene) object;
			// Two scenes are equal when their urls match, whatever their other fields hold.
			result = this.url.equals(scene.url);
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Matches equals, which also uses only the url.
		return this.url.hashCode();

	}

	/**
	 * Обновление сцены
	 * @param scene
	 */
	
	
	public void updateScene(Scene scene) {
		// Writes the given scene's values into this object's sceneinfo file, keeping any keys it
		// does not set. If the file is missing, it delegates to createScene, which writes into the
		// argument's sceneFolder instead and skips setPreviewImage. None of this object's fields
		// change here except previewFile.
		File sceneInfoFile = new File(this.sceneFolder, SCENEINFOFILE);
		Properties sceneProperty = new Properties();
		try {
			if (!sceneInfoFile.exists()) {
				createScene(scene);
			} else {
				FileInputStream sceneInputStream = new FileInputStream(
						sceneInfoFile);
				sceneProperty.load(sceneInputStream);
				sceneInputStream.close();

				sceneProperty.setProperty(SCENE_IDFIELD, scene.scene_id);
				sceneProperty.setProperty(URLFIELD, scene.url);
				sceneProperty.setProperty(TITLEFIELD, scene.title);
				sceneProperty.setProperty(STATEFIELD, String.valueOf(scene.state));
				sceneProperty.setProperty(HEIGHTPERCENTFIELD, String.valueOf(scene.heightpercent));

				// A different preview url starts a download of the new image into the scene folder
				// before the new url is stored.
				if (!sceneProperty.getProperty(PREVIEWFIELD).equals(scene.preview)) {
					updateScenePreviewFile(scene, scene.preview);
				}

				sceneProperty.setProperty(PREVIEWFIELD, scene.preview);
				sceneProperty.setProperty(DOWNLOADEDFIELD, String.valueOf(scene.downloaded));

				// A scene that is not downloaded is stored with frame -1, so the next load falls
				// back to the preview image.
				if (scene.downloaded) {
					sceneProperty.setProperty(CURRENTFRAMENUMBERFIELD, String.valueOf(scene.currentFrameNumber));
				} else {
					sceneProperty.setProperty(CURRENTFRAMENUMBERFIELD, "-1");
				}

				sceneProperty.setProperty(TIMEAPPEARSFIELD, String.valueOf(scene.timeAppears));
				sceneProperty.setProperty(SOURCEFIELD, String.valueOf(scene.source));
				sceneProperty.setProperty(STARTFIRSTFIELD, String.valueOf(scene.startfirst));
				sceneProperty.setProperty(RELATIVEFIELD, String.valueOf(scene.relative));
				sceneProperty.setProperty(DIRECTIONFIELD, String.valueOf(scene.direction));

				sceneProperty.setProperty(VOTEVARIANT0FIELD, String.valueOf(scene.voteVariant0));
				sceneProperty.setProperty(VOTEVARIANT1FIELD, String.valueOf(scene.voteVariant1));
				sceneProperty.setProperty(VOTEVARIANT2FIELD, String.valueOf(scene.voteVariant2));

				sceneProperty.setProperty(SKUFIELD, String.valueOf(scene.sku));
				sceneProperty.setProperty(FUNDEDFIELD, String.valueOf(scene.funded));

				// store rewrites the whole file from the merged properties.
				FileOutputStream sceneOutputStream = new FileOutputStream(sceneInfoFile);
				sceneProperty.store(sceneOutputStream, null);
				sceneOutputStream.close();

				// Recomputes the preview from this object's own currentFrameNumber and downloaded,
				// not from the values just written.
				setPreviewImage();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds a new file in scene.sceneFolder and ignores this object's folder. downloaded is
	 * always false, the frame is -1 and timeAppears is the current time, whatever the argument
	 * holds. scene_id, url, title and preview must be non-null because Properties rejects null
	 * values; the other strings go through String.valueOf, which writes "null". The
	 * try-with-resources closes the stream even on failure.
	 */
	public void createScene(Scene scene) {
		File sceneInfoFile = new File(scene.sceneFolder, SCENEINFOFILE);
		Properties sceneProperty = new Properties();
		try (FileOutputStream sceneOutputStream = new FileOutputStream(sceneInfoFile)) {

			sceneProperty.setProperty(SCENE_IDFIELD, scene.scene_id);
			sceneProperty.setProperty(URLFIELD, scene.url);
			sceneProperty.setProperty(TITLEFIELD, scene.title);
			sceneProperty.setProperty(PREVIEWFIELD, scene.preview);
			sceneProperty.setProperty(STATEFIELD, String.valueOf(scene.state));
			sceneProperty.setProperty(HEIGHTPERCENTFIELD, String.valueOf(scene.heightpercent));

			sceneProperty.setProperty(SOURCEFIELD, String.valueOf(scene.source));
			sceneProperty.setProperty(STARTFIRSTFIELD, String.valueOf(scene.startfirst));
			sceneProperty.setProperty(RELATIVEFIELD, String.valueOf(scene.relative));
			sceneProperty.setProperty(DIRECTIONFIELD, String.valueOf(scene.direction));

			sceneProperty.setProperty(VOTEVARIANT0FIELD, String.valueOf(scene.voteVariant0));
			sceneProperty.setProperty(VOTEVARIANT1FIELD, String.valueOf(scene.voteVariant1));
			sceneProperty.setProperty(VOTEVARIANT2FIELD, String.valueOf(scene.voteVariant2));

			sceneProperty.setProperty(SKUFIELD, String.valueOf(scene.sku));
			sceneProperty.setProperty(DOWNLOADEDFIELD, String.valueOf(false));
			sceneProperty.setProperty(CURRENTFRAMENUMBERFIELD, String.valueOf(-1));
			sceneProperty.setProperty(TIMEAPPEARSFIELD,
					String.valueOf(System.currentTimeMillis()));
			sceneProperty.setProperty(FUNDEDFIELD, String.valueOf(scene.funded));

			sceneProperty.store(sceneOutputStream, null);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	
	public static void updateScenePreviewFile(Scene scene, String url) {
		// The "null" placeholder means there is no preview to fetch; url itself must be non-null.
		// The task receives the url, the scene folder's absolute path and the target file name.
		if (!url.equals("null")) {
			DownloadTask downloadPreviewTask = new DownloadTask();
			downloadPreviewTask.execute(url,
					scene.sceneFolder.getAbsolutePath(), PREVIEWFILENAME);

		}
	}
	
	public void changePreviewFile(File imageFile){
		// Switches only when both the new file and the current preview exist; previewFile must
		// already be set.
		if(imageFile.exists() && this.previewFile.exists()){
			this.previewFile = imageFile;
		}
	}
	
	public static boolean isSceneInFavorites(Context context, Scene scene) {
		boolean result = false;

		// The favorites live in global.properties in the files directory, under the key named by a
		// string resource; on first use that file is copied from the raw resource.
		File appInfoFile = new File(context.getFilesDir(), "global.properties");
		if (!appInfoFile.exists()) {
			Utils.saveFromResToInternal(context, R.raw.global, appInfoFile);
		}
		String favoriteScenesIdsString = Utils.getPropertyFromFile(appInfoFile, context.getResources().getString(R.string.scenes_favorites_property));
		String[] favoriteScenesIds = favoriteScenesIdsString.split(",");
		if (favoriteScenesIds.length != 0) {
			for (String url : favoriteScenesIds) {
				
				// Matching is an exact string comparison against each comma-separated entry.
				if (scene.url.equals(url)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	public static void addToFavorites(Context context, Scene scene) {
		File appInfoFile = new File(context.getFilesDir(), "global.properties");
		if (!appInfoFile.exists()) {
			Utils.saveFromResToInternal(context, R.raw.global, appInfoFile);
		}
		String favoriteScenesIdsString = Utils.getPropertyFromFile(appInfoFile, context.getResources().getString(R.string.scenes_favorites_property));
		String[] favoriteScenesIds = favoriteScenesIdsString.split(",");
		
		ArrayList<String> newFavoriteScenesIds = new ArrayList<String>();
		for(String url: favoriteScenesIds){
			newFavoriteScenesIds.add(url);
		}

			// Appends without checking for duplicates, so adding a scene twice lists its url
			// twice. An empty stored value splits into one empty entry, so adding "abc" stores
			// ",abc".
			newFavoriteScenesIds.add(scene.url);
			
			Utils.storePropertyToFile(appInfoFile, context.getResources().getString(R.string.scenes_favorites_property), TextUtils.join(",", newFavoriteScenesIds));
			
			Toast.makeText(context, R.string.action_favorites_added, Toast.LENGTH_SHORT).show();
	}
	
	public static void removeFromFavorites(Context context, Scene scene) {
		File appInfoFile = new File(context.getFilesDir(), "global.properties");
		if (!appInfoFile.exists()) {
			Utils.saveFromResToInternal(context, R.raw.global, appInfoFile);
		}
		String favoriteScenesIdsString = Utils.getPropertyFromFile(appInfoFile, context.getResources().getString(R.string.scenes_favorites_property));
		String[] favoriteScenesIds = favoriteScenesIdsString.split(",");
		
		ArrayList<String> newFavoriteScenesIds = new ArrayList<String>();

		for (String url : favoriteScenesIds) {
			// Drops every entry equal to the url, so duplicates go too; unlike adding, it shows no
			// toast.
			if (!url.equals(scene.url)) {
				newFavoriteScenesIds.add(url);
			}
		}

		Utils.storePropertyToFile(appInfoFile, context.getResources().getString(R.string.scenes_favorites_property), TextUtils.join(",", newFavoriteScenesIds));

	}
}
