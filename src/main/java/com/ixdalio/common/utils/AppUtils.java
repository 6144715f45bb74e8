/*
 * Static helpers over one shared Context: device and SIM identifiers, operator, locale and build
 * details, connectivity checks, and byte-array file storage in the app's private files directory.
 * setContext must be called before any method that reads mContext. Until then, or after clean,
 * most methods catch the resulting exception and return their fallback value, while
 * readVersionCode catches only a missing package. Identifier and version results are kept in
 * static fields, so the first value found is reused for the life of the process.
 */
package com.ixdalio.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class AppUtils {
	
	private static Context mContext;
	private static AppUtils mInstance=null;
	private static String mCodeVersion=null;
	/**
	 * Cache for getUID; it stays null, so the lookup repeats, only when ANDROID_ID itself came
	 * back null.
	 */
	private static String mUID=null;

	public synchronized static void setContext(Context context) {   
		mContext = context;
	}
	
	public synchronized static void clean() {   
		mContext=null;
	}

	public static AppUtils getInstance()
	{	
		if(mInstance==null)
				mInstance = new AppUtils();
		return mInstance;
	}

	private AppUtils() { 	}
	
	/**
	 * Tries the telephony device id first, then ANDROID_ID when that is null or empty. If reading
	 * ANDROID_ID throws, the literal text "null" is returned and cached.
	 */
	public String getUID(){
		
		String deviceid="";
		
		if(mUID!=null)
			return mUID;

		try
		{
			final TelephonyManager tm = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			 deviceid=tm.getDeviceId();
		}
		catch(Exception e) {
			
		}
		
		if(deviceid==null || deviceid.equals(""))
		{
			 deviceid="null";
			 try{
			       deviceid = Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ANDROID_ID); 
			 }
			 catch(Exception e) {
					
				}
		 }
		
		mUID=deviceid;
		
		return deviceid;
	}
	
	 /**
	  * Left-justifies s in a field n wide with spaces, then turns every space, including any
	  * inside s, into X; e.g. ("ab", 5) gives "abXXX". In this file it is only called with n
	  * between 1 and 20.
	  */
	 public static String padRightWithX(String s, int n) {
		    return String.format("%1$-" + n + "s", s).replace(' ', 'X');  
		}
	
	public String getNetworkOperatorName(){
		
		String name="";

		try
		{
			final TelephonyManager tm = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			name=tm.getNetworkOperatorName();
		}
		catch(Exception e) {
			
		}
		
		return name;
	}
	
	private static String mSimSerialNumber=null;
	public String getSimSerialNumber(){
		
		String sim=null;
		if(mSimSerialNumber!=null)
			return mSimSerialNumber;
		
		try
		{
			final TelephonyManager tm = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			sim=tm.getSimSerialNumber();
		}
		catch(Exception e) {
			
		}
			
		// A missing, "null" or shorter-than-10 serial is replaced by the device id padded to 20
		// characters: a 16-character id gets four X's appended. An id of 20 or more characters is
		// used as is.
		if(sim==null || sim.equals("null") || sim.length() < 10)
		{
			 sim=this.getUID();
			 
			 // A null id returns "null" without caching, so the next call tries again.
			 if(sim==null)
				 return "null";
			 
			 if(sim!=null && sim.length()<20)
				 sim+=padRightWithX("",20-sim.length());
		}
		
		mSimSerialNumber=sim;

		return sim;
	}
	
	public String getLine1Number(){
		
		String num="";
		
		try
		{
			final TelephonyManager tm = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			num=tm.getLine1Number();
		}
		catch(Exception e) {}
			
		return num;
	}
	
	public String getSimCountryIso(){
		
		String iso="";
	
		try
		{
			final TelephonyManager tm = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			iso=tm.getSimCountryIso();
		}
		catch(Exception e) {}
		
		return iso;
	}

	public String getModel(){ 
		 return android.os.Build.MODEL;
	}
	
	public String getProductName(){
		  return android.os.Build.PRODUCT;
	}
	
	public String getOSVersion(){
		  return android.os.Build.VERSION.RELEASE;
	}
	
	public String getSDKVersion(){
		  return android.os.Build.VERSION.SDK;
	}


	public String getLocale(){
		
		
		String ret="de_CH";
		
		try
		{
			// A failure leaves the fixed default in place.
			ret=mContext.getResources().getConfiguration().locale.toString();
		}
		catch(Exception e) {
			
		}

		return ret;
	}
	
	public String getIsoLanguage()
	{
		
		String ret="fr";
		
		try
		{
			// The two-letter code ("es", not "sp" from "spa"); a longer one is cut to two letters.
			ret=mContext.getResources().getConfiguration().locale.getLanguage();
			
			if(ret.length()>2)
				ret=ret.substring(0,2);
		}
		catch(Exception e) {
			
		}
		
		// If getLanguage returns null, the length check throws, the catch leaves ret null, and
		// this falls back to "fr".
		if(ret==null)
			ret="fr";
		
		return ret;
	}
	
	public void readVersionCode(String pack)
	{
		 try
	        {
			 PackageManager pm = mContext.getPackageManager();
		        PackageInfo pi= pm.getPackageInfo(pack, 0);
		        
		      if(pi!=null){ 
		          // Only readVersionCode sets this. getVersionCode returns "" until it has run,
		          // and also when the package is not found.
		          mCodeVersion=String.valueOf(pi.versionCode);
		      }
	          	
	        }
	        catch (PackageManager.NameNotFoundException e) {    
	        	mCodeVersion="";
	        }
	}
	
	public String getVersionCode()
	{
		if(mCodeVersion==null)
			return "";
		else
			return mCodeVersion;
	}
	
	
	public static void deleteFile(String fileName)
	{
		try
		{
			String path =mContext.getFilesDir().getAbsolutePath();
			if(!path.endsWith("/"))
				path+="/";
			File f = new File(path+fileName);
			if(f.exists())
				f.delete();
		}
		catch(Exception e) {
			
		}
	}
	
	public static byte[] loadFile(String fileName)
	{
		FileInputStream fs = null;
		byte[] cat = null;

		try
		{
			String path =mContext.getFilesDir().getAbsolutePath();
			if(!path.endsWith("/"))
				path+="/";
			File f = new File(path+fileName);
			if(f.exists())
			{
				// The whole file is read into one array sized from its length. The loop repeats
				// because read may return fewer bytes than asked, and it stops early at end of
				// stream.
				int size = (int) f.length();
				 fs = new FileInputStream(f);
				
				 cat = new byte[size];
				 
				 int offset=0;
	    		 int readbyte=0;
				 while(true)
				 {
					 readbyte= fs.read(cat,offset,size-offset);
					 
					 if(readbyte<0)
						 break;
					 
					 offset+=readbyte;
				
					 if(offset==size)
						 break;
				 }
				 
				return cat;
			}
		}
		catch(Exception e) {
			// return whatever was read so far
			return cat;
		}
		finally
		{

			 try
			 {
				 // When the file did not exist fs is null, and the resulting exception is
				 // swallowed here.
				 fs.close();
			 }
			 catch (Exception e) {}
		}
		// Reached only when the file does not exist.
		return null;
		
	}
	
	public boolean checkIfRoamingConnection()
	{  
		try
		{
		    TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		    if(telephony != null && telephony.isNetworkRoaming())
		    	return true;
		}
		catch(Exception e) {
			   
		}
		
		return false;
	}
	
	public boolean checkForValidConnection()
	{
		
		try
		{	
			boolean bVal=false;
			ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		 
			if(connectivityManager!=null)
			{
			 NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			 
			 // Counts as connected only if background data is allowed and the active network is
			 // Wi-Fi or mobile and connected. No active network, or any other network type, gives
			 // false.
			 if (info!=null && connectivityManager.getBackgroundDataSetting())
			 {
			  if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				  bVal=info.isConnected();
			  }
			  else
			  if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				  bVal=info.isConnected();
			  }
			 }
			}
			
			return bVal;
				
		}
		catch(Exception e){}
		
		// Any exception while checking, for example when no context is set, reports the connection
		// as valid.
		return true;
	}
	
	
	public static void saveFile(String name,byte[] data)
	{
		FileOutputStream fos=null;
		try
		{
			// MODE_PRIVATE replaces any existing file; a write that fails is closed and leaves no
			// partial file behind.
			fos= mContext.openFileOutput(name,Context.MODE_PRIVATE);
			// openFileOutput writes into the app's private files directory, the same directory
			// that loadFile and deleteFile build their paths from.
			fos.write(data);
			fos.flush();
			fos.close();
			fos=null;
		}
		catch(Exception  e)  {
			if(fos!=null)
			{
				try{ fos.close(); } catch(Exception e2) {}
				mContext.deleteFile(name);
			}
		}
	}
	
	public  static String URLDecode(String txt) {
        if (txt == null) {
            return "";
        } else {
        	
        	 String DecodedString=txt;
        	 try
        	 {
        		  // Decodes escapes from the string's bytes and rebuilds the text with the
        		  // platform default charset. If decoding throws, the input is returned unchanged.
        		  DecodedString = new String (URLUtil.decode(txt.getBytes()));
        	 }
        	 catch(Exception  e)  {
        			
    		}
        	
            return DecodedString;
        }
    }
	

}
