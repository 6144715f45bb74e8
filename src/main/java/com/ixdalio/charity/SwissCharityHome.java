/*
 * Runs a home screen that shows a cover-flow gallery of campaigns in one of two modes
 * (organisations or sponsors), an optional ad web view and an optional news message. onStart calls
 * startGalleryFetch, which runs run() on a worker thread. The first time, run() downloads both
 * gallery texts and takes the news out of the organisations text. It then passes the current
 * mode's text to processImageList, which parses the items and downloads any missing images through
 * getImageBitmap into the files directory. A watcher thread waits until every image is marked
 * ready, then calls refreshGallery, which attaches ImageAdapter and starts a thread that keeps the
 * title and description in step with the selected item. Parsed data sits in static fields, so a
 * later instance reuses it until cleanAll; every choice goes back to the caller as a "page" extra
 * through setResult and finish.
 */
package com.ixdalio.charity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdalio.common.utils.AppUtils;
import com.ixdalio.common.webapp.WebAppLoader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Activity whose own run() is the gallery loader; it runs on mThread, off the UI thread, and
 * reaches the UI only through mHandler.
 */
public class SwissCharityHome extends Activity  implements Runnable{
	
	final String TAG = "SwissCharityHome";
	
	private Handler mHandler;
	
	/**
	 * Preferences file in which this class stores the gallery image size ("imgw", "imgh") and the
	 * last news number shown ("lstnews").
	 */
	public static final String PREFS_NAME = "SwissCharityPrefs";
	public static String PREF_UID = "SwissCharityUID";
	public static String PREF_SERVICE = "SC_SERVICE";
	public static String PREF_CMP_LIST = "campaignslist";
	
	/**
	 * Mode values also start the cached image file names ("1-" or "2-") and are sent as the second
	 * field of the "showpages" page string.
	 */
	private final static int MODE_ORGANISATION = 1;
	private final static int MODE_SPONSORS = 2;
	
	
	private CoverFlow mCoverFlow;
	private TextView mTxtTitle;
	private TextView mTxtDesc;
	/**
	 * True once the adapter has been posted to the cover flow; while false, refreshGallery
	 * attaches the adapter again.
	 */
	private static boolean mCoverFlowInit = false;
	/**
	 * Selected gallery position shared with the poll thread; -1 means nothing selected and is read
	 * as item 0.
	 */
	private static int mPosItem = -1;
	
	private static int mCurTitle = 0;
	
	private static int mCurCoverflowMode = MODE_ORGANISATION;
	
	private static ImageAdapter mCoverImageAdapter;
	
	/**
	 * Set by the watcher thread once every image of the list is on disk; while it holds, onStart
	 * skips loading and only refreshes the gallery.
	 */
	private static boolean mInit = false;	
	

	/**
	 * Parallel arrays filled by processImageList: index i of each one belongs to line i of the
	 * gallery text.
	 */
	private static String[] mImagesUrls;
	private static String[] mTitles;
	private static String[] mCampaignID;
	private static String[] mCampDesc;
	private static String[] mImagesSizes;
	/**
	 * News part of the organisations text, parsed as "type|number|text"; "0" means no news.
	 */
	private static String mNews;
	/**
	 * Highest news number already handled, persisted as "lstnews"; only a larger number triggers
	 * news again.
	 */
	private static int mLastNews = 0;
	
	/**
	 * One flag per item, set to true once its image file is usable; the watcher thread polls these
	 * flags.
	 */
	private boolean[] mImgToload;
	
	/**
	 * Keys of every image listed by processImageList in this process; the cleanup thread deletes
	 * files of the current mode whose names are not in it.
	 */
	private static HashMap<String, String> mListImg = new HashMap<String, String>();
	/**
	 * Map from a cached file name to the size suffix after its last '_'; it is built from the
	 * files directory only while it is null.
	 */
	private static HashMap<String, String> mCachDir; 
	private static SharedPreferences.Editor mSettings;
	
	/**
	 * Pixel size of the most recently decoded gallery image, persisted as "imgw"/"imgh"; 0 means
	 * unknown.
	 */
	private static int mGallImgWidth = 0;
	private static int mGallImgHeight = 0;
	
	/**
	 * True between onStart and onStop; the poll thread started by refreshGallery loops only while
	 * it holds.
	 */
	private boolean mRunning;
	/**
	 * Loader thread; while it is non-null, startGalleryFetch starts no second one, and run() sets
	 * it back to null when it ends.
	 */
	private Thread mThread;
	
	/**
	 * Makes the poll thread redraw the title once, even if the selection has not changed.
	 */
	private boolean mForceRefresh;
	
	private ProgressDialog mWaitDialog;
	
	/**
	 * Set when the ad page fails, so that a later onPageFinished does not show the view again.
	 */
	private boolean mAdsError;
	
	private static boolean imgSponsorsLoaded = false;	
	
