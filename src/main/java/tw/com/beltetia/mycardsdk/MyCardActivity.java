/*
 * Embeds a payment WebView panel into a host Activity and drives it. The constructor attaches the
 * inflated layout to the Activity's content view once, binds the views, and starts a background
 * lookup that fetches a device identifier from a JSON web API. It then sets up the WebView and the
 * button listeners. Billing URLs are assembled from the Connection fields, the current Transaction
 * and that identifier, each carrying a SecurityKey hashed over the same fields plus the pay mode.
 * callUniqueTransaction starts a fixed-amount purchase; on first use a worker thread waits for the
 * lookup to end before loading the URL. Flags such as hasmyGameID and threadAlive are shared
 * between the UI thread and the worker threads, and view changes from workers are posted back
 * through the Handler.
 */
package tw.com.beltetia.mycardsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not an Activity subclass: it works inside the host Activity's view tree and creates a Handler,
 * so it has to be constructed on that Activity's UI thread.
 */
public class MyCardActivity
{
	/**
	 * Panels are addressed by child index: 3 is shown while waiting for the lookup, 2 just before
	 * a purchase URL loads, and 0 on exit in pay mode 2.
	 */
	ViewFlipper 					flipper;
	
	ImageView 						mygameButton;
	ImageView 						menuReturn;
	ImageView 						menuBilling;
	ImageView 						billingReturn;
	ImageView 						billingRefresh;
	ImageView 						billingExit;
	ImageView 						billingMainMenu;

	RelativeLayout 					mygame_menu;
	RelativeLayout 					billingWindow;
	RelativeLayout 					myGameBar;
	RelativeLayout 					progressLoading;
	RelativeLayout 					progressLoading2;
	WebView 						billingPlayer;
	WebView							semitransparent;
	
	/**
	 * Host Activity, used for view lookup, system services, and as the context for animations and
	 * toasts.
	 */
	Activity 						connectedActivity;

	/**
	 * Supplies the merchant and character fields that go into every billing URL and signature,
	 * plus the isTestServer and showDebugger flags read in the constructor.
	 */
	public Connection 				connection;
	/**
	 * Created in initializeSettings, so it is null until the constructor reaches that call.
	 */
	public Transaction 				transaction;
	/**
	 * Also created in initializeSettings; the lookup thread reads it, which is why
	 * initializeSettings runs before getMyCardID.start().
	 */
	public DeviceInformation 		device;

	/**
	 * Amount and product description for the pay mode 2 URL; after callUniqueTransaction,
	 * ProductDesc holds the URL-encoded, lowercased text, not the caller's original.
	 */
	public class Transaction
	{
		String NTD;
		String ProductDesc;

		public Transaction()
		{
			NTD 		= "";
			ProductDesc = "";
		}
	}
	
	/**
	 * Bound to the looper of the constructing thread, so runnables posted from the worker threads
	 * run there and may touch views.
	 */
	final Handler 					handler     = new Handler();
	/**
	 * Set true just before the first-purchase worker starts and false when it ends; while true,
	 * the second-use branch of callUniqueTransaction does nothing, so purchases do not overlap.
	 */
	Boolean 							threadAlive = false;
	
	Boolean 							showComments = false;
	Boolean 							showAdvancedComments = false;
	
	/**
	 * Volatile, so the lookup thread's write is seen by other threads. myGameID is written before
	 * this flag, so a reader that sees true also sees the ID.
	 */
	volatile Boolean 						hasmyGameID = false;
	String 							myGameID = "";
	
	String 							verifyCode = "";
	/**
	 * "2" is a fixed-amount purchase through callUniqueTransaction with the button hidden; "1"
	 * shows the button, which opens the mode 1 login page.
	 */
	String 							Paymode = "";
	/**
	 * Path fragments appended to domain; each ends in "?" so the query parameters can follow
	 * directly.
	 */
	String 							MainMenuURL = "";
	String 							ModeOneLogin = "";
	String 							domain = "";
	String 							loginToBilling = "";
	
	/**
	 * Updated by the WebViewClient to tell a redirect apart from a finished page, so the progress
	 * overlay is hidden only once the final page is done.
	 */
	boolean 							loadingFinished = true;
	boolean 							redirect = false;
	
