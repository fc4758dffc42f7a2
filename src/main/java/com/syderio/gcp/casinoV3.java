/*
 * Runs the Cocos2d-x activity and connects it to Google Play or Amazon in-app billing, Facebook
 * login, an offer wall, analytics and avatar saving. PAY_TYPE picks the billing path. With Google,
 * onCreate builds an IabHelper and, once setup succeeds, queries owned items; it queries again on
 * each purchase-update broadcast. With Amazon, onStart registers a listener and onResume asks for
 * updates. Each Google purchase, new or already owned, goes to verify or verifyRoulette, which
 * check it with a server on a background thread and consume it only after an "ok" answer.
 * Successful results are handed to C on the GL thread, while SDK calls are posted to the UI
 * thread.
 */
package com.syderio.gcp;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.amazon.billing.AmazonPayListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.RequestId;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.syderio.billing.util.Base64;
import com.syderio.billing.util.IabBroadcastReceiver;
import com.syderio.billing.util.IabHelper;
import com.syderio.billing.util.IabResult;
import com.syderio.billing.util.Inventory;
import com.syderio.billing.util.Purchase;
import com.syderio.util.C;
import com.syderio.util.CrashHandler;
import com.syderio.util.OpenUDID_manager;
import com.syderio.util.U;
import com.supersonicads.sdk.SSAFactory;
import com.supersonicads.sdk.SSAPublisher;
import com.supersonicads.sdk.listeners.OnOfferWallListener;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;

/**
 * Implements IabBroadcastListener so the receiver registered after billing setup can call
 * receivedBroadcast.
 */
public class casinoV3 extends Cocos2dxActivity implements IabBroadcastReceiver.IabBroadcastListener{
	public final static int PAY_TYPE_GOOGLE = 1;
	public final static int PAY_TYPE_AMAZON = 2;
	/**
	 * onCreate, onStart, onResume, the buy methods and retryRoulettePayment all read this.
	 * onCreate builds mHelper only when it equals PAY_TYPE_GOOGLE, so with PAY_TYPE_AMAZON mHelper
	 * stays null.
	 */
	public static int PAY_TYPE = PAY_TYPE_GOOGLE;
   /**
    * Both this and STATIC_REF are set to the current activity in onCreate, so getContext returns
    * null until the first onCreate has run.
    */
   public static casinoV3 context;
	public static final String TAG = "GCP4";
	public static int ALBUM_CODE = 10086;
	public static Context STATIC_REF=null;
	static{
		// Loads the native library when the class is first loaded, before any activity instance
		// exists.
		System.loadLibrary("game");
	}
	
    /**
     * Initialises the Facebook SDK and registers the login callbacks only once, because
     * callbackManager doubles as the done flag. Login results reach these callbacks only because
     * onActivityResult forwards each result to callbackManager. Cancel and error are both reported
     * as C.fbloginfailed.
     */
    public void initFacebook() {
    	  if(callbackManager!=null)
    	   return;
    	  FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
          FacebookSdk.sdkInitialize(getApplicationContext());
          AppEventsLogger.activateApp(getApplication());
          
          callbackManager = CallbackManager.Factory.create();
          
       	 LoginManager.getInstance().registerCallback(callbackManager,
       	            new FacebookCallback<LoginResult>() {
       	                @Override
       	                public void onSuccess(final LoginResult loginResult) {
       	                	// The token is passed to C.fbloginsuccess on the GL thread, not on the
       	                	// thread that runs the callback.
       	                	runOnGLThread(new Runnable() {
       	            			
       	            			@Override
       	            			public void run() {
       	            				 C.fbloginsuccess(loginResult.getAccessToken().getToken());
       	            				
       	            			}
       	            		});
       	            	
       	                }

       	                @Override
       	                public void onCancel() {
       	                	runOnGLThread(new Runnable() {
  	            			
  	            			@Override
  	            			public void run() {
  	            				C.fbloginfailed();
  	            			}
  	            		});
       	                }

       	                @Override
       	                public void onError(FacebookException exception) {
       	                	runOnGLThread(new Runnable() {
       	        			
     	        			@Override
     	        			public void run() {
     	        				C.fbloginfailed();
     	        			}
     	        		});
       	                }
       	            });
       	}	

