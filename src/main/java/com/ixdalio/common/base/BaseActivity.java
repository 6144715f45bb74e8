/*
 * Base screen that gives subclasses toast messages, one-at-a-time alert dialogs, an auto-expiring
 * loading dialog and access to the default shared preferences. The handler and toast made in
 * onCreate carry UI work from any thread onto this screen's thread. onDestroy nulls them, after
 * which showMessage and the alert methods do nothing. Alert text is passed through
 * AppUtils.URLDecode. The static mShowDialog flag blocks a second alert anywhere in the app until
 * OK is pressed or a watcher thread clears it.
 */
package com.ixdalio.common.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.ixdalio.common.utils.AppUtils;

public class BaseActivity extends Activity {

	private long mLoadingTimeOut;
	/**
	 * Set in onStart, so getPreferences and getEditor return null if called before the first
	 * onStart.
	 */
	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mSettings;
	/**
	 * A single Toast created in onCreate and reused by showMessage; only its text changes per
	 * call.
	 */
	private Toast m_toast;
	private ProgressDialog mProgressDial;
	protected Handler mHandler;
	/**
	 * Static, so it is shared by every BaseActivity. While any alert from showAlert or
	 * showAlertAndExit is open, further calls from any screen are dropped rather than queued.
	 * A destroyed screen (no handler) opens none and leaves it unset.
	 */
	private static boolean mShowDialog=false;

	protected String mLoadingMessage="loading";
	protected String mErrorMessage="error";
	protected String mAppName = "appname";
	
	/**
	 * Static, so one setIconAppId call applies to alerts on every screen; only values above zero
	 * add an icon.
	 */
	private static int mIconId;
	
	/*
	 * Function called Activity creation
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		m_toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mSettings = mPrefs.edit();
	}
	
	public void setIconAppId(int id){
		mIconId=id;
	}
	
	public SharedPreferences getPreferences(){
		return mPrefs;
	}
	
	public SharedPreferences.Editor getEditor(){
		return mSettings;
	}
	
	@Override
	public void onDestroy()
	{
		 if(mProgressDial!=null)
			 mProgressDial.dismiss();
		 mProgressDial=null;
		 this.m_toast=null;
		 this.mHandler=null;
		 
		 super.onDestroy();
	}
	
	public void showMessage(final String mess)
	{
		if(mHandler!=null && this.m_toast!=null)
		{
			// Posting through the handler lets worker threads call this, while the toast is only
			// touched on the handler's thread.
			mHandler.post(new Runnable() {

		            public void run() {
		                m_toast.setText(mess);
						m_toast.show();
		            }
		        });
		}
	}
	
	public synchronized void showAlert(final String title,final String mess)
	{
		if(!mShowDialog && mHandler!=null)
		{
			// Set before posting, so a second call arriving before the dialog appears is already
			// rejected.
			mShowDialog=true;
			if(mHandler!=null)
			{
				mHandler.post(new Runnable() {

					public void run() {
						AlertDialog ad = null;
						if(mIconId>0)
						 ad = new AlertDialog.Builder(BaseActivity.this)
						 .setTitle(AppUtils.URLDecode(title))
						 .setIcon(mIconId)
						 .setMessage(AppUtils.URLDecode(mess))
						 .setPositiveButton("OK",
								 new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dialog,int whichButton) {
								 mShowDialog=false;
						 	}
								 })
								 .create();
						else
							 ad = new AlertDialog.Builder(BaseActivity.this)
								 .setTitle(AppUtils.URLDecode(title))
								 .setMessage(AppUtils.URLDecode(mess))
								 .setPositiveButton("OK",
										 new DialogInterface.OnClickListener() {
									 public void onClick(DialogInterface dialog,int whichButton) {
										 mShowDialog=false;
								 	}
										 })
										 .create();
			
				         ad.show();
					     
					     final AlertDialog dial = ad;
					     
				          // Watcher that checks the shared flag once a second. If no OK press has
				          // cleared it within 30 seconds, it clears the flag and dismisses the
				          // dialog, so later alerts are not blocked forever.
				          Thread t = new Thread() {
				        	  public void run() {
				        		  long time = System.currentTimeMillis();
				        		  while(mShowDialog && System.currentTimeMillis()-time<30000 )
				        		  {
				        			  try 
				        	            {
				        	                 Thread.sleep(1000); }
				        	            catch (Exception e) 
				        	            {
				        	            }
				        		  }
				        		  if(mShowDialog){
				        			  try{
				        				  mShowDialog=false;
						        	      dial.dismiss();
						        	    } catch (Exception e) 
							            {  }
				        		  }
				        	   }
				        	};
				   t.start();
					}
				});
			}
		}
	}
	
	/**
	 * Despite its name it shows a toast, not a dialog, so it neither waits nor touches
	 * mShowDialog.
	 */
	public synchronized void showAlertNoBlock(final String mess)
	{
			showMessage(mess);
	}
	