	Toast 								toast;
	
	// Initialization of the Class
	public MyCardActivity(Activity activity)
	{
		// Created first because showDebugger and isTestServer are read below.
		connection = new Connection();
		
		threadAlive 		= false;
		hasmyGameID 			= false;
		// Default mode; initializeSettings hides the button when it sees "2".
		Paymode 				= "2";
		MainMenuURL 			= "MobileSDK?";
		loginToBilling 		= "Billing_UnL/parameterCollector.aspx?";
		
		connectedActivity	= activity;
		showComments		= connection.showDebugger;
		
		// Login URL loaded by the menu buttons, built again each time one of them loads it
		ModeOneLogin		= getMode1Transaction(domain + loginToBilling); 
		
		// The chosen host is read later by the lookup thread and by every URL builder.
		if (connection.isTestServer)
		{
			domain 			= "https://devmobile.payment.example/";
		}
		else if (!connection.isTestServer)
		{
			domain 			= "https://mobile.payment.example/";
		}
		
		Boolean isLoaded = false;
		
		LayoutInflater inflater = (LayoutInflater)connectedActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View mycardLayout = inflater.inflate(R.layout.mycard_view, null);
		View mainView = activity.findViewById(android.R.id.content);
		
		if(showComments)
		{
			System.out.println("Layout ID: " + R.layout.mycard_view);
			System.out.println("Children in View" + ((ViewGroup)mainView).getChildCount());
		}
		// Compares each direct child's ID with the inflated root's ID. If the host already holds
		// this layout, for example from an earlier instance, it is not added again, and the
		// lookups in initializeSettings bind to the copy that is already there.
		for(int i=0; i < ((ViewGroup)mainView).getChildCount(); i++)
		{
			View nextChild = ((ViewGroup)mainView).getChildAt(i);
			
			if(showComments)
			{
				System.out.println("Index: "+i + ", ID: " + nextChild.getId());
			}
				
			if(nextChild.getId() == mycardLayout.getId())
			{
				if(showComments)
				{
					System.out.println("There is a duplicate, already Loaded, will not Load View");
				}
				isLoaded = true;
			}
		}
		if(!isLoaded)
		{
			if(showComments)
			{
				System.out.println("Adding View to Main View");
			}
			((ViewGroup)mainView).addView(mycardLayout);
		}
		
		
		// Order matters: views and device must exist before the lookup thread reads device, and
		// the WebView and button setups use the views bound here.
		initializeSettings();
		getMyCardID.start();
		initializeWebPlayer();
		initializeButtons();
	}
	