    public static Context getContext(){
		return STATIC_REF;
	}
    public void initSSA(){
		// Posted to the UI thread, so callers on any thread, including the GL thread, may use it.
		runOnUiThread(new Runnable() {
		
			@Override
			public void run() {
				SSAFactory.getAdvertiserInstance().reportAppStarted(casinoV3.this);
			}
		});
	}
    
	public void showSSA(){
		runOnUiThread(new Runnable() {
		
			@Override
			public void run() {
				// Kept in mSSAPublisher so that onResume and onPause can forward lifecycle calls
				// once the wall has been shown. Every listener event is ignored, and credits
				// return false.
				mSSAPublisher =  SSAFactory.getPublisherInstance(casinoV3.this);
				mSSAPublisher.showOfferWall("YOUR_SSA_APPLICATION_KEY", C.uid(),null, new OnOfferWallListener() {
					@Override
					public void onOWGeneric(String s, String s1) {
						
					}
					@Override
					public void onOWShowSuccess() {

					}
					@Override
					public void onOWShowFail(String s) {}
					@Override
					public boolean onOWAdCredited(int i, int j, boolean flag) {
						return false;
					}
					@Override
					public void onGetOWCreditsFailed(String s) {
					}
				});
				
			}
		});
	}
	
	public void rate(){
		Intent it=new Intent(Intent.ACTION_VIEW);
		
		it.setData(Uri.parse("market://details?id="+this.getPackageName()));
		// Wrapping the intent in a chooser lets the user pick which app handles the market: URI
		// for this package.
		it=Intent.createChooser(it, null);
		startActivity(it);
	}
	
	
	  // The helper object
    IabHelper mHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 	super.onCreate(savedInstanceState);
		 	
		 	// These static references are set before the crash handler and the OpenUDID sync run,
		 	// so any code that uses getContext during setup sees this instance.
		 	context = this;
		 	STATIC_REF = this;
	    	
		 	CrashHandler crashHandler = CrashHandler.getInstance();  
	        // 注册crashHandler  
	        crashHandler.init(getApplicationContext());  
	        // The device id is synced only if OpenUDID_manager is not already initialised, so
	        // later onCreate calls do not sync it again.
	        if(!OpenUDID_manager.isInitialized())
	        	OpenUDID_manager.sync(context);
	        
