/*
 * A one-shot thread that makes one HTTP GET (login, a page, or any URL) and passes the body to an
 * IMogoWebappHttpLoader. doLogin, loadPage and fetchUrl each set mCurUrl and mReqId and then call
 * start, so each instance serves a single request. A static page cache, shared by all instances,
 * maps page names to text. loadPage answers from it without network, fills it from
 * AppUtils.loadFile, and run stores responses that contain "</html>". The static base URL, extra
 * parameters and session pair are appended to the URLs built here.
 */
package com.ixdalio.common.webapp;

import android.net.http.AndroidHttpClient;

import com.ixdalio.common.utils.AppUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;

public class WebAppLoader extends Thread {

	public static String MAIN_URL=null;
	public static String EXTRA_PARAMS="";
	/**
	 * Null until the first instance is built and again after clean(); while it is null,
	 * addCachePage does nothing.
	 */
	private static HashMap<String, String> mCachePages;
	private String mPageName="";
	private String mMd5;
	private String mPageData;
	protected String mCurUrl;
	public static String mSessionName;
	public static String mSessionID;
	private IMogoWebappHttpLoader mParent;
	private int mReqId;
	
	
	public static void setWebAppURL(String mainURL) {
		MAIN_URL = mainURL;
	}
	
	public static void setExtraParams(String params) {
		EXTRA_PARAMS = params;
	}
	
    public static synchronized void clean() {
    	mSessionName=null;
    	mSessionID=null;
    	if (mCachePages!=null)
    		mCachePages.clear();
    	mCachePages=null;
    }
    
    public static synchronized boolean checkExists(String pname) {
    	return (mCachePages==null)?false:mCachePages.containsKey(pname);
    }
    public static synchronized String getCachePage(String pname) {
    	return ((mCachePages!=null)&&mCachePages.containsKey(pname))?mCachePages.get(pname):null;
    }
    /**
     * The stored file is deleted only when the page is also in the in-memory cache.
     */
    public static synchronized void removeCachePage(String pname) {
    	if ((mCachePages!=null)&&mCachePages.containsKey(pname)) {
    		mCachePages.remove(pname);
    		AppUtils.deleteFile(pname);
    	}
    }
    public static synchronized void addCachePage(String pname, String content) {
    	if (mCachePages==null) return;
    	mCachePages.put(pname,content);
    }

	public interface IMogoWebappHttpLoader {

		public final static int STATUS_LOADING=1;
		public final static int STATUS_ENDLOADING=2;
		void postProcess(int reqId, Exception e, String pageName, String data);
		void notifyLoadingStatus(int status);
	}
    
    public WebAppLoader(IMogoWebappHttpLoader parent) {
    	mParent = parent;
    	if (mCachePages==null)
    		mCachePages = new HashMap<String, String>();
    }
    
    public synchronized String getCurPageName() {
    	return mPageName;
    }

    /**
     * When AppUtils has no instance, the method returns without starting, so the parent gets no
     * callback.
     */
    public void doLogin(int reqId) {
    	mReqId = reqId;
    	mCurUrl = MAIN_URL+"login.php";
    	AppUtils appUtils = AppUtils.getInstance();
    	if (appUtils==null) return;
    	mCurUrl+="?LOGANDROID=1&uid="+appUtils.getSimSerialNumber()+"&seed="+appUtils.getUID()+"&lang="+appUtils.getIsoLanguage()+"&locale="+appUtils.getLocale()+"&mev="+appUtils.getVersionCode()+EXTRA_PARAMS;
    	start();
    }
    
