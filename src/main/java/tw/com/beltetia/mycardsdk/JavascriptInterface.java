/*
 * Exposes two methods to JavaScript in a WebView, acting through the Activity given at
 * construction: one starts an external barcode scanner, and the other reads an email address from
 * the device accounts.
 */
package tw.com.beltetia.mycardsdk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.util.Patterns;

import java.util.regex.Pattern;

public class JavascriptInterface {
	private Activity activity;
	
	public static final int  CameraTestActivityID = 1982;
	
	public JavascriptInterface(Activity activity) {		
		this.activity = activity;
	}

	@android.webkit.JavascriptInterface
	public void openBarCodeReader() {
		// The device's barcode scanner answers the host Activity's onActivityResult
		activity.startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), CameraTestActivityID);
	}
	
	@android.webkit.JavascriptInterface
	public String getEmailAddress() {
		String strEmail = "";


		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(activity).getAccounts();

		// Later matches overwrite earlier ones, so the last account whose name matches the email
		// pattern wins; if none match, "" is returned.
		for (Account account : accounts) {
		    if (emailPattern.matcher(account.name).matches()) {
		         strEmail = account.name;
		    }
		}
		
		return strEmail;
	}
}