	        if(PAY_TYPE == PAY_TYPE_GOOGLE)
	        {
		        // The helper is built only on the Google path; in Amazon mode it stays null, and
		        // onActivityResult checks for that.
		        mHelper = new IabHelper(this, C.k());
		        mHelper.enableDebugLogging(true);
			    // Initialize the SDK
			    Log.d(TAG, "Starting setup.");
			    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			        public void onIabSetupFinished(IabResult result) {
			            Log.d(TAG, "Setup finished.");
			            // On a failed setup no receiver is registered and no inventory query runs.
			            // Owned purchases are then not reprocessed until something else starts a
			            // query.
			            if (!result.isSuccess()) {
			                // Oh noes, there was a problem.
			                return;
			            }
			            // Setup finishes asynchronously, so mHelper is checked again before it is
			            // used.
			            if (mHelper == null) return;
			            // Dynamically register for broadcast messages about updated purchases.
			            mBroadcastReceiver = new IabBroadcastReceiver(casinoV3.this);
			            IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
			            registerReceiver(mBroadcastReceiver, broadcastFilter);
			
			            // IAB is fully set up. Now, let's get an inventory of stuff we own.
			            Log.d(TAG, "Setup successful. Querying inventory.");
			            try {
			                // This first query replays every owned purchase through
			                // mGotInventoryListener. That is how purchases left unconsumed by an
			                // earlier run are retried.
			                mHelper.queryInventoryAsync(mGotInventoryListener);
			            } catch (IabHelper.IabAsyncInProgressException e) {
			                // The helper allows one async operation at a time; a clash is only
			                // logged.
			                complain("Error querying inventory. Another async operation in progress.");
			            }
			        }
			    });
	        }
	        
	        try {
				ApplicationInfo appInfo = getPackageManager().getApplicationInfo(  
				                    getPackageName(), PackageManager.GET_META_DATA);
				// Both values come from the manifest meta-data. On NameNotFoundException the U
				// fields keep whatever they held before.
				U.APPID = appInfo.metaData.getString("TJ_APPID");
				U.SECRETKEY = appInfo.metaData.getString("TJ_SECRETKEY");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
	       
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	     Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
	     // Facebook always sees the result first. IabHelper may then claim it when mHelper exists,
	     // and only unclaimed results, or every result in Amazon mode, reach the superclass.
	     if (callbackManager != null) callbackManager.onActivityResult(requestCode, resultCode, data);
	     if (mHelper == null) super.onActivityResult(requestCode, resultCode, data);
	
	     // Pass on the activity result to the helper for handling
	     else if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
	         // not handled, so handle it ourselves (here's where you'd
	         // perform any handling of activity results not related to in-app
	         // billing...
	         super.onActivityResult(requestCode, resultCode, data);
	     }
	     else {
	         Log.d(TAG, "onActivityResult handled by IABUtil.");
	     }
	 }

	  // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Ends a flow started by buyItem. A failure calls C.androidPurchaseFailed; otherwise
        // verify checks the purchase with the server and consumes it only if approved.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.i(TAG, "Purchase result: " + result + ", purchase: " + purchase);
            if (result.isFailure()) {
            	Log.i(TAG, "failed callback");
            	C.androidPurchaseFailed();
            }
            else if (verifyDeveloperPayload(purchase))
            {
            	verify(purchase);
            	
            }
           

        }
    };
    
    // The payload is read but not checked; every purchase is accepted.
    boolean verifyDeveloperPayload(Purchase p){
    	p.getDeveloperPayload();
    	return true;
    }
    
    /**
     * SKUs handled as roulette purchases. The inventory replay and mConsumeFinishedListener both
     * match against this list by exact string, so a roulette SKU missing here would take the
     * regular verify path and never unlock.
     */
    public static final String[] rouletteSkus = {
    	"com.fennonor.bigwinslots.roulette.000001",
    	"com.fennonor.bigwinslots.roulette.000002",
    	"com.fennonor.bigwinslots.roulette.000003",
    	"com.fennonor.bigwinslots.roulette.000004",
    	"com.fennonor.bigwinslots.roulette.000005",    	
    	"com.fennonor.bigwinslots.roulette.000006",
    	
    	};

	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Each owned purchase is routed by SKU: roulette SKUs go to verifyRoulette and all others
        // to verify. Both consume only after server approval, so a purchase whose verification
        // failed, for example because the network was down, stays owned and is sent again on the
        // next query.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.i(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
            	Log.i(TAG, "Query inventory failure."+result.getMessage());
                return;
            }
            Log.i(TAG, "Query inventory was successful.");
            
            /*
             * Check for items we own. Notice that for each purchase, we check
             * the developer payload to see if it's correct! See
             * verifyDeveloperPayload().
             */
             List<String> list = inventory.getAllOwnedSkus();
             
            for(String sku:list){
            	 Purchase purchase = inventory.getPurchase(sku);
            	 // SKUs reported as owned but without a Purchase object are skipped.
            	 if(purchase!=null&&verifyDeveloperPayload(purchase))
            	 {
            		 Log.i(TAG, purchase.getOriginalJson());
            		 boolean isRoulette = false;
            		 for(int i=0;i<rouletteSkus.length;++i){
            			 String skuitem= rouletteSkus[i];
            			 if (sku.equals(skuitem)) {
                             
                             isRoulette = true;
                             Log.d(TAG,"roulette verify");
                             verifyRoulette(purchase);
                              break;
                          }
            		 }
            		 
            		 if(!isRoulette){
            			 verify(purchase);
            		 }
            	 }
            }
            Log.i(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };
    
    /**
     * Same as mPurchaseFinishedListener, but for flows started by buyRoulette, and it routes the
     * purchase to verifyRoulette.
     */
    IabHelper.OnIabPurchaseFinishedListener mRoulettePurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.i(TAG, "Purchase result: " + result + ", purchase: " + purchase);
            if (result.isFailure()) {
            	Log.i(TAG, "failed callback");
            	C.androidPurchaseFailed();
            }
            else if (verifyDeveloperPayload(purchase))
            {
            	verifyRoulette(purchase);
            	
            }
           

        }
    };
    public void buyRoulette(final String sku,final String uid){
        Log.d(TAG,sku);
        Log.d(TAG,"buyRoulette");
        // On Google, the flow is launched on the UI thread with RC_REQUEST as its request code, so
        // onActivityResult can hand the result to mHelper. On Amazon, only the request is sent;
        // its outcome arrives through amazonPayListener, and uid is not used.
        if(PAY_TYPE == PAY_TYPE_GOOGLE)
        {
        	runOnUiThread(new Runnable() {
 			
 			@Override
 			public void run() {
 				try{
 					mHelper.launchPurchaseFlow(casinoV3.this, 
 							sku, RC_REQUEST, 
 							mRoulettePurchaseFinishedListener, uid);
 				}
 				catch(Throwable e){
 					
 				}
 			}
 		});
        }
        else if(PAY_TYPE == PAY_TYPE_AMAZON)
        {
	         final RequestId requestId = PurchasingService.purchase(sku);
	         Log.d(TAG, "requestId (" + requestId + ")");
        }
    }
    
    public void buyItem(final String sku,final String uid){
        Log.d(TAG,sku);
        // Same as buyRoulette, except that completion runs through mPurchaseFinishedListener and
        // verify.
        if(PAY_TYPE == PAY_TYPE_GOOGLE)
        {
	       runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try{
					mHelper.launchPurchaseFlow(casinoV3.this, 
						sku, RC_REQUEST, 
						mPurchaseFinishedListener, uid);
				}
				catch(Throwable e){
					
				}
			}
		});
        }
        else if(PAY_TYPE == PAY_TYPE_AMAZON)
        {
	         final RequestId requestId = PurchasingService.purchase(sku);
	         Log.d(TAG, "requestId (" + requestId + ")");
        }
    }


   
    public String getCurrentUser() {
		return currentUser;
	}


	public void setCurrentUser(String currentUser) {
		this.currentUser = currentUser;
	}

	/**
	 * Request code that ties launched purchase flows to their onActivityResult call.
	 */
	static final int RC_REQUEST = 10001; 
    /**
     * Set only after Google billing setup succeeds; null in every other case.
     */
    IabBroadcastReceiver mBroadcastReceiver;

    
    public void verifyRoulette(final Purchase purchase)
    {
       // A new thread is used because verifyRouletteOnServer blocks on HTTP. Only after approval
       // is consumption posted back to the UI thread; on rejection nothing is consumed.
       new Thread(new Runnable(){
    	   

		@Override
		public void run() {
		       Log.d(TAG,"Thread run");
			if(verifyRouletteOnServer(purchase))
			{

                Log.d(TAG,"verifyRouletteOnServer sucess");
				runOnUiThread(new Runnable(){
					
					@Override
					public void run() {
						Log.d(TAG,"consumeAsync start");
						try {
							mHelper.consumeAsync(purchase, mConsumeFinishedListener);
						} catch (IabHelper.IabAsyncInProgressException e) {
							complain("failed to consume");
						}
					}
					
				});
				
				
			}
		}
       	
       }).start();
    }
    
    /**
     * Shared by verify and verifyRoulette. On success, only roulette SKUs trigger
     * C.unlockRoulette. Regular items were already reported through C.androidPaymentSuccess before
     * consumption, so nothing more happens for them here.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            
            if (result.isSuccess()) {
				String sku = purchase.getSku();
				/*
				 * Roulette
				 */
				for(int i=0;i<rouletteSkus.length;++i){
	       			 String skuitem= rouletteSkus[i];
	       			 if (sku.equals(skuitem)) {
	                        
	                        C.unlockRoulette();
	                        break;
	                     }
	          }
     	
                Log.d(TAG, "Consumption successful. Provisioning.");
            }
            Log.d(TAG, "End consumption flow.");
        }
    };
    
    /**
     * Blocks the calling thread, so it must run off the UI thread. A null or blank signature
     * returns false at once with no callback. Otherwise the original JSON is Base64 encoded and
     * passed with the signature to C.getGoogleRouletteUrl, whose result is the GET URL.
     */
    public boolean verifyRouletteOnServer(Purchase purchase)
    {
    	String signature = purchase.getSignature();
    	if(signature==null||signature.trim().length()==0)
    		return false;
    	String url = C.getGoogleRouletteUrl(
        		  Base64.encode(purchase.getOriginalJson().getBytes()),
        		  signature);
        Log.d(TAG,url);
        HttpGet request = new HttpGet(url);
        
       
        HttpClient httpClient = new DefaultHttpClient();
        // Timeouts in milliseconds: 10000 to connect, 15000 per socket read, and 3000 to obtain a
        // connection from the manager.
        HttpParams params = httpClient.getParams();
        // 设置连接超时和 Socket 超时
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 15000);
        ConnManagerParams.setTimeout(params, 3000);
        
        try 
        {
            Log.d(TAG,"before execute");
        		HttpResponse response = httpClient.execute(request);
            Log.d(TAG,""+response.getStatusLine().getStatusCode());

	        // Success requires both HTTP 200 and a JSON "status" of "ok"; the SKU is then added to
	        // the reply. Any other status, a non-ok reply, a missing status field or any other
	        // exception calls C.androidPaymentVerifyFailed on this background thread and returns
	        // false.
	        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) 
	        {
	            	
	            	// 第二步：读取内容
	                final String strResult = EntityUtils.toString(response.getEntity());
	                final JSONObject obj=new JSONObject(strResult);  
	                if(obj.getString("status").equals("ok")){
	                	obj.put("sku", purchase.getSku());
	                	Log.d(TAG,"Purchase stat "+purchase.getPurchaseState());
	                	// Delivery on the GL thread and the consumption started by verifyRoulette
	                	// after the true return run independently of each other.
	                	runOnGLThread(new Runnable() {
	            			
	            			@Override
	            			public void run() {
	                			Log.d(TAG,"pRoulette2");
	            			    C.androidRoulettePurchaseSuccess(obj.toString());
	            			}
	            		});
	                    return true;
	                }
	                else{
	                	Log.d(TAG,strResult);
	                	C.androidPaymentVerifyFailed();

	                }
	        }
	        else {
	        	C.androidPaymentVerifyFailed();
	        }
        }
        catch(Exception e)
        {
            
            C.androidPaymentVerifyFailed();
	            e.printStackTrace();
        }
        finally {
        		// 释放资源
        		httpClient.getConnectionManager().shutdown();
        }
        return false;
    }
    
    public void verify(final Purchase purchase)
    {
       // Same flow as verifyRoulette, but it checks with verifyOnServer.
       new Thread(new Runnable(){
    	   

		@Override
		public void run() {
			if(verifyOnServer(purchase))
			{
				runOnUiThread(new Runnable(){
					
					@Override
					public void run() {
						Log.d(TAG, purchase.toString());
						try {
							mHelper.consumeAsync(purchase, mConsumeFinishedListener);
						} catch (IabHelper.IabAsyncInProgressException e) {
							complain("failed to consume");
						}
					}
					
				});
				
				
			}
		}
       	
       }).start();
    }
    
    /**
     * Like verifyRouletteOnServer, but the URL comes from C.getGooglePayUrl, the client keeps its
     * default timeouts, and there is no failure callback. A non-200 answer, a non-ok reply or an
     * exception just returns false, leaving the purchase unconsumed.
     */
    public boolean verifyOnServer(Purchase purchase)
    {
       String signature = purchase.getSignature();
	   if(signature==null||signature.trim().length()==0){
		   return false;
	   }
	  
       String url = C.getGooglePayUrl(
    		  Base64.encode(purchase.getOriginalJson().getBytes()),
    		  signature);
      
        HttpGet request = new HttpGet(url);

        HttpClient httpClient = new DefaultHttpClient();
       

        try 
        {

        		HttpResponse response = httpClient.execute(request);
        		 
	        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) 
	        {
	            	
	            	// 第二步：读取内容
	                final String strResult = EntityUtils.toString(response.getEntity());
	                final JSONObject obj=new JSONObject(strResult);  
	                
	                if(obj.getString("status").equals("ok")){
	                	obj.put("sku", purchase.getSku());
	                	Log.d(TAG,"Purchase stat "+purchase.getPurchaseState());
	                	runOnGLThread(new Runnable() {
	            			
	            			@Override
	            			public void run() {
	            			  C.androidPaymentSuccess(obj.toString());
	            			}
	            		});
	                    return true;
	                }
	        }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally {
        		// 释放资源
        		httpClient.getConnectionManager().shutdown();
        }
        return false;
    }
	 /**
	  * Null until initFacebook runs; initFacebook uses it as its initialised flag.
	  */
	 private CallbackManager callbackManager;
	 
	/**
	 * If a current, unexpired token exists, it is passed to C.fbloginsuccess without a new login.
	 * Otherwise a public_profile login starts, and its result returns through onActivityResult to
	 * the callbacks registered in initFacebook.
	 */
	public void loginFacebook() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				initFacebook();
				
				 final AccessToken accessToken = AccessToken.getCurrentAccessToken();
		           boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
		            if(isLoggedIn)
		            {
		            	runOnGLThread(new Runnable() {
		        			
		        			@Override
		        			public void run() {
		        			     C.fbloginsuccess(accessToken.getToken());
		        			}
		        			});
		            	return;
		            }
	        
		            LoginManager.getInstance().logInWithReadPermissions(casinoV3.this, Arrays.asList("public_profile"));	
				 
			}
		});
	}

	public void logoutFacebook() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// initFacebook runs first so that the SDK is set up before LoginManager is used.
				initFacebook();
				 LoginManager.getInstance().logOut();
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		try{
			// A new AmazonPayListener is created and registered on every start, replacing the
			// previous field value. retryRoulettePayment depends on this field being set.
			if(PAY_TYPE == PAY_TYPE_AMAZON){
				amazonPayListener = new AmazonPayListener(this);
				PurchasingService.registerListener(this.getApplicationContext(), amazonPayListener);
			}	
	    }
	    catch(Exception e){
	    	e.printStackTrace();
	    }
	}
	
	AmazonPayListener amazonPayListener;

	
	
    @Override
    protected void onStop() {
            super.onStop();
    }
    
    private String currentUser;
    
    @Override
    protected void onResume() {
            super.onResume();
            try{
	            MobclickAgent.onResume(this);
	            // In Amazon mode, user data and purchase updates are requested on every resume;
	            // false asks for updates since the previous request rather than the full history.
	            if(PAY_TYPE == PAY_TYPE_AMAZON){
		            Log.d(TAG,"onResume: call getUserData");
		            PurchasingService.getUserData();
		            Log.d(TAG,"onResume: getPurchaseUpdates");
		            PurchasingService.getPurchaseUpdates(false);
	            }
	            // mSSAPublisher stays null until showSSA runs, hence the null checks here and in
	            // onPause.
	            if(mSSAPublisher!=null) mSSAPublisher.onResume(this);
            }
            catch(Exception e){
    	    	e.printStackTrace();
    	    }
    }

	@Override
	protected void onPause() {
	   super.onPause();
	   try{
		   MobclickAgent.onPause(this);
		   if(mSSAPublisher!=null) mSSAPublisher.onPause(this);
	   }
	   catch(Exception e){
	    	e.printStackTrace();
	   }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	   super.onSaveInstanceState(outState);
	}
	

	@Override
	public void receivedBroadcast() {
		 Log.d(TAG, "Received broadcast notification. Querying inventory.");
	        try {
	            mHelper.queryInventoryAsync(mGotInventoryListener);
	        } catch (IabHelper.IabAsyncInProgressException e) {
	            complain("Error querying inventory. Another async operation in progress.");
	        }
		
	}

	 /**
	  * Failures passed here are only logged; no caller is told.
	  */
	 private void complain(String string) {
		 Log.e(TAG, string);
		
	}
	
	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
	   // The arguments request 5-6-5 RGB colour, no alpha, a 16-bit depth buffer and an 8-bit
	   // stencil buffer.
	   Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
	   // create stencil buffer
	   glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
	   
	   return glSurfaceView;
	}
	
	/**
	 * On Google, this reruns the full inventory query, which re-verifies every owned purchase, not
	 * only roulette ones. On Amazon, it delegates to the listener created in onStart.
	 */
	public void retryRoulettePayment(){
		if(PAY_TYPE == PAY_TYPE_GOOGLE){
		    try {
		    	mHelper.queryInventoryAsync(mGotInventoryListener);
		    } catch (IabHelper.IabAsyncInProgressException e) {
		    	complain("failed to purchase");
		    }
		}
		else if(PAY_TYPE == PAY_TYPE_AMAZON){
			Log.d(TAG,"retryRoulettePayment");
			amazonPayListener.retryRoulettePayment();
		}
	}
	
	/**
	 * A null bitmap returns after logging. Otherwise the image is cut to a 200x200 thumbnail and
	 * the caller's bitmap is recycled, so the caller must not use it afterwards.
	 */
	public void saveBitmap(Bitmap avatar){
		if(avatar!=null){
			Log.d(TAG,"NOT NULL");
		}
		else{
			Log.d(TAG,"IS NULL");
			return;
		}
		Bitmap bitmap = ThumbnailUtils.extractThumbnail(avatar, 200, 200);  
        avatar.recycle();
	    ByteArrayOutputStream bao=new ByteArrayOutputStream();  
	    //把位图的压缩信息写入到字节数组输出流中  
	    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bao);
	    bitmap.recycle();
	     
	    // A fixed file name, so each call overwrites the previous image.
	    String filepath = U.getAvatarPath()+"IMAGE_upload.jpg";
	    File file = new File(filepath); 
	    
	    boolean save=false;
	    FileOutputStream fout=null;
	    try {
	    	if(!file.exists())
	    		file.createNewFile();
	    	fout = new FileOutputStream(file);  
	    	fout.write(bao.toByteArray()); 
	    	save=true;
	    }
	    catch(FileNotFoundException ex){
	    	ex.printStackTrace();
	    }
	    catch(Exception ex){
	    	ex.printStackTrace();
	    }
	    finally {  
	        try {  
	        	if(fout!=null)
	        		fout.close();  
	        } catch (IOException e) {
	        } 
	        
		}
	       
	    // C.uploadAvatar is called only when the write completed. Any exception while creating or
	    // writing the file leaves save false and skips the call.
	    if(save){
	    	 Log.d(TAG,"SUCCESS");
		     C.uploadAvatar(1,filepath);
	    }
	}
	
    /**
     * Null until showSSA assigns it; lifecycle forwarding depends on this.
     */
    SSAPublisher mSSAPublisher = null; 
}
