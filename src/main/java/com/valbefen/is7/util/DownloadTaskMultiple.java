/*
 * Downloads one resource in five parts at once, with each part saved as its own file in a given
 * folder. doInBackground gives the five string arguments to five Fetcher runnables on a
 * five-thread pool and returns at once. Each Fetcher encrypts a small JSON of the id and its part
 * number with the key strings from hello, hex-encodes it, appends the tail and puts the result
 * after the base URL. It streams the response body into the file name plus the part number. It
 * publishes state 0 progress while bytes arrive and state 1 when it ends, whether or not it
 * succeeded.
 */
package com.valbefen.is7.util;

import android.os.AsyncTask;
import android.os.PowerManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadTaskMultiple extends AsyncTask<String, Integer, String>
{

    protected HelloWorld hello;
    protected PowerManager.WakeLock mWakeLock;
    /**
     * Fetcher is an inner class so each part can call the enclosing task's isCancelled and
     * publishProgress. init must run before run, since a zero part or a null URL, path or file
     * name makes run do nothing.
     */
    public class Fetcher implements Runnable
    {
        int mPart = 0;
        String mUrl = null, mPath = null, mFilename = null, mId = null, mTail = null;
        HelloWorld mHello = null;

        public void init(int part, String url, String path, String filename, String id, String tail, HelloWorld hello)
        {
            mPart = part;
            mUrl = url;
            mPath = path;
            mFilename = filename;
            mId = id;
            mHello = hello;
            mTail = tail;
        }

    	@Override
    	public void run() 
    	{
            BufferedInputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
    		if ( mPart != 0 && mUrl != null && mPath != null && mFilename != null )
    		{
    			try
    			{
    		        String serverParams = "";
    				try
    				{
        		        String serverJson =
            		        	"{"
            		        	+ "\"id\":" + "\"" + mId + "\""
            		        	+ ","
            		        	+ "\"part\":" + "\"" + String.valueOf(mPart) + "\""
            		        	+ "}";

    					// If hello is null or the encryption throws, the catch below leaves
    					// serverParams empty, and the request goes to the base URL followed by a
    					// bare slash.
    					serverParams = PkcsCrypt.bytesToHex(new PkcsCrypt(mHello.getFour(), mHello.getFive()).encrypt(serverJson)) + mTail;
    				}
                    catch (Exception e)
    				{
    					e.printStackTrace();
    				}
    				URL url = new URL(mUrl + "/" + serverParams);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    connection.getResponseMessage();
                    // The return below still runs the finally block, so a part the server rejects
                    // also reports state 1 and disconnects, but no file is opened for it.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    {
                    	return; // Server returned HTTP error code
                    }

                    // getContentLength is -1 when the server sends no length, and then no state 0
                    // progress is published, only the final state 1.
                    int fileLength = connection.getContentLength();

                    // Part 3 with file name "scene" is written to "scene3", and the false flag
                    // truncates any earlier file with that name.
                    File target = new File(mPath, mFilename + String.valueOf(mPart));
                    input = new BufferedInputStream(connection.getInputStream());
                    output = new FileOutputStream(target, false);

                    byte data[] = new byte[8192];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) 
                    {
                        // allow canceling
                        if (isCancelled()) 
                        {
                            input.close();
                            target.delete();
                            return;
                        }
                        total += count;
                        if (fileLength > 0)
                        {
                        	// progress: state 0, bytes read, total length, part number
                        	publishProgress(0, (int) total, fileLength, mPart);
                        }
                        output.write(data, 0, count);
                    }
    			}
    			catch (Exception e)
    			{
    				// A part that failed leaves no file, so the caller sees it missing. It still
    				// reports state 1 from the finally block.
    				new File(mPath, mFilename + String.valueOf(mPart)).delete();
    			}
    			finally
    			{
    		        try 
    		        {
    		            if (output != null)
    		            {
    		                output.close();
    		            }
    		            if (input != null)
    		            {
    		                input.close();
    		            }
    		            // state 1: this part has finished
    		            publishProgress(1, 0, 0, mPart);
    		        } 
    		        catch (IOException ignored) 
    		        {
    		        }

    		        if (connection != null)
    		        {
    		        	connection.disconnect();
    		        }
    			}
    		}
    	}
    }
    
    @Override
    protected String doInBackground(String... sUrl) 
    {
    	// The pool shuts down once the parts finish, and this method returns before they do.
    	// Completion is only seen through the state 1 progress calls.
    	ExecutorService partsPool = Executors.newFixedThreadPool( 5 );
    	for ( int i = 1; i <= 5; i ++ )
    	{
        	Fetcher task = new Fetcher();
        	// sUrl must hold five values in this order: base URL, target folder, file name, id and
        	// tail. With fewer values this indexing throws.
        	task.init(i, sUrl[0], sUrl[1], sUrl[2], sUrl[3], sUrl[4], hello);
        	partsPool.submit( task );
    	}
    	// shutdown only refuses new submissions, so the five parts already submitted keep running.
    	partsPool.shutdown();
        return null;
    }
}