	/**
	 * Raw gallery text per mode, null until fetched; mGalleryParsed is set as soon as a fetch
	 * starts and is cleared again on error.
	 */
	private static String mGalleryDataOrg = null;
	private static String mGalleryDataSPN = null;
	private static boolean mGalleryParsed = false;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
        	// A failure to set the pixel format is ignored; the window keeps its default format.
        	getWindow().setFormat(PixelFormat.RGBA_8888);
        } catch (Exception e) {
        }

        setContentView(R.layout.home);
        
        // ads
        if (SwissCharity.mustShowAds()) {
        	// The ad view is made visible only after a page finishes loading without an error.
        	final WebView wv = (WebView)findViewById(R.id.ads);
        	mAdsError = false;
            wv.setWebViewClient(new WebViewClient() {
            	 @Override
            	 public boolean shouldOverrideUrlLoading(WebView view, String url){
            		// Returns true only for the two custom schemes consumed here. For example,
            		// "mogo:extlink:charity:abc" returns page "abc" to the caller. The charity
            		// prefix must be checked first, because its URLs also contain "mogo:extlink:".
            		boolean r = true;
             	   if (url.contains("mogo:extlink:charity:")) {
             		    String nurl = url.substring("mogo:extlink:charity:".length());
         				Intent data = new Intent();
         				data.putExtra("page", nurl);
         				SwissCharityHome.this.setResult(RESULT_OK, data);
         				SwissCharityHome.this.finish();
             	   } else if (url.contains("mogo:extlink:")) {
             		    // Any other external link is passed to SwissCharity.exitAndOpenUrl, and
             		    // this screen closes.
             		    String nurl = url.substring("mogo:extlink:".length());
             		    SwissCharity.getInstance().exitAndOpenUrl(nurl);
         				SwissCharityHome.this.finish();
            	   } else {
            		   r = false;
            	   }
            	   return r;
               }
            	 
            	 @Override
				public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
           			// The flag and the visibility change are queued on the view's message queue,
           			// so they run on the UI thread.
           			wv.post(new Runnable() {
            				@Override
            				public void run() {
                           		mAdsError = true;
            		    		wv.setVisibility(View.GONE);
            				}
            			});
            	 }
            	 
                 @Override
				public void onPageFinished(WebView view, String url) {
                 	wv.post( new Runnable() {
         				@Override
         				public void run() {
         			    	// onPageFinished can follow a failed load, so the error flag keeps a
         			    	// broken ad hidden.
         			    	if (!mAdsError) {
                            	wv.setVisibility(View.VISIBLE); 
         			    	}
         				}
         			});
                 }
            });
            wv.setScrollContainer(false);
            // ad
            wv.loadUrl("http://www.ads.example/webapps/webapps_ads.php?prod_id=6&sub_prod=1&plateform=2&lang=" 
            		+ AppUtils.getInstance().getIsoLanguage());
        }    
        
    	// The handler is created on the UI thread, so worker threads post all their view updates
    	// through it.
    	mHandler = new Handler();
        
        
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // One editor is shared statically and reused by the worker threads for "lstnews", "imgw"
        // and "imgh".
        if (mSettings == null) {
           mSettings = pref.edit();
        }
        
        mGallImgWidth = pref.getInt("imgw", 0);
        mGallImgHeight = pref.getInt("imgh", 0);
        try {
        	// getInt throws if the key was stored with another type; in that case the count falls
        	// back to 0.
        	mLastNews = pref.getInt("lstnews", 0);
        } catch (Exception _e) {
        	mLastNews = 0;
        }
                
        
        // campaign title
        mTxtTitle = (TextView) findViewById(R.id.textTitle);
        // campaign desc
        mTxtDesc = (TextView) findViewById(R.id.textViewDescription);
        
        mCoverFlow = (CoverFlow) findViewById(R.id.coverflow);
        mCoverFlow.setCallbackDuringFling(false);
        mCoverFlow.updateLayout();

		// section selector (organisations / sponsors)
		ImageView sectionSelector = (ImageView) findViewById(R.id.imageSelector);
		String lang = AppUtils.getInstance().getIsoLanguage();
		// The English image is the default; fr, it and de replace it, and any other language keeps
		// English.
		sectionSelector.setImageResource((mCurCoverflowMode == MODE_ORGANISATION) ? R.drawable.btorg_en:R.drawable.btpar_en);
		if (lang.equals("fr")) sectionSelector.setImageResource((mCurCoverflowMode == MODE_ORGANISATION) ? R.drawable.btorg_fr:R.drawable.btpar_fr);
		if (lang.equals("it")) sectionSelector.setImageResource((mCurCoverflowMode == MODE_ORGANISATION) ? R.drawable.btorg_it:R.drawable.btpar_it);
		if (lang.equals("de")) sectionSelector.setImageResource((mCurCoverflowMode == MODE_ORGANISATION) ? R.drawable.btorg_de:R.drawable.btpar_de);
		if (lang.equals("en")) sectionSelector.setImageResource((mCurCoverflowMode == MODE_ORGANISATION) ? R.drawable.btorg_en:R.drawable.btpar_en);
		
		sectionSelector.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(final View v) {
    			// Computed before the mode flips: true when the mode being left has no gallery
    			// text, in which case the cover flow is not faded out.
    			final boolean sanim = (mCurCoverflowMode == MODE_SPONSORS && mGalleryDataSPN==null) || 
    			                      (mCurCoverflowMode == MODE_ORGANISATION && mGalleryDataOrg==null);
    			mCurCoverflowMode = (mCurCoverflowMode == MODE_ORGANISATION) ? MODE_SPONSORS : MODE_ORGANISATION;
    			// The handler runs this after the click returns, so the state reset and
    			// startGalleryFetch below happen before these animations start.
    			mHandler.post( new Runnable() {
					@Override
					public void run() {
                        
                        Animation tanim = AnimationUtils.loadAnimation(SwissCharityHome.this, R.anim.fade_out);
                        tanim.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								// Clearing the title at the end of the fade stops the old title
								// from reappearing before the new one is set.
								mTxtTitle.setText("");
							}
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							@Override
							public void onAnimationStart(Animation animation) {
							}
                         });
                         // setFillAfter keeps the faded state until refreshGallery starts its
                         // fade-in.
                         tanim.setFillAfter(true);
						 mTxtTitle.startAnimation(tanim);
						 
						 if (!sanim) {
                         Animation anim = AnimationUtils.loadAnimation(SwissCharityHome.this, R.anim.fade_out);
                         anim.setFillAfter(true);
      					 mCoverFlow.clearAnimation();
      					 mCoverFlow.startAnimation(anim);
						 }
					        
	                     ImageView sectionSelector = (ImageView) v;
	                     sectionSelector.setImageResource((mCurCoverflowMode == MODE_ORGANISATION) ? R.drawable.btorg_en:R.drawable.btpar_en);
	                     
	                     if (lang.equals("fr")) sectionSelector.setImageResource((mCurCoverflowMode == MODE_ORGANISATION) ? R.drawable.btorg_fr:R.drawable.btpar_fr);
	                     if (lang.equals("it")) sectionSelector.setImageResource((mCurCoverflowMode == MODE_ORGANISATION) ? R.drawable.btorg_it:R.drawable.btpar_it);
	                     if (lang.equals("de")) sectionSelector.setImageResource((mCurCoverflowMode == MODE_ORGANISATION) ? R.drawable.btorg_de:R.drawable.btpar_de);
	                     if (lang.equals("en")) sectionSelector.setImageResource((mCurCoverflowMode == MODE_ORGANISATION) ? R.drawable.btorg_en:R.drawable.btpar_en);
					}
				});
    				// These resets make refreshGallery build a new adapter and start at item 0.
    				// mGalleryParsed stays true, so run() skips the network and only parses the
    				// stored text of the new mode.
    				mCoverImageAdapter = null;
    				mCoverFlowInit = false;
    				mPosItem = -1;
    				mCurTitle = 0;
    				
    				startGalleryFetch();
			} });
        
        mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try {
					    SwissCharityHome.mPosItem = position;
						// Page format is "showpages,<mode>,<campaign id>,0"; for example, mode 1
						// and an item with id "42" give "showpages,1,42,0". Any exception, such as
						// arrays not yet filled, is swallowed and the click does nothing.
						String page = "showpages," + mCurCoverflowMode +  ","+ mCampaignID[((mPosItem==-1)?0:mPosItem)] +",0";
						Intent data = new Intent();
						data.putExtra("page", page);
						SwissCharityHome.this.setResult(RESULT_OK, data);
						SwissCharityHome.this.finish();
					} catch (Exception _e) {}
				}
			});
        
        mCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView parent, View view,
					int position, long id) {
				// Only the position is recorded here; the poll thread notices the change within
				// about 50 ms and updates the texts.
				SwissCharityHome.mPosItem = position;
			}
			@Override
			public void onNothingSelected(AdapterView parent) {
			}
		});
        
        ImageView ivmore = (ImageView) findViewById(R.id.moreapps);
        ivmore.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(final View v) {
        		// Request code 1 is the one onActivityResult checks for.
        		Intent i = new Intent(getApplicationContext(), OthersApps.class);
        		startActivityForResult(i, 1);
        }});
        
        ImageView ioptions = (ImageView) findViewById(R.id.options);
        ioptions.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(final View v) {
    				// Returns "options" as the page, leaving the caller to open that screen.
    				Intent data = new Intent();
    				data.putExtra("page", "options");
    				SwissCharityHome.this.setResult(RESULT_OK, data);
    				SwissCharityHome.this.finish();
        }});

        // The wait dialog appears only while gallery text has not yet been fetched; run(),
        // refreshGallery or onStop dismisses it.
        if (!mGalleryParsed) {
        	mWaitDialog = ProgressDialog.show(this, "", 
                    getString(R.string.WAIT), true);
        }
        
        
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	// When OthersApps ends with RESULT_OK, this screen closes too and reports RESULT_CANCELED.
    	if (requestCode == 1 && resultCode == RESULT_OK) {
    		setResult(RESULT_CANCELED);
    		finish();
    	}
    }
       
    @Override
    public void onPause(){
    	super.onPause();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // mRunning must be set before refreshGallery, because its poll thread stops as soon as the
        // flag is false.
        mRunning = true;
        
        // Loads the gallery on the first showing or after cleanAll; otherwise the static arrays
        // are reused.
        if (!mInit) {
        	startGalleryFetch();
        } else {
        	refreshGallery();
        }
    }
    
    private void startGalleryFetch() {
    	if (mThread == null) {
        	mThread = new Thread(this);
        	mThread.start();
        } 
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // The dialog is dismissed so it does not outlive the stopped window; the field is cleared
        // only if it was showing.
        if (mWaitDialog != null) {
        	if (mWaitDialog.isShowing()) {
        		mWaitDialog.dismiss();
        		mWaitDialog = null;
        	}
        }
        mRunning = false;
    }
    @Override
	public void onDestroy() {
		super.onDestroy();
		clean();
	}
	/**
	 * Nulling mCoverFlow ends the poll thread, keeps the watcher from calling refreshGallery and
	 * suppresses the dialogs in run(). Resetting mCoverFlowInit makes the next instance attach the
	 * adapter again.
	 */
	public void clean() {
		if (mThread!=null) mThread.interrupt();
		mRunning = false;
		mCoverFlow = null;
		mThread = null;
		mTxtTitle = null;
		mTxtDesc = null;
		mCoverFlowInit = false;
	}
	
    /**
     * Drops the shared gallery state, so the next onStart fetches the gallery from the network
     * again and rescans the cache directory.
     */
    public static void cleanAll(){
    	if (mCoverImageAdapter != null) {
    		mCoverImageAdapter.clean();
    	}
    	mCoverImageAdapter = null;
    	mInit = false;
    	
    	mTitles  = null;
    	mCampDesc = null;
    	mCampaignID = null;
    	mImagesSizes = null;
    	mCachDir = null;  
    	imgSponsorsLoaded = false;    	

    	mGalleryDataOrg = null;
    	mGalleryDataSPN = null;
    	mGalleryParsed = false;

    }
    
    /**
     * Builds one ImageView per item from the PNG file that getImageBitmap saved under the same
     * key.
     */
    public class ImageAdapter extends BaseAdapter {
        public ImageAdapter() {
        	mContext = getApplicationContext();
        	// Image height is 240 when the screen is wider than 400 px, otherwise 150, and 100
        	// whenever the screen is under 480 px tall; for example, 480x800 gives 240 and 320x470
        	// gives 100.
        	mSizeH = getResources().getDisplayMetrics().widthPixels>400 ?  240 : 150;
        	if (getResources().getDisplayMetrics().heightPixels<480) {
        		mSizeH = 100;
        	}
        }
        
        public void clean(){
        	mContext = null;
        }

        public int getCount() {
        	// The count comes from the static URL array, so that array must be filled before the
        	// adapter is attached.
        	return SwissCharityHome.mImagesUrls.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	View v = null;
        	try {
        		// Must match the key built in processImageList: mode 1, URL hash -123 and size
        		// "5000" give "1-123_5000".
        		final String key = mCurCoverflowMode+"-"+Math.abs(SwissCharityHome.mImagesUrls[position].hashCode()) + "_" + SwissCharityHome.mImagesSizes[position];

	        	Uri uri = Uri.parse(getFilesDir().getAbsolutePath() + "/" + key);
	        	ImageView iv = new ImageView(mContext);
	        	iv.setImageURI(uri);
	        	int widthDP = getResources().getDisplayMetrics().widthPixels;
	        	int heightDP = getResources().getDisplayMetrics().heightPixels;
	        	// Height adds a third for the reflection: with mSizeH 240, a 1080x1920 screen gets
	        	// 240*2+80 = 560, and other screens get 240+80 = 320.
	        	if (widthDP == 1080 && heightDP == 1920) {
	        		iv.setLayoutParams(new Gallery.LayoutParams(mGallImgWidth*2, mSizeH*2 + mSizeH/reflHeightFactor));
	        	} else {
	        		iv.setLayoutParams(new Gallery.LayoutParams(mGallImgWidth, mSizeH + mSizeH/reflHeightFactor));
	        	}
	        	iv.setScaleType(ImageView.ScaleType.MATRIX);
	        	// This second call replaces the first, so FIT_CENTER is the scale type in effect.
	        	iv.setScaleType(ImageView.ScaleType.FIT_CENTER);    		
	        	iv.setId(position);
	        	v = iv;
        	} catch (Exception _e) {
        		// On any failure, an empty ImageView keeps the gallery supplied with a view for
        		// this position.
        		v = new ImageView(mContext);
        	}

            return v;
        }

        private Context mContext;
        
        private int mSizeH;
        int mGalleryItemBackground;
        /**
         * Matches the one-third reflection height that getImageBitmap adds below each image.
         */
        final int reflHeightFactor = 3;
    }
    
    /**
     * Can be called from any thread: the adapter is attached through mHandler, and each call
     * starts a new poll thread.
     */
    public void refreshGallery() {
    	mForceRefresh = true;
    	if ( ! mCoverFlowInit ) {
    		if (mCoverImageAdapter == null) {
    			mCoverImageAdapter = new ImageAdapter();
    		}
    		mHandler.post(new Runnable() {
				@Override
				public void run() {					
					
					if (mWaitDialog != null) {
	                	if (mWaitDialog.isShowing()) {
	                		mWaitDialog.dismiss();
	                		mWaitDialog = null;
	                	}
	                }
					mCoverFlow.clearAnimation();
		    		mCoverFlow.startAnimation(AnimationUtils.loadAnimation(SwissCharityHome.this, R.anim.fade_in_slow));
		        	mCoverFlow.setAdapter(mCoverImageAdapter);
		        	mCoverFlow.setSpacing(0);
		        	mCoverFlow.setSelection(mPosItem==-1?0:mPosItem, false);
				}
			});
    		// Set right after posting, before the posted runnable has run.
    		mCoverFlowInit = true;

    	}
    	
    	// Polls every 50 ms. When the selection differs from the one last shown, or a refresh is
    	// forced, it posts a title and description update. It ends when the activity stops,
    	// clean() runs or mCoverFlowInit is cleared.
    	Thread t=new Thread() {
    	    public void run() {
    	    	int positem = -1;
    	        while (mRunning && mCoverFlow != null && mCoverFlowInit) {
	        		try {
		        		boolean mustRefresh = mForceRefresh;
		        		mustRefresh |= (mPosItem != positem) && mTxtTitle != null;
	        		    if (mustRefresh && mCoverFlowInit) {
	        		    	positem = mPosItem;
		        			// -1 maps to item 0, as in the click handler.
		        			mCurTitle = mPosItem==-1?0:mPosItem;
		        			mForceRefresh = false;
		        			mHandler.post(new Runnable() {
								@Override
								public void run() {
									// animation
									try {
						        	   // Errors, such as arrays replaced by a mode switch, are
						        	   // ignored and the old text stays.
						        	   mTxtTitle.setText(mTitles[mCurTitle]);
					                   mTxtTitle.startAnimation(AnimationUtils.loadAnimation(SwissCharityHome.this, R.anim.scrollup_in_slow));
									   mTxtDesc.setText(mCampDesc[mCurTitle]);
					                   mTxtDesc.startAnimation(AnimationUtils.loadAnimation(SwissCharityHome.this, R.anim.fade_in_slow));
									} catch( Exception _e) {}
								}
						    });
	        			} 
	            		// An interrupt during sleep is caught, and the loop goes on while its
	            		// conditions hold.
	            		sleep(50);
	        		} catch (Exception _e) {}
    	        }
    	    }
    	 };
    	 t.start();
    }
    
    
    @SuppressWarnings("deprecation")
	@Override
    public void run() {
    	
		boolean onError = false;
 		
		String txtn = "";
		boolean showNews = false;
		
		// The flag is set before the network work, so a mode switch only re-parses the stored
		// text; the catch clears it so a failed fetch is retried.
		if (! mGalleryParsed) {
			mGalleryParsed = true;
			// get gallery
    		String[] url2go = new String[2];
    		// The same fixed width and height are sent whatever the screen size.
    		int w = 720;
    		int h = 1184;
    		url2go[0]="https://webapps.donations.example/app/cmd-main-get-gallery?w=" + w + "&h=" + h + "&deviceid=" + AppUtils.getInstance().getSimSerialNumber() + "&lnews="+mLastNews + "&" + WebAppLoader.getSessionString();
    		url2go[1]="https://webapps.donations.example/app/cmd-sponsors-get-gallery?w=" + w + "&h=" + h + "&deviceid=" + AppUtils.getInstance().getSimSerialNumber() + "&" + WebAppLoader.getSessionString();
    		HttpEntity entity = null;
    		int urlcnt = 0;
    		try {
	    		// Both URLs are fetched one after the other, each with a new client and 10 s
	    		// connect and read timeouts; having no connection throws and takes the error path.
	    		while (urlcnt < url2go.length ) {
	     			StringBuffer sb = new StringBuffer(); 
	     			String line;
	     			if (!AppUtils.getInstance().checkForValidConnection()) {
	     				// no connection available
	     				throw new Exception("no connection");
	     			}
	     			HttpClient httpClient  = null;
	     			HttpGet httpGet = new HttpGet(url2go[urlcnt]);
	     			HttpParams my_httpParams = new BasicHttpParams();
	     			HttpConnectionParams.setConnectionTimeout(my_httpParams, 10000);
	     			HttpConnectionParams.setSoTimeout(my_httpParams, 10000);
	     			httpClient  = new DefaultHttpClient(my_httpParams);    				
	     			HttpResponse response = httpClient.execute(httpGet);
	     			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	     				entity = response.getEntity();
	     				BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent(), "utf-8"));
	     				while((line = in.readLine()) != null) {
	     					// Lines starting with "OK:" are dropped; all other lines are joined
	     					// with "\n".
	     					if (line.startsWith("OK:")) {
	     						// ok
	     					} else {
	     						sb.append(line).append("\n");
	     					}
	     				}
	     				// A body of length 0 or 2 counts as no data and leaves that mode's text as
	     				// it was, which is null on a first fetch.
	     				if (sb.length() != 0 && sb.length() != 2) {
	     					if (urlcnt == 0) {
	     						mGalleryDataOrg = sb.toString();
	     					}
	     					if (urlcnt == 1) {
	     						mGalleryDataSPN = sb.toString();
	     					}
	     				}
	     			}
	     			// Each iteration shuts its own client down; only the last entity is consumed,
	     			// in the finally block.
	     			httpClient.getConnectionManager().shutdown();
	     			urlcnt++;
	    		}
	    		
	    		// the organisations gallery carries the news after a '\u00a7' separator
	    		String[] d = mGalleryDataOrg.split("\u00a7");
	    		// If the organisations fetch produced no text, the split above throws and the
	    		// catch reports a connection error.
	    		if (d.length > 1) {
	    			mNews = d[1].trim();
	    			mGalleryDataOrg = d[0];
	    		} 
	    		// Example: "1|7|Hello" with mLastNews 5 sets showNews, saves 7 and takes "Hello"
	    		// as the text; any number up to 5 shows nothing.
	    		if (mNews != null && !mNews.equals("0") ) {
	    			String[] t = mNews.split("\\|");
	    			try {
	    				// A missing or non-numeric number leaves showNews false.
	    				if (Integer.parseInt(t[1]) > mLastNews) {
	    					showNews = true;
	    				} else {
	    					showNews = false;
	    				}
	    				if (showNews) {
	    					mLastNews = Integer.parseInt(t[1]);
	    					mSettings.putInt("lstnews", mLastNews);
	    					mSettings.commit();
	    				}
	    			} catch(Exception _e) {}    					
	    			// Type 1 needs a third field; if it is missing, the outer catch turns this
	    			// into a connection error.
	    			if (mNews.startsWith("1")) {
	    				txtn = t[2];
	    			}
	    		}
    		} catch(Exception _e) {
    			onError = true;
    			// fetched again the next time the screen opens
    			mGalleryParsed = false;
    		} finally {
    			if (entity != null) {
    				try {
    					entity.consumeContent();
    				} catch (Exception _error) {}
    			}
    		}
		}
        

    	try {
    		// Only the current mode's text is parsed, and only if it is longer than 5 characters;
    		// otherwise no gallery is built in this pass.
    		if (mCurCoverflowMode == MODE_ORGANISATION && mGalleryDataOrg!= null && mGalleryDataOrg.length()>5) {
    			// parse the image list
    			processImageList(mGalleryDataOrg);
    			mCoverFlow.setGalleryImageWidth(mGallImgWidth, mGallImgHeight, mImagesUrls.length);
    		} 
    		if (mCurCoverflowMode == MODE_SPONSORS && mGalleryDataSPN!= null && mGalleryDataSPN.length()>5) {
    			// parse the sponsors image list 
    			processImageList(mGalleryDataSPN);
    			mCoverFlow.setGalleryImageWidth(mGallImgWidth, mGallImgHeight, mImagesUrls.length);
    		}
        } catch (Exception ex) {
        	ex.printStackTrace();
        	onError = true;
        } finally {
        	// Clearing the thread lets the next startGalleryFetch start a new loader.
        	mThread = null;
			if (mWaitDialog != null)
            mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
	                	mWaitDialog.dismiss();
	                	mWaitDialog = null;
					} catch (Exception _e){}
				}
			});

			// a screen left meanwhile (clean() has run) shows no dialog
			if (showNews && mCoverFlow != null) {
				// Type 1 news is shown in a dialog on the UI thread.
				if (mNews.startsWith("1")) {
					final String txtn2 = txtn;
					mHandler.post( new Runnable() {
						@Override
						public void run() {                       
                          AlertDialog.Builder oBuilder = new AlertDialog.Builder(SwissCharityHome.this);
				          oBuilder.setIcon(R.drawable.icon);
				          oBuilder.setTitle(R.string.NEWS_TITLE);
				          oBuilder.setMessage(txtn2);
				          oBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {			
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
				          });
				          
				          Dialog oDlg = oBuilder.create();
				          oDlg.show();
				       }});
					
				}
				if (mNews.startsWith("2")) {
					// Type 2 news closes the screen with a page such as "showpages,3,7,1" for news
					// number 7.
					String page = "showpages,3,"+mLastNews +",1";
					Intent data = new Intent();
					data.putExtra("page", page);
					SwissCharityHome.this.setResult(RESULT_OK, data);
					SwissCharityHome.this.finish();
				
				}
			}
        }
    	
    	// The error dialog's OK button closes the screen with RESULT_CANCELED; no dialog is shown
    	// once clean() has run.
    	if (onError) {
        	if (mHandler != null && mCoverFlow != null) {
        		mHandler.post( new Runnable() {
    				@Override
    				public void run() {                       
        		           AlertDialog.Builder oBuilder = new AlertDialog.Builder(SwissCharityHome.this);
        		          oBuilder.setIcon(R.drawable.icon);
        		          oBuilder.setTitle(R.string.CONNEC_ERROR_TITLE);
        		          oBuilder.setMessage(R.string.CONNEC_ERROR);
        		          oBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {			
    							@Override
    							public void onClick(DialogInterface dialog, int which) {
    								setResult(RESULT_CANCELED);
    								finish();
    							}
        		          });
        		          
        		          Dialog oDlg = oBuilder.create();
        		          oDlg.show();
    				} });
        	}
        }
    }
    

    
    /**
     * Reads exactly size bytes from the URL, decodes them, records the image size, draws a faded
     * mirror below the image, saves it as a PNG named hashFile and marks slot pos ready. Any
     * failure propagates to the caller.
     */
    private void getImageBitmap(final String url, final int pos, final String hashFile, final int size) throws IOException {
    	    	
	   	 FileOutputStream fos = null;
	   	 DataInputStream dis = null;
	   	 Matrix matrix = new Matrix();
	   	 // A y-scale of -1 flips the reflection slice upside down.
	   	 matrix.preScale(1, -1);
	   	 
	   	 try {
	   		 URL aURL = new URL(url);
	   		 dis = new DataInputStream( aURL.openStream() );
	   		 ByteArrayOutputStream bos = new ByteArrayOutputStream();
	   		 byte[] chunk = new byte[8192];
	   		 int remaining = size;
	   		 // Reads at most one chunk or the bytes left; size 20000 reads 8192, 8192, then 3616.
	   		 // A stream that ends early throws EOFException.
	   		 while (remaining > 0) {
	   			 int n = dis.read(chunk, 0, Math.min(chunk.length, remaining));
	   			 if (n == -1) {
	   				 throw new EOFException();
	   			 }
	   			 bos.write(chunk, 0, n);
	   			 remaining -= n;
	   		 }
	   		 byte[] buffer = bos.toByteArray();
		     dis.close();
		     // decodeByteArray returns null for undecodable data, so getWidth then throws and the
		     // download fails.
		     Bitmap bm = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
		     int width = bm.getWidth();
		     int height = bm.getHeight();
		     
		     // The first image sets the stored size, and any later image of another size replaces
		     // it, so the last image decoded wins.
		     if (mGallImgWidth == 0 || mGallImgHeight == 0) {
		    	 mGallImgWidth = width;
		    	 mGallImgHeight = height;
		    	 mSettings.putInt("imgw", width).commit();
		    	 mSettings.putInt("imgh", height).commit();
		     } else {
		    	 // update resolution?
		    	 if (width > 0 && height  > 0 && (mGallImgWidth != width || mGallImgHeight != height)) {
		    		 mGallImgWidth = width;
			    	 mGallImgHeight = height;
			    	 mSettings.putInt("imgw", width).commit();
			    	 mSettings.putInt("imgh", height).commit();
		    	 }
		     }
		     // For a 300x300 image, rows 200 to 299 are flipped into a 100-row slice. The result
		     // is 300x400 with a white band at rows 300 to 303 and the reflection from row 304, so
		     // its last 4 rows fall outside the bitmap.
		     Bitmap reflectionImage = Bitmap.createBitmap(bm, 0, height-height/3, width, height/3, matrix,false);
		     Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height + height/3), Bitmap.Config.ARGB_8888);
		     Canvas canvas = new Canvas(bitmapWithReflection);
		     canvas.drawBitmap(bm, 0, 0, null);
		     Paint defaultPaint = new Paint();
		     defaultPaint.setColor(android.graphics.Color.WHITE);
		     canvas.drawRect(0, height, width, height + 4, defaultPaint);
		     canvas.drawBitmap(reflectionImage, 0, height + 4, null);

		     Paint paint = new Paint();
		     // The gradient runs from partly opaque to fully transparent. DST_IN keeps the pixels
		     // already drawn, scaled by the gradient's alpha, so the reflection fades out
		     // downward.
		     LinearGradient shader = new LinearGradient(0, bm.getHeight(), 0, 
		       bitmapWithReflection.getHeight() + 4, 0x70ffffff, 0x00ffffff, 
		       Shader.TileMode.CLAMP);
		     paint.setShader(shader);
		     // Set the Transfer mode to be porter duff and destination in
		     paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		     // Draw a rectangle using the paint with our linear gradient
		     canvas.drawRect(0, height, width, 
		       bitmapWithReflection.getHeight() + 4, paint);
		     
		    // The file name is the key, which lets ImageAdapter and the cache scan find it.
		    fos = new FileOutputStream(getFilesDir().getAbsolutePath() + "/" + hashFile);
   			// PNG is lossless, so the quality value has no effect.
   			bitmapWithReflection.compress(Bitmap.CompressFormat.PNG, 95 ,fos);
	   		fos.flush();

	   		dis.close();
	   		bm.recycle();
	   		reflectionImage.recycle();
	   		bitmapWithReflection.recycle();
	   	   	 
		     // The slot is marked only after the file has been written, so the watcher never shows
		     // a partial image.
		     mImgToload[pos] = true;

	   	 } catch(Exception e){
	   		 // a failed image fails the gallery, which shows the connection error
	   		 throw e;
	   	 } finally {
		   	 // The close calls in the finally block also run when decoding or writing throws.
		   	 if (fos != null) {
		   		 try {
		   			 fos.close();
		   		 } catch(Exception _err) {}
		   	 }
		   	 if (dis != null) {
			   		 try {
			   			 dis.close();
			   		 } catch(Exception _err) {}
			   }
	   	 }
   }
    
    
    /**
     * Runs on the loader thread and replaces the shared arrays. It then starts a watcher thread
     * that waits for all images and a cleanup thread that prunes old files of the current mode.
     */
    private void processImageList(String list) throws Exception {
    	// split and get absolute path
    	String[] vals = list.split("\n");
    	
    	final int len = vals.length;
    	mImagesUrls = new String[len];
    	mCampaignID = new String[len];
    	mTitles = new String[len];
    	mCampDesc = new String[len];
    	mImagesSizes = new String[len];
    	mImgToload = new boolean[len];
    	// Each line must have five fields (id|title|desc|url|size), or the index error aborts the
    	// parse and run() reports an error.
    	for (int i=0; i<len; i++) {
    		// id|title|desc|url|size
    		String[] tmp = vals[i].split("\\|");
    		mCampaignID[i] = tmp[0];
    		mTitles[i] = tmp[1];
    		mCampDesc[i] = tmp[2];
    		mImagesUrls[i] = tmp[3];
    		mImagesSizes[i] = tmp[4] ;
    		mImgToload[i] = false;
    	}
    	
    	
    	
    	// Cache scan: a name such as "2-123_5000" maps to "5000", and names without a numeric
    	// suffix are skipped.
    	if (mCachDir == null) {
	    	mCachDir = new HashMap<String, String>();
	    	String basePath = getFilesDir().getAbsolutePath();
			File f = new File(basePath);
	    	String[] listf = f.list();
	    	int idx;
	    	for (int i=0;i<listf.length;i++) {
	    		if (listf[i].startsWith("1-") || listf[i].startsWith("2-")) {
	    			idx = listf[i].lastIndexOf("_");
	    			if (idx != -1) {
	    				try  {
	    					int lenFile = Integer.parseInt(listf[i].substring(idx+1));
	    					mCachDir.put(listf[i], String.valueOf(lenFile));
	    				} catch (Exception _e) {}
	    				
	    			}
	    		}
	    	}
    	}
    	
    	for (int i=0; i<len; i++) {
    		try {
    			if (mWaitDialog != null) {
	    			// Progress is i*100/len; for example, item 3 of 8 shows 37%.
	    			final int pct = (i*100)/len;
	    			mHandler.post( new Runnable() {
	    				@Override
	    				public void run() {
	    			    	if (mWaitDialog != null) {
	    			    		mWaitDialog.setMessage(getString(R.string.WAIT) + " (" + pct + "%)");
	    			    	}
	    				}
	    			});
    			}
    		} catch(Exception _e){}
    		
    		final String key = mCurCoverflowMode+"-"+Math.abs(mImagesUrls[i].hashCode()) + "_" + mImagesSizes[i];
    		// The size must parse as a number and is cast to int as the byte count to read.
    		long filesize = Long.parseLong(mImagesSizes[i]);
    		// Recording the key keeps the cleanup thread from deleting this file.
    		mListImg.put(key, "");
    		
    		// A download failure here propagates and aborts the whole list; in the branch below,
    		// it is swallowed and the slot stays unready.
    		if (!mCachDir.containsKey(key) ) {
    			getImageBitmap(mImagesUrls[i], i, key, (int)filesize);
    		} else if (mCachDir.containsKey(key) ) {
    			
    			final boolean equals = String.valueOf(filesize).equals(mCachDir.get(key));
    			
    			try {
	    			if (equals) {
	    	    		// The sizes match, so the cached file is used without downloading.
	    	    		mImgToload[i] = true;
	    			} else {
	    			    getImageBitmap(mImagesUrls[i], i, key, (int)filesize);
	    			}
    			} catch(Exception _e) {}
    		}
    	}
    	// check if all images are ok
    	Thread t=new Thread() {
    	    // Checks the flags every second for up to 25 s. When all are set, it marks the gallery
    	    // ready and refreshes it; after a timeout, no gallery is shown in this pass and mInit
    	    // is left unchanged.
    	    public void run() {
    	    	boolean allImg;
    	    	boolean ready = false;
    	    	long time = System.currentTimeMillis();
    	        while (!ready && (System.currentTimeMillis()-time)<25000 ) {
    	        	allImg = true;
    	        	for (int i=0;i<len;i++) {
    	        		if (!mImgToload[i]) {
    	        			allImg = false;
    	        			break;
    	        		}
    	        	}
    	        	if (allImg) {
    	        		mInit = true;
    	        		if (mCoverFlow != null)
	        				refreshGallery();
	        			return;
    	        	}
    	        	try {
    	        		sleep(1000);
    	        	} catch(Exception _e) {}
    	        }
    	    }
    	 };
    	 t.start();

    	// thread to remove cached files that are no longer in the list
    	 
    	 Thread deleteFilesNotInSet = new Thread("deleteFilesNotInSet") {
     		// Runs alongside the downloads. With mode 1, for example, "1-999_4000" is deleted
     		// unless a processed list contained that key.
     		public void run() {
     			// delete cached files of the current mode that are not in the current list
     			String basePath = getFilesDir().getAbsolutePath();
     			File f = new File(basePath);
     			String[] list = f.list();
     			if (list != null) {
     				String prefix = mCurCoverflowMode+"-";
     				for (int i=0; i<list.length; i++) {
     					if (list[i].startsWith(prefix) && !mListImg.containsKey(list[i]) && list[i].indexOf("_")!=-1) {
     						File cf = new File(basePath + "/" + list[i]);
     						cf.delete();
     					}
     				}
     			}
     		}
     	 };
     	 deleteFilesNotInSet.start(); 
    }    
}
