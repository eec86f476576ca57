/*
 * Gathers the device's telephony and build identity once, in the constructor, and keeps it in
 * fields that the other methods read. When the telephony manager yields an IMEI, that value is the
 * device id; otherwise a 15-character string made from build property lengths is used. getDeviceID
 * returns whichever applies, and getSHA1Hash joins two caller keys around it with "|" and returns
 * the lowercase hex SHA-1 of the result.
 */
package tw.com.beltetia.mycardsdk;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceInformation {
	
	int            BuildVersionSDK;
	String         DeviceSoftwareVersion;
	String         CountryCode;
	String         NetworkOperator;
	String         SimSerial;
	String         IMEI;
	String         Manufacturer;
	String         Brand;
	String         Model;
	String         TabletLogin;
	boolean showComments = false;
	
	/**
	 * True only when getDeviceId returned a non-null value; getDeviceID and getSHA1Hash both use
	 * it to choose IMEI over TabletLogin.
	 */
	Boolean hasIMEI = false;
	
	
	public  DeviceInformation(Context ctx) {
		
        TelephonyManager mngr = (TelephonyManager) ctx.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE); 

        // getDeviceId may return null, and without leave to read the phone's identity it and the
        // other identity calls throw SecurityException. In either case hasIMEI stays false and
        // TabletLogin is used as the device id instead.
        try {
        	IMEI = mngr.getDeviceId();
        	if (IMEI != null) {
        		hasIMEI = true;
        	}
        
        	DeviceSoftwareVersion = mngr.getDeviceSoftwareVersion();

        
        	CountryCode = mngr.getNetworkCountryIso();

        	NetworkOperator = mngr.getNetworkOperator();

        
        	SimSerial = mngr.getSimSerialNumber();
        } catch (SecurityException e) {
        	e.printStackTrace();
        }

        // Build values are read outside the try block, so they are set even when the telephony
        // calls throw.
        BuildVersionSDK = android.os.Build.VERSION.SDK_INT;

        Manufacturer = android.os.Build.MANUFACTURER;

        Brand = android.os.Build.BRAND; // Lenovo, samsung, etc.

        Model = android.os.Build.MODEL;
        
        
        
        
        // Fallback device id built from the lengths of build properties
        StringBuilder tabletId = new StringBuilder();
        // The prefix "36" plus one digit per property (its length mod 10) gives 15 characters; for
        // example, a BRAND of "samsung" (7 characters) adds the digit 7.
        tabletId.append("36");
        tabletId.append(Build.BOARD.length()%10);
        tabletId.append(Build.BRAND.length()%10);
        tabletId.append(Build.CPU_ABI.length()%10);
        tabletId.append(Build.DEVICE.length()%10);
        tabletId.append(Build.DISPLAY.length()%10);
        tabletId.append(Build.HOST.length()%10);
        tabletId.append(Build.ID.length()%10);
        tabletId.append(Build.MANUFACTURER.length()%10);
        tabletId.append(Build.MODEL.length()%10);
        tabletId.append(Build.PRODUCT.length()%10);
        tabletId.append(Build.TAGS.length()%10);
        tabletId.append(Build.TYPE.length()%10);
        tabletId.append(Build.USER.length()%10); //13 digits
        
        TabletLogin = tabletId.toString();

        if (showComments == true) {
            System.out.println ("IMEI #: " + IMEI);
            System.out.println("Device Software Version: " + DeviceSoftwareVersion);
            System.out.println("Device Network Country Code: " + CountryCode);
            System.out.println("Get Network Operator #: " + NetworkOperator);
            System.out.println("Get Sim Serial Number: " + SimSerial);
            System.out.println("Build Version SDK: " + BuildVersionSDK);
            System.out.println("Manufacturer: " + Manufacturer);
            System.out.println("Brand: " + Brand);
            System.out.println("Model: " + Model);
            System.out.println("Tablet Login: " + TabletLogin);
        }
        
        
	}
	

	/**
	 * Writes each byte as two lowercase hex digits, high nibble first: the do-while runs exactly
	 * twice, first on the top four bits and then on the bottom four. A byte of 0xAF becomes "af",
	 * because the shift and mask keep a negative byte's sign bits out.
	 */
	private static String convertToHex(byte[] data) {
		StringBuilder buf = new StringBuilder();
		for (byte b : data) {
			int halfbyte = (b >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
				halfbyte = b & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}

		public static String SHA1(String text)
									throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		// ISO-8859-1 encodes each character as one byte, so text.length() equals the byte count
		// passed to update.
		md.update(text.getBytes("iso-8859-1"), 0, text.length());
		byte[] sha1hash = md.digest();
		return convertToHex(sha1hash);
	}	
	
	String getSHA1Hash(String key1,String key2) {
		
		String consolidated = key1 + key2;
		String result = "";
		
		// With key1 "a", key2 "b" and no IMEI, the hashed text is "a|" + TabletLogin + "|b".
		if (hasIMEI == true)
			consolidated = key1 + "|" + IMEI  + "|" + key2;
		else
			consolidated = key1 + "|" + TabletLogin  + "|" + key2;

		// If either exception is thrown, the method returns the empty string instead of a hash.
		try {
			result = SHA1(consolidated);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	
        
		return result;
	}	



	
	String getDeviceID() {
		if (hasIMEI == true) {
			return IMEI;
		}
		else {
			return TabletLogin;
		}
	}
}