	//Starts up the Thread to Create the myGameID
	private Thread getMyCardID = new Thread(){
		// Builds the lookup URL, performs one GET, and parses the reply. On any failure resultJSON
		// stays empty, parsing fails, and hasmyGameID remains false; callers can detect the end of
		// the lookup only through join().
		public void run()
		{
			// parameters to be passed to the server to obtain myGameID
			String Key1							= "KEY1_PLACEHOLDER";
			String Key2							= "KEY2_PLACEHOLDER";
			String getJSONURL					= "WebAPI/Mobile/?";
			String jsonDownloadURL				= "";
			// On the test server the lookup goes to the same host as billing; otherwise it goes to
			// a separate services host.
			if(connection.isTestServer){
				jsonDownloadURL =  domain;
			}
			else if(!connection.isTestServer){
				jsonDownloadURL = "https://services.payment.example/";
			}
			
			// Base URL + device ID + SHA-1 verify code
			jsonDownloadURL 					= jsonDownloadURL + getJSONURL 						+
					"DEVICE_ID="		+ device.getDeviceID()		+
					"&VerifyCode="	+ device.getSHA1Hash(Key1, Key2);
			
			String resultJSON					= "";
			
			try
			{
				synchronized(this)
				{
					HttpClient httpclient = new DefaultHttpClient();

					// Turns off the Expect: 100-continue handshake for requests from this client.
					HttpProtocolParams.setUseExpectContinue(httpclient.getParams(), false);
					
					try 
					{
						ResponseHandler<String> responseHandler	= new BasicResponseHandler();
						
						if(showComments)
						{
							System.out.println("Downloading Member Data");
						}
						if(showComments)
						{
							System.out.println("JSON URL: " + jsonDownloadURL);
						}
						HttpGet httpget						= new HttpGet(jsonDownloadURL);
						// BasicResponseHandler returns the body as a string, and for a status of
						// 300 or above it throws HttpResponseException, a ClientProtocolException;
						// both failures are caught below.
						resultJSON							= httpclient.execute(httpget, responseHandler);
					} 
					catch (ClientProtocolException e) 
					{
						e.printStackTrace();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					} 
					finally 
					{
						// Releases the client's connections whether or not the request succeeded.
						httpclient.getConnectionManager().shutdown();
					}
				}
			}
			finally
			{
				// Parsing runs even after a network failure; with an empty resultJSON the
				// JSONObject constructor throws a JSONException, which is caught at the end.
				if(showAdvancedComments)
				{
					System.out.println("Resulting JSON: " + resultJSON);
				}
				try 
				{
					// Expects
					// {"ServData":[{"ReturnMsgNo":…,"ReturnMsg":…,"MyGameId":…,"VerifyCode":…}]}
					// and reads only the first row; a missing key throws a JSONException.
					final JSONObject response 		= new JSONObject(resultJSON);
					final JSONArray rows 			= response.getJSONArray("ServData");
					JSONObject row 					= rows.getJSONObject(0);
					
					if(showComments)
					{
						System.out.println("Return Message: " + row.getString("ReturnMsgNo"));
						System.out.println("ReturnMsg: " + row.getString("ReturnMsg"));
						
						if(showAdvancedComments)
						{
							System.out.println("MyGameId: " + row.getString("MyGameId"));
							System.out.println("VerifyCode: " + row.getString("VerifyCode"));
						}
					}
					
					// Only the exact text "Success" counts as success; any other message leaves
					// the ID unset.
					if(row.getString("ReturnMsg").equals("Success"))
					{
						myGameID = row.getString("MyGameId");
						hasmyGameID = true;
						verifyCode = row.getString("VerifyCode");
					}
					else
					{
						if(showComments)
						{
							System.out.println("Error! Could not Obtain MyGameID");
						}
						verifyCode = row.getString("VerifyCode");
					}
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * A started Thread cannot be started again, so callUniqueTransaction assigns a fresh Thread
	 * with the same body here before each first-use purchase.
	 */
	private Thread callUniqueProcessHelper = new Thread(){
		public void run() 
		{
			
			if(Paymode.equals("2"))
			{
				String encodedName = "";
					
					try 
					{
						encodedName 							= URLEncoder.encode(transaction.ProductDesc, "UTF-8");
					} 
					catch (UnsupportedEncodingException e) 
					{
						e.printStackTrace();
					}
					
					// Encoding comes before lowercasing, so "Gold Pack" becomes "Gold+Pack" and
					// then "gold+pack"; the same text later goes into both the hash and the URL.
					encodedName 								= encodedName.toLowerCase(Locale.getDefault());

					transaction.ProductDesc						= encodedName;
					
					
				String loadedURL;
					
				// Runs off the UI thread, so the panel switch is posted to the Handler.
				handler.post(start_ProgressLoading);
					
				// Waits until the lookup has answered, whatever its answer
				try
				{
					getMyCardID.join();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
					
				handler.post(finish_ProgressLoading);
					
				// Built only after the join, so hasmyGameID is settled; if the lookup failed this
				// is the empty string.
				loadedURL = getMode2Transaction(domain + loginToBilling);
				
				// The WebView is used only from the Handler's thread, so the load is posted there.
				handler.post(new Runnable()
				{
					public void run()
					{
						billingPlayer.loadUrl(loadedURL);
					}
				});
				if(showComments)
				{
					System.out.println("Server: URL " + getMode2Transaction(domain + loginToBilling) );
				}
			}
		
			// Clears the flag so the second-use branch of callUniqueTransaction may proceed.
			threadAlive = false;
	    }		
	};

	// Initialize all the Variables and View Menus
	public void initializeSettings()
	{
		transaction			= new Transaction();
		device				= new DeviceInformation(connectedActivity);
		
		// findViewById finds these views because the constructor has already placed the layout in
		// the content view.
		flipper				= (ViewFlipper) connectedActivity.findViewById(R.id.flipper);
		
		mygameButton		= (ImageView) connectedActivity.findViewById(R.id.mainButton);
		menuReturn 			= (ImageView) connectedActivity.findViewById(R.id.returnButtonSL1);
		menuBilling			= (ImageView) connectedActivity.findViewById(R.id.billingButton);

		billingReturn 		= (ImageView) connectedActivity.findViewById(R.id.returnButtonBilling);
		billingRefresh		= (ImageView) connectedActivity.findViewById(R.id.refreshButton);
		billingExit			= (ImageView) connectedActivity.findViewById(R.id.exitButton);
		billingMainMenu		= (ImageView) connectedActivity.findViewById(R.id.returnMainMenu);

		mygame_menu 		= (RelativeLayout) connectedActivity.findViewById(R.id.selectionLayer1); 
		billingWindow		= (RelativeLayout) connectedActivity.findViewById(R.id.billingWindow);
		myGameBar 		    = (RelativeLayout) connectedActivity.findViewById(R.id.myGameBar);
		billingPlayer 		= (WebView) connectedActivity.findViewById(R.id.billingPlayer);
		
		progressLoading 	= (RelativeLayout) connectedActivity.findViewById(R.id.progressLoading);
		
		if (Paymode.equals("2") )
		{
			mygameButton.setVisibility(View.INVISIBLE);
		}
		
		// ImageView.setAlpha(int) takes 0–255, so 250 is almost fully opaque.
		mygameButton.setAlpha(250);
		// Raises the bar above its siblings in its parent's drawing order.
		myGameBar.bringToFront();
	}

	/**
	 * Returns "" until the lookup has succeeded. The parameter shadows the field; callers pass the
	 * host plus a path, and the query is appended to it.
	 */
	public String getMode1Transaction(String domain)
	{
		String temploginToBillingConcatenated1 = "";
		
		if(hasmyGameID)
		{
			String encodedCharacterName 							= "";
			String encodedRealmName 								= "";
			String hashedSecurityKey 								= "";

			try 
			{
				encodedCharacterName 								= URLEncoder.encode(connection.Character_Name, "UTF-8");
				encodedRealmName 									= URLEncoder.encode(connection.Realm_Name, "UTF-8");
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
			
			// Lowercasing after encoding turns escapes such as "%2F" into "%2f"; the lowercased
			// text is used for both the key and the URL, so they stay consistent.
			encodedCharacterName 									= encodedCharacterName.toLowerCase(Locale.getDefault());
			encodedRealmName 										= encodedRealmName.toLowerCase(Locale.getDefault());

			// Plain concatenation with no separators; the trailing "1" is the pay mode, so the
			// same fields give a different hash than in pay mode 2.
			String loginToBillingSecurityKey1 						= connection.CompanySecurityKey 		+
																		connection.CP_TxID 					+
																		connection.Game_ID 					+
																		connection.Realm_ID 					+
																		encodedRealmName 							+
																		connection.Character_ID 				+
																		encodedCharacterName 					+
																		myGameID 								+
																		"1";
			
			try 
			{
				hashedSecurityKey 										= DeviceInformation.SHA1(loginToBillingSecurityKey1);
			} 
			catch (NoSuchAlgorithmException e) 
			{
				e.printStackTrace();
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}

			// With CP_TxID "T1" and Game_ID "G" this reads
			// "…parameterCollector.aspx?Cp_TxID=T1&Game_ID=G&…&Amount=&Paymode=1&…&ProductDesc=&SecurityKey=…".
			// Amount and ProductDesc are empty in this mode, and SecurityKey is empty if hashing
			// threw.
			temploginToBillingConcatenated1 						= domain						+
																				"Cp_TxID=" 				+ connection.CP_TxID 		+
																				"&Game_ID=" 			+ connection.Game_ID 	+
																				"&Realm_ID="			+ connection.Realm_ID 	+
																				"&Realm_Name=" 		+ encodedRealmName 			+
																				"&Character_ID=" 		+ connection.Character_ID +
																				"&Character_Name=" 	+ encodedCharacterName 		+
																				"&Amount=" 				+												
																				"&Paymode=" 			+ "1" 						+
																				"&MyGameID=" 			+ myGameID 					+
																				"&ProductDesc=" 			+ ""						+
																				"&SecurityKey=" 		+ hashedSecurityKey;
			
			if(showAdvancedComments)
			{
				System.out.println("Hashed Security Key 1   : " + hashedSecurityKey);
				System.out.println("Login To Billing 1      : " + temploginToBillingConcatenated1);
			}
		}
		return temploginToBillingConcatenated1;
	}
	

	
	/**
	 * Same scheme as pay mode 1, plus NTD and ProductDesc in both the hashed text and the query.
	 * ProductDesc is used as stored, already encoded by callUniqueTransaction, and is not encoded
	 * again here.
	 */
	public String getMode2Transaction(String domain)
	{
		String loginToBillingConcatenated 							= "";
		
		if(hasmyGameID)
		{
			
			String encodedCharacterName 							= "";
			String encodedRealmName 								= "";
			String hashedSecurityKey 								= "";

			try 
			{
				encodedCharacterName 								= URLEncoder.encode(connection.Character_Name, "UTF-8");
				encodedRealmName 									= URLEncoder.encode(connection.Realm_Name, "UTF-8");
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
			encodedCharacterName 									= encodedCharacterName.toLowerCase(Locale.getDefault());
			encodedRealmName 										= encodedRealmName.toLowerCase(Locale.getDefault());

			// Key order: company key, CP_TxID, Game_ID, Realm_ID, realm name, Character_ID,
			// character name, ID, "2", amount, description.
			String loginToBillingSecurityKey						= connection.CompanySecurityKey		+
																		connection.CP_TxID 					+
																		connection.Game_ID 					+
																		connection.Realm_ID 					+
																		encodedRealmName 							+
																		connection.Character_ID 				+
																		encodedCharacterName 					+
																		myGameID 								+
																		"2" 									+
																		transaction.NTD 						+
																		transaction.ProductDesc;
			
			try 
			{
				hashedSecurityKey 										= DeviceInformation.SHA1(loginToBillingSecurityKey);
			} 
			catch (NoSuchAlgorithmException e) 
			{
				e.printStackTrace();
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}

			loginToBillingConcatenated 								= domain						+
																				"Cp_TxID=" 				+ connection.CP_TxID 		+
																				"&Game_ID=" 			+ connection.Game_ID 	+
																				"&Realm_ID="			+ connection.Realm_ID 	+
																				"&Realm_Name=" 		+ encodedRealmName 		+
																				"&Character_ID=" 		+ connection.Character_ID 	+
																				"&Character_Name=" 	+ encodedCharacterName 		+
																				"&Amount=" 				+ transaction.NTD 		+													
																				"&Paymode=" 			+ "2" 						+
																				"&MyGameID=" 			+ myGameID 						+
																				"&ProductDesc=" 		+ transaction.ProductDesc		+
																				"&SecurityKey=" 		+ hashedSecurityKey;
			
			if(showAdvancedComments)
			{
				System.out.println("Hashed Security Key 2: " + hashedSecurityKey);
				System.out.println("Login To Billing: " + loginToBillingConcatenated);
			}
		}
		return loginToBillingConcatenated;
	}

	//Called to Set the Focus for the WebView's Interaction
	private void setFocus()
	{
		billingPlayer.setClickable(true);
		billingPlayer.setFocusable(true);
		billingPlayer.setFocusableInTouchMode(true);
		billingPlayer.setHapticFeedbackEnabled(true);
		billingPlayer.requestFocus(View.FOCUS_DOWN);
		billingPlayer.requestFocusFromTouch();
	}
	
	//Allows you to Play with Functions of the WebView
	public void initializeWebPlayer()
	{
		// Exposes this object to page scripts under the name "JSInterface"; that needs JavaScript,
		// which is turned on next.
		JavascriptInterface jsInterface 					= new JavascriptInterface(connectedActivity);
		billingPlayer.addJavascriptInterface(jsInterface, "JSInterface");
		billingPlayer.getSettings().setJavaScriptEnabled(true);
		billingPlayer.getSettings().setBuiltInZoomControls(true);
		billingPlayer.setWebChromeClient(new WebChromeClient());
		
				
		// Together with the wide viewport, this lays out the page at its full width scaled to fit
		// the screen.
		billingPlayer.getSettings().setLoadWithOverviewMode(true);
		billingPlayer.getSettings().setUseWideViewPort(true);
		
		
		
		
		
		// Requests focus on press and release so that form fields in the billing page receive
		// keyboard input.
		billingPlayer.setOnTouchListener(new View.OnTouchListener() 
		{ 
			@Override 
			public boolean onTouch(View v, MotionEvent event) 
			{ 
			    switch (event.getAction()) 
			    { 
			        case MotionEvent.ACTION_DOWN: 
			        case MotionEvent.ACTION_UP: 
			            if (!v.hasFocus()) 
			            { 
			                v.requestFocus(); 
			            } 
			            break; 
			    } 
			    // Returning false lets the WebView still handle the touch itself.
			    return false; 
			}
			
		});
		setFocus();
		
		
		billingPlayer.setWebViewClient(new WebViewClient()
		{
			// Loads every navigation in this WebView and returns true. A navigation that starts
			// before the current page finished is marked as a redirect.
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
	            if(!loadingFinished)
	            {
	            	redirect = true;
	            }

	            loadingFinished = false;
	        
	            //Lets WebView resize to the Device Screen Size
	            view.getSettings().setLoadWithOverviewMode(true);
	            view.getSettings().setUseWideViewPort(true);
	            view.loadUrl(url);
	            
                return true;

	        }

	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) 
	        {
	            // The progress overlay stays visible until onPageFinished decides the final page
	            // is done.
	            loadingFinished = false;
	            progressLoading.setVisibility(View.VISIBLE);
	        }
	        
	        @Override
            public void onPageFinished(WebView view, String url)
	        {
	        	// Trace: page A starts (loadingFinished false) and redirects to B (redirect true).
	        	// A finishes: loadingFinished stays false and redirect is reset, so the overlay
	        	// stays. B finishes: loadingFinished becomes true and the overlay is hidden.
	        	setFocus();
	            if(!redirect)
	            {
	            	loadingFinished = true;
	            }
	            
	            if(loadingFinished)
	            {
	            	if(!redirect)
	            	{
	            		progressLoading.setVisibility(View.INVISIBLE);
	            	}
	            	else
	            	{
	            		redirect = false;
	            	}
	            }
	            else
	            {
	            	redirect = false;
	            }
	            
	        }
		});
	}
	
	//Initializes Listeners to Buttons for Actions
	public void initializeButtons()
	{
		// Rebuilds the mode 1 URL on every click, because the ID may have arrived since the last
		// build.
		mygameButton.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View view) 
			{
				flipper.setInAnimation(connectedActivity, R.anim.in_from_left);
				flipper.setOutAnimation(connectedActivity, R.anim.out_to_right);
				ModeOneLogin = getMode1Transaction(domain + loginToBilling);
				billingPlayer.loadUrl(ModeOneLogin);
				flipper.showNext();
			}
		});
		// Shows the next panel without loading anything, keeping whatever page is already in the
		// WebView.
		menuBilling.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View view) 
			{
				flipper.setInAnimation(connectedActivity, R.anim.in_from_left);
				flipper.setOutAnimation(connectedActivity, R.anim.out_to_right);
				// Clearing the history stops goBack from returning to pages from an earlier visit.
				billingPlayer.clearHistory();
				flipper.showNext();
			}
		});
		