    /**
     * On a cache hit, both parent callbacks run on the caller's thread and no thread starts. On a
     * miss, any stored copy is cached first, and the first 32 characters of its fourth
     * section-sign token go out as the md5 parameter; without a stored copy, "noMd5" is sent. A
     * later response containing "</html>" overwrites that entry.
     */
    public synchronized void loadPage(int reqId, String page) {
    	mReqId = reqId;
    	mPageName = page;
    	mMd5 = "noMd5";
    	mPageData = null;

    	if (mCachePages.containsKey(mPageName)) {
    		mParent.notifyLoadingStatus(IMogoWebappHttpLoader.STATUS_ENDLOADING);
    		mParent.postProcess(mReqId, null, mPageName, mCachePages.get(mPageName));
    	} else {    	
            byte[] b = AppUtils.loadFile(page);
            if (b!=null) {
            	mPageData = new String(b);
            	// Check validity of page
            	String[] token = mPageData.split("\u00a7");
            	if (token!=null && token.length>3) {
            		mMd5=token[3].substring(0, 32);
            	}
            	mCachePages.put(mPageName,mPageData);
            }
    		mCurUrl = getBaseUrl(page);
    		mParent.notifyLoadingStatus(IMogoWebappHttpLoader.STATUS_LOADING);
    		start();
    	}
    }
    
    /**
     * mPageName stays "", so an HTML response fetched this way is cached under the empty name.
     */
    public void fetchUrl(int reqId, String url) {
    	mReqId = reqId;
    	mCurUrl = url;
		mParent.notifyLoadingStatus(IMogoWebappHttpLoader.STATUS_LOADING);
    	start();    	
    }
    
    public static void setSession(String mogoSessionName, String mogoSessionId) {
    	mSessionName = mogoSessionName.trim();
    	mSessionID = mogoSessionId.trim();
    }
    
    protected String getBaseUrl(String page) {
    	AppUtils appUtils = AppUtils.getInstance();
    	String url = "index.php?p="+page+"&uid="+appUtils.getSimSerialNumber()+"&ifc=1"+
    	  							  "&dev="+appUtils.getProductName()+
    	  							  "&seed="+appUtils.getUID()+
    	  							  "&lang="+appUtils.getIsoLanguage()+
    	  							  "&locale="+appUtils.getLocale()+
    	  							  "&mev="+appUtils.getVersionCode()+
    	  							  "&md5="+mMd5+
    	  							  "&"+mSessionName+"="+mSessionID+
    	  							  "&webkitanim=false"+
    	  							  EXTRA_PARAMS;
    	return MAIN_URL+url;
    }
    
    public static String getSessionString() {
    	return mSessionName+"="+mSessionID;
    }
    
    /**
     * The static session pair and extra parameters are read when the URL is built, before start.
     */
    @Override
    public void run() {
		StringBuffer b = new StringBuffer();
		HttpEntity entity = null;
		Exception ex=null;
		AndroidHttpClient httpclient=null;
		try {
			System.setProperty("http.proxyHost", "");
			System.setProperty("http.proxyPort", "");
		} catch (Exception e1) {
		}
		try {
			HttpGet httpget= new HttpGet(mCurUrl.trim());

			httpclient=AndroidHttpClient.newInstance("Android");
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000); //Timeout Limit
			HttpConnectionParams.setSoTimeout(httpclient.getParams(), 10000);
			HttpResponse response=httpclient.execute(httpget);
			int statusCode =response.getStatusLine().getStatusCode();
			// a non-200 answer is reported with empty data and no exception
			if(statusCode!=HttpStatus.SC_OK) 
				return;
			
            entity = response.getEntity();
            BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent(), "utf-8"));

            String line;
			  
			// Lines are joined with "\n", so CRLF endings become LF and the text always ends with
			// a newline.
			while ((line = in.readLine()) != null) {
				b.append(line).append("\n");
			}
		} catch (Exception e) {
			ex = e;
			e.printStackTrace();
		} finally {
            if (entity!=null) try{entity.consumeContent();}catch(Exception e){}
			if (httpclient!=null) httpclient.close();
	        
	        if (b!=null) {
	        	// A body is cached only when it contains "</html>" and the page name has no comma.
	        	if (b.indexOf("</html>")!=-1) {
	        		// only cache html page
	        		if (!mPageName.contains(",")) {
		        		synchronized(WebAppLoader.class) {
		        			if (mCachePages!=null)
		        				mCachePages.put(mPageName, b.toString());
		        		}
	        		}
	        	}
            } 

	        mParent.notifyLoadingStatus(IMogoWebappHttpLoader.STATUS_ENDLOADING);
	        mParent.postProcess(mReqId, ex, mPageName, b.toString());    
	        // The parent reference is dropped after the callback, so the instance is not used
	        // again.
	        mParent = null;
		}
	}	
}
