/*
 * Keeps one channel's title and description in a private properties file, and its scenes in a
 * private scenes folder with one subfolder per scene named after the scene's url. The constructor
 * loads the channel info, or seeds both properties with "undefined" when the file is absent.
 * addScene creates or updates a scene's subfolder and its sceneinfo properties file. It starts a
 * download of the preview image into that subfolder whenever the preview address is new or has
 * changed. updateScenesList rebuilds scenesList by reading each subfolder back.
 */
package com.valbefen.is7.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MonoChannel 
{
	static final String channelsFolder = "channels";
	static final String scenesFolder = "scenes";
	static final String channelInfoFile = "channelinfo.property";
	static final String sceneInfoFile = "sceneinfo.property";
	static final String previewFileName = "previewImage";
	static final String channelTitleProperty = "title";
	static final String channelDescrProperty = "description";
	static final String sceneUrlRegex = "^[a-z]+$";
	
	/**
	 * Null until updateScenesList runs, and it is a snapshot that does not reflect later addScene
	 * calls.
	 */
	public List<Scene> scenesList;
	
	private String mTitle;
	private String mDescription;
	private String mUrl;
	private final Context mContext;
	
	public MonoChannel(Context context)
	{
		mContext = context;
		initialize();
	}
	
	private void initialize()
	{
		if(Utils.findInArray(mContext.fileList(), channelInfoFile))
		{
			InputStream channelInfoStream;
			try {
				channelInfoStream = mContext.openFileInput(channelInfoFile);
				Properties pChannelInfo = new Properties();
				pChannelInfo.load(channelInfoStream);
				channelInfoStream.close();
				// Because of String.valueOf, a missing key gives the text "null" rather than null.
				mTitle = String.valueOf(pChannelInfo.getProperty(channelTitleProperty));
				mDescription = String.valueOf(pChannelInfo.getProperty(channelDescrProperty));
			} 
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		else
		{
			// mTitle and mDescription stay null in this branch, and only the file gets the
			// placeholder.
			storePropertyToFile(channelTitleProperty, "undefined");
			storePropertyToFile(channelDescrProperty, "undefined");
		}
	}
	
	public void updateScenesList()
	{
		scenesList = generateScenesList();
	}
	
	private List<Scene> generateScenesList()
	{
		List<Scene> scenes = new ArrayList<Scene>();
		File homeScenesDir = mContext.getDir(scenesFolder, Context.MODE_PRIVATE);
		File homeScenesDirFiles[] = homeScenesDir.listFiles();
		// Plain files are ignored, and the catches below skip folders without a readable sceneinfo
		// file.
		for(File f : homeScenesDirFiles)
		{
			if(f.isDirectory())
			{
				File sceneinfoFile = new File(f, sceneInfoFile);
				Properties sceneProperty = new Properties();
				try 
				{
					FileInputStream stream = new FileInputStream(sceneinfoFile);
					sceneProperty.load(stream);
					stream.close();
					Scene scene = new Scene();
					scene.scene_id = sceneProperty.getProperty("scene_id");
					scene.url = sceneProperty.getProperty("url");
					scene.title = sceneProperty.getProperty("title");
					scene.preview = sceneProperty.getProperty("preview");
					scene.state = Byte.valueOf(sceneProperty.getProperty("state"));
					scene.heightpercent = Short.valueOf(sceneProperty.getProperty("heightpercent"));
					// Boolean.valueOf reads a missing or unrecognised value as false.
					scene.downloaded = Boolean.valueOf(sceneProperty.getProperty("downloaded"));
					
					// previewFile only names where the preview is stored, so the file may not
					// exist yet if its download has not finished.
					scene.previewFile = new File(f, previewFileName);
					scenes.add(scene);
				} 
				catch (FileNotFoundException e) 
				{
					e.printStackTrace();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}		
		return scenes;
	}
	
	private void storePropertyToFile(String property, String data)
	{
		if((property != null) && (data!= null))
		{
			Properties thisProperty = new Properties();  
			try {
				// The existing keys are loaded first so that writing one property keeps the other,
				// because the write then replaces the whole file.
				if (Utils.findInArray(mContext.fileList(), channelInfoFile))
				{
					InputStream  channelStream = mContext.openFileInput(channelInfoFile);
					thisProperty.load(channelStream);
					channelStream.close();
				}
				thisProperty.setProperty(property, data);
				FileOutputStream fos = mContext.openFileOutput(channelInfoFile, Context.MODE_PRIVATE);
				thisProperty.store(fos, null);
				fos.close();
			} 
			catch (FileNotFoundException e1) 
			{
				e1.printStackTrace();
			}
			catch (IOException e1) 
			{
				e1.printStackTrace();
			}
			
		}
	}
	
	public void setChannelTitle(String title)
	{
		// Both "null" and "undefined" are refused, ignoring case, so neither the placeholder nor
		// the text that initialize gets from String.valueOf(null) is stored as a title.
		if((title != null) && (!title.equalsIgnoreCase("null")) && (!title.equalsIgnoreCase("undefined")))
		{
			mTitle = title;
			storePropertyToFile(channelTitleProperty, mTitle);
		}
	}
	
	public void setChannelDescription(String description)
	{
		if((description != null) && (!description.equalsIgnoreCase("null")) && (!description.equalsIgnoreCase("undefined")))
		{
			mDescription = description;
			storePropertyToFile(channelDescrProperty, mDescription);
		}
	}
	
	public void addScene(Scene scene)
	{
		// The url becomes a folder name, so only lowercase letters a to z are accepted: "forest"
		// passes, while "forest2" or "a/b" is dropped without notice.
		Pattern p = Pattern.compile(sceneUrlRegex);
		Matcher m = p.matcher(scene.url);
		if(m.matches())
		{
			File homeScenesDir = mContext.getDir(scenesFolder, Context.MODE_PRIVATE);
			File homeSceneDir = new File(homeScenesDir, scene.url);
			// A new folder gets a fresh info file. An existing folder is updated, and the update
			// also recreates the info file if it is missing.
			if(!homeSceneDir.exists())
			{
				homeSceneDir.mkdir();
				createScene(scene);
			}
			else
			{
				updateScene(scene);
			}
		}
	}
	
	private void createScene(Scene scene)
	{
		File homeScenesDir = mContext.getDir(scenesFolder, Context.MODE_PRIVATE);
		File homeSceneDir = new File(homeScenesDir, scene.url);
		File sceneinfoFile = new File(homeSceneDir, sceneInfoFile);
		Properties sceneProperty = new Properties();
		Log.d("TestFiles", scene.url + " Created");
		try 
		{
			FileOutputStream stream = new FileOutputStream(sceneinfoFile);
			
			sceneProperty.setProperty("scene_id", scene.scene_id);
			sceneProperty.setProperty("url", scene.url);
			sceneProperty.setProperty("title", scene.title);
			sceneProperty.setProperty("preview", scene.preview);
			sceneProperty.setProperty("state", String.valueOf(scene.state));
			sceneProperty.setProperty("heightpercent", String.valueOf(scene.heightpercent));
			// A new scene starts as not downloaded, and updateScene never writes this key, so its
			// value survives updates.
			sceneProperty.setProperty("downloaded", String.valueOf(false));
			sceneProperty.store(stream, null);
			stream.close();
			
			updateScenePreviewFile(scene.url, scene.preview);
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	private void updateScene(Scene scene)
	{
		File homeScenesDir = mContext.getDir(scenesFolder, Context.MODE_PRIVATE);
		File homeSceneDir = new File(homeScenesDir, scene.url);
		File sceneinfoFile = new File(homeSceneDir, sceneInfoFile);
		Properties sceneProperty = new Properties();
		try 
		{
			if(!sceneinfoFile.exists())
			{
				createScene(scene);	
			}
			else
			{
				FileInputStream instream = new FileInputStream(sceneinfoFile);
				sceneProperty.load(instream);
				Log.d("TestFiles", scene.url + " " + sceneProperty.toString());
				instream.close();
				
				sceneProperty.setProperty("scene_id", scene.scene_id);
				sceneProperty.setProperty("url", scene.url);
				sceneProperty.setProperty("title", scene.title);
				sceneProperty.setProperty("state", String.valueOf(scene.state));
				sceneProperty.setProperty("heightpercent", String.valueOf(scene.heightpercent));
				// The preview is downloaded again only when its address differs from the stored
				// one, and the new address is saved after this comparison.
				if(!sceneProperty.getProperty("preview").equals(scene.preview))
				{
					updateScenePreviewFile(scene.url, scene.preview);					
				}
				sceneProperty.setProperty("preview", scene.preview);
				
				FileOutputStream outstream = new FileOutputStream(sceneinfoFile);
				sceneProperty.store(outstream, null);
				outstream.close();
			}
		}
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}		
	}

	private void updateScenePreviewFile(String sceneUrl, String newPreview)
	{
		DownloadTask downloadPreviewTask = new DownloadTask();
		File homeScenesDir = mContext.getDir(scenesFolder, Context.MODE_PRIVATE);
		File homeSceneDir = new File(homeScenesDir, sceneUrl);
		// The scene folder must already exist, and addScene creates it before createScene or
		// updateScene reach this call.
		downloadPreviewTask.execute(newPreview, homeSceneDir.getAbsolutePath(), previewFileName);
	}
}
