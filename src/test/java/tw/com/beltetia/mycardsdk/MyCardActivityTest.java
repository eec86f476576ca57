/*
 * Drives MyCardActivity as a host game would, inside a plain Robolectric activity. The constructor
 * attaches the overlay views and starts a member-id lookup on another thread. Billing links are
 * built from the Connection order fields. Tests that need the lookup poll its fields from the test
 * thread. Main-thread work posted by the payment thread runs only when the test steps the main
 * looper, so the order of waiting and idling matters.
 */
package tw.com.beltetia.mycardsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

// The SDK as a game runs it; the lookup is answered by stubs/PaymentServer.java
@RunWith(RobolectricTestRunner.class)
public class MyCardActivityTest
{
	/**
	 * This is the base of every billing link the activity builds, and the asserts compare whole
	 * links against it.
	 */
	static final String 				DOMAIN 		= "https://mobile.payment.example/";

	Activity 							activity;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The content view then holds this FrameLayout, so a child count of two means one overlay
		// was added.
		activity.setContentView(new FrameLayout(activity));
	}

	// Waits up to 20 s for another thread's work
	static void waitUntil(String what, BooleanSupplier done) throws InterruptedException
	{
		// 1000 rounds of 20 ms sleep make the 20 s limit.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(20);
		}
		// The condition is checked once more after the loop, so a late finish still passes and a
		// timeout fails with the message what.
		assertTrue(what, done.getAsBoolean());
	}

	// Waits until the member-id lookup has answered
	static MyCardActivity lookedUp(MyCardActivity myCard) throws InterruptedException
	{
		// The lookup is taken as answered once verifyCode is non-empty.
		waitUntil("the lookup answered", () -> !myCard.verifyCode.isEmpty());
		return myCard;
	}

	/**
	 * Fills every order field that the signed link uses. Game_ID is set on connection directly,
	 * while the rest go through the change methods.
	 */
	static void setOrder(MyCardActivity myCard)
	{
		myCard.connection.Game_ID = "G7";
		myCard.changeCP_TxID("TX1");
		myCard.changeRealm_ID("R2");
		myCard.changeRealm_Name("East Realm");
		myCard.changeCharacter_ID("C3");
		myCard.changeCharacter_Name("Hero One");
		myCard.changeCompanySecurityKey("SECRET");
	}

	@Test
	public void overlayIsAttachedOnceAndWired()
	{
		MyCardActivity myCard = new MyCardActivity(activity);
		// A second instance on the same activity must not add a second overlay.
		new MyCardActivity(activity);

		ViewGroup content = activity.findViewById(android.R.id.content);
		assertEquals(2, content.getChildCount());
		for (View view : new View[] {myCard.flipper, myCard.mygameButton, myCard.menuReturn, myCard.menuBilling,
			myCard.billingReturn, myCard.billingRefresh, myCard.billingExit, myCard.billingMainMenu,
			myCard.mygame_menu, myCard.billingWindow, myCard.myGameBar, myCard.progressLoading})
		{
			assertTrue(view.getParent() != null);
		}
		// The floating main button starts hidden, and only paymode 1 shows it.
		assertEquals(View.INVISIBLE, myCard.mygameButton.getVisibility());
		assertTrue(myCard.billingPlayer.getSettings().getJavaScriptEnabled());
		ShadowWebView web = shadowOf(myCard.billingPlayer);
		assertTrue(web.getJavascriptInterface("JSInterface") instanceof JavascriptInterface);
		assertTrue(web.getWebViewClient() != null);
	}

	@Test
	public void lookupGivesTheDeviceItsMemberId() throws Exception
	{
		MyCardActivity myCard = lookedUp(new MyCardActivity(activity));

		assertTrue(myCard.hasmyGameID);
		assertFalse(myCard.myGameID.isEmpty());
		// verifyCode equals the device's getSHA1Hash of the two lookup keys.
		assertEquals(myCard.device.getSHA1Hash("KEY1_PLACEHOLDER", "KEY2_PLACEHOLDER"), myCard.verifyCode);
	}

	@Test
	public void lookupWithAnEmptyDeviceIdGivesNoMemberId() throws Exception
	{
		// With an empty device id the lookup answers with an error row whose MyGameId is empty.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("");
		MyCardActivity myCard = lookedUp(new MyCardActivity(activity));

		assertFalse(myCard.hasmyGameID);
		assertEquals("", myCard.myGameID);
	}

	@Test
	public void noNetworkShowsTheToastAndLoadsNothing()
	{
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		MyCardActivity myCard = new MyCardActivity(activity);

		// The payment is refused before any page loads, and the no-network toast is its only
		// visible result.
		myCard.callUniqueTransaction(150, "Gold Pack");
		assertEquals("網路尚未連線.請連上網路後再繼續交易", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(myCard.billingPlayer).getLastLoadedUrl());
	}

	@Test
	public void networkMustBeActiveAvailableAndConnected()
	{
		MyCardActivity myCard = new MyCardActivity(activity);
		ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);

		assertTrue(myCard.isNetworkAvailable());
		// CONNECTING is not enough, because the network must be connected.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
			ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
		assertFalse(myCard.isNetworkAvailable());
		// A connected network reported as not available also counts as no network.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.CONNECTED));
		assertFalse(myCard.isNetworkAvailable());
	}

	@Test
	public void fixedAmountPaymentWaitsForTheMemberIdThenOpensTheBillingWindow() throws Exception
	{
		MyCardActivity myCard = new MyCardActivity(activity);
		setOrder(myCard);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		ShadowWebView web = shadowOf(myCard.billingPlayer);

		myCard.callUniqueTransaction(150, "Gold Pack");
		// Child 3 is the loading screen shown while the member id is awaited. Each round either
		// runs one queued main-thread task or sleeps while the lookup thread works.
		for (int i = 0; i < 1000 && myCard.flipper.getDisplayedChild() != 3; i++)
		{
			if (main.isIdle())
			{
				Thread.sleep(20);
			}
			else
			{
				main.runOneTask();
			}
		}
		assertEquals(3, myCard.flipper.getDisplayedChild());

		waitUntil("the payment thread ended", () -> !myCard.threadAlive);
		assertNull(web.getLastLoadedUrl()); // the WebView is only used on the main thread
		// Running the queued tasks switches to child 2, the billing window, and loads the link.
		main.idle();
		assertEquals(2, myCard.flipper.getDisplayedChild());
		// SecurityKey input: the key, then the order values lowercased with spaces as +, then the
		// member id. Paymode 2 comes before amount 150 here, unlike in the link, and the product
		// comes last. Nothing separates the parts.
		String signed = "SECRETTX1G7R2east+realmC3hero+one" + myCard.myGameID + "2150gold+pack";
		assertEquals(DOMAIN + "Billing_UnL/parameterCollector.aspx?Cp_TxID=TX1&Game_ID=G7&Realm_ID=R2"
			+ "&Realm_Name=east+realm&Character_ID=C3&Character_Name=hero+one&Amount=150&Paymode=2&MyGameID="
			+ myCard.myGameID + "&ProductDesc=gold+pack&SecurityKey=" + DeviceInformation.SHA1(signed),
			web.getLastLoadedUrl());

		// In paymode 2, exit from billing goes back to child 0.
		myCard.billingExit.performClick();
		assertEquals(0, myCard.flipper.getDisplayedChild());
		// With the member id already known, a second payment goes straight to the billing window
		// without stepping the looper.
		myCard.callUniqueTransaction(300, "Gems");
		assertEquals(2, myCard.flipper.getDisplayedChild());
		assertTrue(web.getLastLoadedUrl().contains("&Amount=300&Paymode=2&MyGameID=" + myCard.myGameID + "&ProductDesc=gems&"));
		// Main menu loads the MobileSDK page with the same order fields and the current paymode.
		myCard.billingMainMenu.performClick();
		assertTrue(web.getLastLoadedUrl().startsWith(DOMAIN + "MobileSDK?Cp_TxID=TX1&"));
		assertTrue(web.getLastLoadedUrl().contains("&Paymode=2&"));
	}

	@Test
	public void firstPaymentEndsItsLoadingScreenWhenTheLookupFails() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("");
		MyCardActivity myCard = new MyCardActivity(activity);

		myCard.callUniqueTransaction(150, "Gold Pack");
		waitUntil("the payment thread ended", () -> !myCard.threadAlive);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(myCard.hasmyGameID);
		// The test only requires that the loading screen is left; which child is shown afterwards
		// is not pinned.
		assertTrue(myCard.flipper.getDisplayedChild() != 3);
	}

	@Test
	public void menuFlowAndToolbarInPaymodeOne() throws Exception
	{
		MyCardActivity myCard = lookedUp(new MyCardActivity(activity));
		setOrder(myCard);
		myCard.changeMode("1");
		assertEquals(View.VISIBLE, myCard.mygameButton.getVisibility());
		ShadowWebView web = shadowOf(myCard.billingPlayer);
		// The paymode-1 link leaves Amount and ProductDesc empty, and it is kept to compare later
		// loads against.
		String modeOne = myCard.getMode1Transaction(DOMAIN + "Billing_UnL/parameterCollector.aspx?");
		assertTrue(modeOne.contains("&Amount=&Paymode=1&MyGameID=" + myCard.myGameID + "&ProductDesc=&"));

		// The main button opens the menu, child 1, and loads the paymode-1 link.
		myCard.mygameButton.performClick();
		assertEquals(1, myCard.flipper.getDisplayedChild());
		assertEquals(modeOne, web.getLastLoadedUrl());
		myCard.menuBilling.performClick();
		assertEquals(2, myCard.flipper.getDisplayedChild());

		// With back history, the return button calls goBack once on the WebView.
		web.setCanGoBack(true);
		myCard.billingReturn.performClick();
		assertEquals(1, web.getGoBackInvocations());
		myCard.billingRefresh.performClick();
		assertEquals(1, web.getReloadInvocations());
		myCard.billingMainMenu.performClick();
		assertTrue(web.getLastLoadedUrl().startsWith(DOMAIN + "MobileSDK?Cp_TxID=TX1&"));
		assertTrue(web.getLastLoadedUrl().contains("&Paymode=1&"));

		// In paymode 1, exit returns to the menu and loads the paymode-1 link again, rather than
		// going to child 0.
		myCard.billingExit.performClick();
		assertEquals(1, myCard.flipper.getDisplayedChild());
		assertEquals(modeOne, web.getLastLoadedUrl());
		// Another page is loaded first, so the next assert shows that return loads the paymode-1
		// link again.
		myCard.billingPlayer.loadUrl("about:blank");
		myCard.menuReturn.performClick();
		assertEquals(0, myCard.flipper.getDisplayedChild());
		assertEquals(modeOne, web.getLastLoadedUrl());

		// The main button pressed before the lookup has answered has no link yet: return and exit build it
		myCard.hasmyGameID = false;
		myCard.mygameButton.performClick();
		myCard.hasmyGameID = true;
		myCard.menuReturn.performClick();
		assertEquals(modeOne, web.getLastLoadedUrl());
		myCard.hasmyGameID = false;
		myCard.mygameButton.performClick();
		myCard.hasmyGameID = true;
		myCard.menuBilling.performClick();
		myCard.billingExit.performClick();
		assertEquals(modeOne, web.getLastLoadedUrl());
	}

	@Test
	public void progressOverlayShowsWhilePagesLoad()
	{
		MyCardActivity myCard = new MyCardActivity(activity);
		// This is the client the activity set, so its callbacks are called directly.
		WebViewClient client = shadowOf(myCard.billingPlayer).getWebViewClient();

		client.onPageStarted(myCard.billingPlayer, "https://a.example/", null);
		assertEquals(View.VISIBLE, myCard.progressLoading.getVisibility());
		// The client loads the requested link in the same WebView itself and returns true.
		assertTrue(client.shouldOverrideUrlLoading(myCard.billingPlayer, "https://b.example/"));
		assertEquals("https://b.example/", shadowOf(myCard.billingPlayer).getLastLoadedUrl());
		client.onPageFinished(myCard.billingPlayer, "https://a.example/");
		// Finishing page a after the view was sent on to b must not hide the overlay; only b's own
		// start and finish hide it.
		assertEquals(View.VISIBLE, myCard.progressLoading.getVisibility());
		client.onPageStarted(myCard.billingPlayer, "https://b.example/", null);
		client.onPageFinished(myCard.billingPlayer, "https://b.example/");
		assertEquals(View.INVISIBLE, myCard.progressLoading.getVisibility());
	}
}