	/**
	 * Like showAlert, but titled with mErrorMessage and with no timeout watcher. The flag stays
	 * set until OK is pressed, which clears it and calls cleanAndExit.
	 */
	public synchronized void showAlertAndExit(final String mess)
	{
		if(!mShowDialog && mHandler!=null)
		{
			mShowDialog=true;
			if(mHandler!=null)
			{
				mHandler.post(new Runnable() {

					public void run() {
						AlertDialog ad=null;
						if(mIconId>0)
						 ad = new AlertDialog.Builder(BaseActivity.this)
						 .setIcon(mIconId)
						 .setTitle(AppUtils.URLDecode(mErrorMessage)).setMessage(AppUtils.URLDecode(mess))
						 .setPositiveButton("OK",
								 new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dialog,int whichButton) {
								 mShowDialog=false;
								 cleanAndExit();
						 	}
								 })
								 .create();
						else
							 ad = new AlertDialog.Builder(BaseActivity.this)
							 .setTitle(AppUtils.URLDecode(mErrorMessage)).setMessage(AppUtils.URLDecode(mess))
							 .setPositiveButton("OK",
									 new DialogInterface.OnClickListener() {
								 public void onClick(DialogInterface dialog,int whichButton) {
									 mShowDialog=false;
									 cleanAndExit();
							 	}
									 })
									 .create();
			
				         ad.show();
					}
				});
			}
		}
	}
	
	public boolean isLoadingVisible()
	{
		// True from the moment showLoading's UI-thread task assigns the dialog until
		// removeLoading's task or onDestroy clears it.
		return mProgressDial!=null;
	}
	
	public void showLoading()
	{
		// Each call restarts the ten-second window, also for a watcher thread left from an earlier
		// call, since both read this field.
		mLoadingTimeOut = System.currentTimeMillis();
		runOnUiThread(new Runnable() {
			public void run(){
				try{
				// a dialog from an earlier call is replaced, not left on screen
				if(mProgressDial!=null)
					mProgressDial.dismiss();
		        mProgressDial = ProgressDialog.show(BaseActivity.this, "", mLoadingMessage, true);
		        mProgressDial.show();
				}
				catch(Exception e) {
					
				}
			  }
		});
	  
		// Dismiss the loading dialog automatically after 10 seconds
        final Thread t = new Thread() {
        	public void run() {
        		// Polls once a second and stops as soon as the dialog is gone. A dialog shown at
        		// time 0 is not removed at the 10000 ms check, because that is not over the limit;
        		// it is removed at the check near 11 seconds.
        		while (mProgressDial != null) {
        			try{
        				if(System.currentTimeMillis()-mLoadingTimeOut>1000*10){
        					removeLoading();
        					break;
        				}
        				Thread.sleep(1000);
        			} catch(Exception e) {}
        		}
        	}
        };
        // started on the UI thread, after the dialog above exists, when called from another thread
        runOnUiThread(new Runnable() {
        	public void run() {
        		t.start();
        	}
        });
	}
	
	public void removeLoading()
	{
		// Runs on the UI thread and nulls the field there, which also ends the showLoading watcher
		// loop.
		runOnUiThread(new Runnable() {
			public void run(){
				if(mProgressDial!=null)
				try{ mProgressDial.dismiss(); mProgressDial=null;}
				catch(Exception e) {}
			  }
		});
	}
	
	public void callBackNotifier(String callBackID, String params)
	{
  
	}
	
	/**
	 * Called by OK in showAlertAndExit; subclasses can override it to tidy up before the screen
	 * finishes.
	 */
	public void cleanAndExit() {
		finish();
	}
	
}
