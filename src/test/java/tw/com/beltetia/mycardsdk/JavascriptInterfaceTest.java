/*
 * Tests the bridge object that MyCardActivity registers on its WebView under the name JSInterface.
 * Both bridge methods must carry the WebView's annotation so page script can call them.
 * getEmailAddress gives the name of an address account, and openBarCodeReader starts the scan
 * activity for a result.
 */
package tw.com.beltetia.mycardsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowActivity;

// The "JSInterface" bridge that the billing pages' script calls
@RunWith(RobolectricTestRunner.class)
public class JavascriptInterfaceTest
{
	@Test
	public void bridgeGivesTheLastEmailAccountAndOpensTheScanner() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MyCardActivity myCard = new MyCardActivity(activity);
		// The bridge is fetched from the shadow WebView rather than built, so the test uses the
		// very instance the activity wired up.
		JavascriptInterface bridge = (JavascriptInterface) shadowOf(myCard.billingPlayer).getJavascriptInterface("JSInterface");
		for (String name : new String[] {"getEmailAddress", "openBarCodeReader"})
		{
			// Without this annotation the WebView hides a method from page script on newer API
			// levels.
			assertTrue(name, JavascriptInterface.class.getMethod(name).isAnnotationPresent(android.webkit.JavascriptInterface.class));
		}

		// With no accounts it gives an empty string, not null.
		assertEquals("", bridge.getEmailAddress());
		ShadowAccountManager accounts = shadowOf(AccountManager.get(activity));
		accounts.addAccount(new Account("first@example.com", "com.example"));
		accounts.addAccount(new Account("last@example.com", "com.example"));
		accounts.addAccount(new Account("player one", "com.example.game"));
		// The answer is the later of the two addresses, even though a non-address account was
		// added after it.
		assertEquals("last@example.com", bridge.getEmailAddress());

		bridge.openBarCodeReader();
		ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		// The request code must equal CameraTestActivityID so the scan result can be matched when
		// it returns.
		assertEquals(JavascriptInterface.CameraTestActivityID, scan.requestCode);
	}
}
