/*
 * Rewrites an HTML page so that each listed image points at a local copy, and downloads the images
 * that are not stored yet. checkImages splits a colon-separated name list. Names found among the
 * bundled assets under img are pointed at the asset path; the others are pointed at a file in the
 * app's files directory, and one BitmapDownloaderTask starts for each missing file. Each task
 * fetches MAIN_URL plus "img/", writes the bytes under the name skipPrefix gives, and marks its
 * slot in a boolean array; the task that finds every slot true calls notifyFinished. initInstance
 * must run before getInstance returns non-null, and its constructor starts the sweep of old cached
 * files.
 */
package com.ixdalio.common.webapp;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;

public class ImagesCache {

	/**
	 * notifyDownloadInProgress fires once per missing image while checkImages runs; notifyFinished
	 * fires when every download of one call has ended, or at once when a URL cannot be parsed.
	 */
	public interface IImagesCacheNotify {
		void notifyFinished();
		void notifyDownloadInProgress();
	}
	
	private Context mContext;
	public static ImagesCache mInstance;
	private static ArrayList<String> mListAssets;
	private static boolean[] mLoadedImgs;
	/**
	 * Maximum age of files kept in the files directory, in milliseconds; the default is 5 days of
	 * 86400000 ms. clearOldCache reads it when its thread runs.
	 */
	private static long TIME_CACHE = (86400000l * 5);
	
	public static void initInstance(Context c) {
		mInstance = new ImagesCache(c);
	}
	
	public static ImagesCache getInstance() {
		return mInstance;
	}
	
	private ImagesCache(Context c) {
		mContext = c;
		clearOldCache();
	}
	
	/**
	 * Only the context and the singleton are dropped; the asset list and the slot array stay
	 * static.
	 */
	public void clear() {
		mContext = null;
		mInstance = null;
	}
	
	public static void setMaxCacheDays(int days) {
		// The cast to long comes before the multiply because the product overflows int for large
		// values, e.g. 30 * 86400 * 1000 = 2,592,000,000.
		TIME_CACHE = (long)days * 86400 *1000;
	}
	
	class BitmapDownloaderTask extends AsyncTask<String, Void, byte[]> {
		private String mImageName;
		private int mId;
		private IImagesCacheNotify mInotify;
		/** The slots of the checkImages call that made this task; a later call's array is another. */
		private boolean[] mLoadedImgs = ImagesCache.mLoadedImgs;
		public BitmapDownloaderTask(int id, IImagesCacheNotify i) {
			mId = id;
			mInotify = i;
		}
		
		@Override
		protected byte[] doInBackground(String... params) {
			// params[0] is the name as it was listed to checkImages, and may still carry a path
			// prefix.
			mImageName = params[0];
			return loadImageFromUrl(WebAppLoader.MAIN_URL+"img/"+mImageName);
		}

		private byte[] loadImageFromUrl(String url) {
			DataInputStream dis = null;
			ByteArrayOutputStream baos = null;
			byte[] buffer = null;
			HttpGet httpget = null;
			AndroidHttpClient httpclient=null;
			try {
				System.setProperty("http.proxyHost", "");
				System.setProperty("http.proxyPort", "");
			} catch (Exception e) {
			}
			try {
				// If the URL cannot be parsed, the slot is marked and notifyFinished is called
				// without scanning the other slots.
				httpget = new HttpGet(url);
			} catch(Exception e) {
				mInotify.notifyFinished();
				mLoadedImgs[mId] = true;
				return null;
			}
			try {
				httpclient=AndroidHttpClient.newInstance("Android");
				HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000); //Timeout Limit
				HttpConnectionParams.setSoTimeout(httpclient.getParams(), 10000);
				HttpResponse response=httpclient.execute(httpget);
				int statusCode =response.getStatusLine().getStatusCode();
				StatusLine status = response.getStatusLine();
				// A non-200 status is thrown to the outer catch, which aborts the request; the
				// finally block still marks the slot, so the image counts as done but no file is
				// written.
				if(statusCode!=HttpStatus.SC_OK) 
					throw new Exception("Error:"+status.toString());
	
	            Header[] header = response.getHeaders("Content-Length"); 
	            HttpEntity entity = response.getEntity();
	            dis = new DataInputStream(entity.getContent());
	           	// With Content-Length, exactly that many bytes are read, at most 8192 per read
	           	// (20000 bytes could come as 8192, 8192, 3616); a stream that ends early throws
	           	// EOFException, so a truncated image is never saved.
	           	if (header!=null && header.length>0) {
	           		int len = Integer.parseInt(header[0].getValue());
	           		if (len < 0)
	           			throw new Exception("Error:invalid Content-Length "+len);
	           		baos = new ByteArrayOutputStream();
	           		byte[] chunk = new byte[8192];
	           		int remaining = len;
	           		while (remaining > 0) {
	           			int n = dis.read(chunk, 0, Math.min(chunk.length, remaining));
	           			if (n == -1)
	           				throw new EOFException();
	           			baos.write(chunk, 0, n);
	           			remaining -= n;
	           		}
	     			buffer = baos.toByteArray();
	     			baos.close();
	           	} else {
		           	 // Without the header, the body is read one byte at a time until the end of
		           	 // the stream.
		           	 baos = new ByteArrayOutputStream();
		             int c;
		             while (true) {
		               c = dis.read();
		               if (c == -1) {
		                 break;
		               }
		               baos.write(c);
		             }		             
		             buffer = baos.toByteArray();
		             baos.close();
	           	}
	            entity.consumeContent();
	            
	            FileOutputStream fos=null;
	            if (buffer!=null) {

	    			try {
	    				// The file name uses skipPrefix, the same form that checkImages checks and
	    				// writes into the page; write errors are ignored.
	    				fos = new FileOutputStream(mContext.getFilesDir().getAbsolutePath()+"/"+skipPrefix(mImageName));
	    				fos.write(buffer);
	    				fos.flush();
	    			} catch (Exception ex) {
	    			} finally {
	    			    if (fos!=null)
	    			    	try{fos.close();}catch(Exception e){}
	    		    }
	            }
		        
			} catch (Exception e) {
				if (httpget!=null)
					httpget.abort();
			} finally {
				if (httpclient!=null)
					httpclient.close();
				if (baos!=null){
					try{baos.close();}catch(Exception e){}
				}
				if (dis!=null){
					try{dis.close();}catch(Exception e){}
				}
				
				// The slot is marked on every path, failed or not, before the scan, so the last
				// task to end is the one that sees every slot true and notifies.
				mLoadedImgs[mId] = true;
				boolean finished=true;
				for (int i=0; i<mLoadedImgs.length; i++) {
					if (!mLoadedImgs[i]) {finished=false; break;}
				}
				if (finished)
					mInotify.notifyFinished();
			}
				        