		menuReturn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{
				flipper.setInAnimation(connectedActivity, R.anim.in_from_right);
				flipper.setOutAnimation(connectedActivity, R.anim.out_to_left);
				billingPlayer.clearHistory();
				ModeOneLogin = getMode1Transaction(domain + loginToBilling);
				billingPlayer.loadUrl(ModeOneLogin);
				// Gives up WebView focus while leaving the billing panel.
				billingPlayer.setFocusable(false);
				billingPlayer.clearFocus();
				flipper.showPrevious();
			}
			
		});
		
		billingReturn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view) 
			{
				// Steps back in the WebView's history; when there is none, nothing changes.
				billingPlayer.goBack();
			}
			
		});
		
		billingRefresh.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view) 
			{
				billingPlayer.reload();
			}
			
		});
		
		billingExit.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view) 
			{

				// Blanks the current page before leaving the panel.
				billingPlayer.clearView();
				
				// Pay mode 2 jumps straight to the first panel; pay mode 1 reloads the login page
				// and steps back one panel.
				if (Paymode.equals("2"))
				{
					flipper.setInAnimation(connectedActivity, R.anim.in_from_right);
					flipper.setOutAnimation(connectedActivity, R.anim.out_to_left);
					billingPlayer.clearHistory();
					flipper.setDisplayedChild(0);
				}
				else
				{
					flipper.setInAnimation(connectedActivity, R.anim.in_from_right);
					flipper.setOutAnimation(connectedActivity, R.anim.out_to_left);
					billingPlayer.clearHistory();
					ModeOneLogin = getMode1Transaction(domain + loginToBilling);
					billingPlayer.loadUrl(ModeOneLogin);
					flipper.showPrevious();
				}
			}
			
		});
		
		billingMainMenu.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view) 
			{

				if (Paymode.equals("2"))
				{
					if(showAdvancedComments)
					{
						System.out.println("Paymode 2: Main Menu");
					}
					billingPlayer.loadUrl(getMode2Transaction(domain + MainMenuURL));
				}
				else
				{
					if(showAdvancedComments)
					{
						System.out.println("Paymode 1: Main Menu");
					}
					billingPlayer.loadUrl(getMode1Transaction(domain + MainMenuURL));
				}
			}
			
		});
	}
	
	// Switch the flipper to and from the loading screen
	final Runnable start_ProgressLoading 				= new Runnable()
	{
		public void run() 
		{
			flipper.setDisplayedChild(3);
	    }
	};
	final Runnable finish_ProgressLoading				= new Runnable()
	{
		public void run() 
		{
			flipper.setInAnimation(connectedActivity, R.anim.in_from_right);
			flipper.setOutAnimation(connectedActivity, R.anim.out_to_left);
			flipper.setDisplayedChild(2);
		}
	};

	// Can be called by a button to pass Parameters without the User Entering Anything
	public void callUniqueTransaction(int NTD, String ProductDescription)
	{
		// Focus is requested up front so the billing page can take input as soon as it shows.
		setFocus();
		// This is the first time the User is calling MyCard WebView
		
		if(!hasmyGameID)
		{
			// When offline on first use, only a long toast is shown and no state changes.
			if(isNetworkAvailable())
			{
				// A worker that is still running is left alone, and the call is ignored.
				if(!callUniqueProcessHelper.isAlive())
				{
					
					// Drops the finished Thread object before a new one is assigned below.
					if(!threadAlive)
					{
						callUniqueProcessHelper.interrupt();
						callUniqueProcessHelper			= null;
					}
					
					// The integer amount becomes text, for example 150 → "150".
					transaction.NTD 						= NTD + "";
					transaction.ProductDesc 				= ProductDescription;
							
					// Set before start, so a call made while the worker runs is ignored by
					// whichever branch it takes.
					threadAlive = true;
					// A fresh Thread is needed because a Thread can be started only once; its body
					// repeats the mode 2 flow: encode, show loading, wait for the lookup, then
					// load.
					callUniqueProcessHelper = new Thread()
					{
						public void run() 
						{
							if(Paymode.equals("2"))
							{
								String encodedName = "";
									
									try 
									{
										encodedName 							= URLEncoder.encode(transaction.ProductDesc, "UTF-8");
									} 
									catch (UnsupportedEncodingException e) 
									{
										e.printStackTrace();
									}
									
									encodedName 								= encodedName.toLowerCase(Locale.getDefault());
				
									transaction.ProductDesc						= encodedName;

								String loadedURL;
								
								// Panel 3 is shown while the worker waits in join on the lookup
								// thread.
								handler.post(start_ProgressLoading);
									
								// Waits until the lookup has answered, whatever its answer
								try
								{
									getMyCardID.join();
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
									
								handler.post(finish_ProgressLoading);
									
								// Empty when the lookup failed, so the WebView is given an empty
								// URL.
								loadedURL = getMode2Transaction(domain + loginToBilling);
								
								handler.post(new Runnable()
								{
									public void run()
									{
										billingPlayer.loadUrl(loadedURL);
									}
								});
								if(showComments)
								{
									System.out.println("Server: URL " + getMode2Transaction(domain + loginToBilling) );
								}
							}
							threadAlive = false;
					    }		
							
					};
					// Runs concurrently with the caller; the caller returns at once.
					callUniqueProcessHelper.start();
				}
			}
			else
			{
				Toast.makeText(connectedActivity.getApplicationContext(), "網路尚未連線.請連上網路後再繼續交易", Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// With the ID already known there is nothing to wait for, so this branch runs on the
			// caller's thread. When offline it does nothing, with no toast.
			if(isNetworkAvailable())
			{
				if(!threadAlive)
				{
					System.out.println("Coming out second time");
					transaction.NTD 									= NTD + "";
					transaction.ProductDesc 							= ProductDescription;
					
					// Only pay mode 2 loads a page; in pay mode 1 the amount and description are
					// stored but nothing else happens.
					if(Paymode.equals("2"))
					{
						String encodedName = "";
						
						try 
						{
							encodedName 								= URLEncoder.encode(transaction.ProductDesc, "UTF-8");
						} 
						catch (UnsupportedEncodingException e) 
						{
							e.printStackTrace();
						}
						
						// Same encoding as on first use, so the hash and the URL see identical
						// text.
						encodedName 									= encodedName.toLowerCase(Locale.getDefault());

						transaction.ProductDesc							= encodedName;
						
						flipper.setInAnimation(connectedActivity, R.anim.in_from_right);
						flipper.setOutAnimation(connectedActivity, R.anim.out_to_left);
						flipper.setDisplayedChild(2);
						
						billingPlayer.loadUrl(getMode2Transaction(domain + loginToBilling));
					
						if(showComments)
						{
							System.out.println("Server: URL " + getMode2Transaction(domain + loginToBilling) );
						}
					}	
				}
			}
		}	
		
	}

	// Called to Change the Mode. Puts either myGame Transaction button or Menu
	public void changeMode(String Paymode)
	{
		// Only "1" makes the button visible; other values leave its visibility as it is.
		this.Paymode			= Paymode;

		if (Paymode.equals("1") )
			mygameButton.setVisibility(View.VISIBLE);
	}

	// Called to set the CP_TxID
	public void changeCP_TxID(String CP_TxID)
	{
		// Takes effect at the next URL build; pages already loaded keep the old value, and the
		// same holds for the setters below.
		connection.CP_TxID				= CP_TxID;
	}

	// Called to set the Realm_ID
	public void changeRealm_ID(String Realm_ID)
	{
		connection.Realm_ID				= Realm_ID;
	}

	// Called to set the Realm_Name
	public void changeRealm_Name(String Realm_Name)
	{
		connection.Realm_Name				= Realm_Name;
	}

	// Called to set the Character_ID
	public void changeCharacter_ID(String Character_ID)
	{
		connection.Character_ID			= Character_ID;
	}

	// Called to set the Character_Name
	public void changeCharacter_Name(String Character_Name)
	{
		connection.Character_Name		= Character_Name;
	}

	// Called to set the CompanySecurityKey
	public void changeCompanySecurityKey(String CompanySecurityKey)
	{
		connection.CompanySecurityKey	= CompanySecurityKey;
	}

	// Called to see if Access is Available
	public boolean isNetworkAvailable() 
	{
	    // True only when there is an active network that is both available and connected; with no
	    // active network the null check short-circuits to false.
	    ConnectivityManager cm = (ConnectivityManager) connectedActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected())
	    {
	       return true;
	    }
	    return false;
	}
}