			return buffer;
		}
		
	}
	
	public void clearOldCache() {
		// Runs on its own thread and deletes every entry in the files directory whose lastModified
		// is older than now minus TIME_CACHE. The null check covers a context already cleared by
		// clear(); every error is ignored.
		Thread t = new Thread("clearOldCache") {
			public void run() {
				try {
					long deltaMills=TIME_CACHE;
					if (mContext!=null) {
						String basePath = mContext.getFilesDir().getAbsolutePath();
						File f = new File(basePath);
						String[] list=f.list();
						if (list!=null) {
							for (int i=0; i<list.length; i++) {
								File cf = new File(basePath+"/"+list[i]);
								if (cf.lastModified()<System.currentTimeMillis()-deltaMills)
									cf.delete();
							}
						}
					}
					
				} catch(Exception e) {}
			}
		};
		t.start();
	}
	
	/**
	 * Flattens a path into one file name, so that "a/b/c.png" becomes the absolute hashCode of
	 * "a/b", a dash, then "c.png". A name without a slash is returned unchanged.
	 */
	private String skipPrefix(String img) {
		// 4 file cache, skip prefix of path in image name!
		if (img.indexOf("/")!=-1) {
			String hashstr = img.substring(0, img.lastIndexOf("/"));
			int hash = hashstr.hashCode();
			img = ""+Math.abs(hash)+"-"+img.substring(img.lastIndexOf("/")+1);
		}
		return img;
	}
	
	/**
	 * The page is returned at once with its src='img/...' attributes rewritten, while downloads go
	 * on in the background. The asset list is read once and kept for the whole process.
	 */
	public String checkImages(String imgInfos, String page, IImagesCacheNotify inotify) {
		
		if (mListAssets==null) {
			mListAssets=new ArrayList<String>();
			try {
				String[] fileArray = mContext.getAssets().list("img");
				if (fileArray!=null) {
					for (int i=0; i<fileArray.length; i++)
						mListAssets.add(fileArray[i]);
				}
			} catch(IOException ex) {}
		}
		String basePath = mContext.getFilesDir().getAbsolutePath();
		ArrayList<String> imgToLoad=new ArrayList<String>();
		String[] imgList = imgInfos.split(":");
		for (int i=0;i<imgList.length; i++) {
			
			// Assets are matched by the flattened name, so a prefixed name matches only an asset
			// file that has the flattened form.
			if (!mListAssets.contains(skipPrefix(imgList[i])))  {
				File f = new File(basePath+"/"+skipPrefix(imgList[i]));
				if (!f.exists()) {
					inotify.notifyDownloadInProgress();
					imgToLoad.add(imgList[i]);
				}
				// The name is matched as it is written, not as a regex.
				page = page.replace("src='img/"+imgList[i], "src='file://"+basePath+"/"+skipPrefix(imgList[i]));
			} else {
				page = page.replace("src='img/"+imgList[i], "src='file:///android_asset/img/"+skipPrefix(imgList[i]));
			}
		}

		// When nothing needs downloading, neither callback fires and the caller gets only the
		// rewritten page.
		if (imgToLoad.size()>0) {
			// Replaced on every call that needs downloads; its tasks keep this array and index it.
			mLoadedImgs = new boolean[imgToLoad.size()];
			for (int i=0; i<imgToLoad.size(); i++) mLoadedImgs[i]=false;
			for (int i=0; i<imgToLoad.size(); i++) {
				// download image
				BitmapDownloaderTask bt=new BitmapDownloaderTask(i, inotify);
				bt.execute(imgToLoad.get(i));
			}
		}
		
		return page;
	}

}
