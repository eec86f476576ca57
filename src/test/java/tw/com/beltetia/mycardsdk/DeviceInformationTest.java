/*
 * Checks DeviceInformation under Robolectric. The device id is the telephony IMEI when one is set,
 * and a generated fallback id otherwise. getSHA1Hash hashes the two keys with the id between them,
 * joined by bars.
 */
package tw.com.beltetia.mycardsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The device id, and the SHA-1 that the lookup and the billing SecurityKey use
@RunWith(RobolectricTestRunner.class)
public class DeviceInformationTest
{
	@Test
	public void deviceIdIsTheImeiOrTheFallbackAndIsHashedBetweenTheKeys() throws Exception
	{
		// This pins SHA1 to a lowercase 40-hex-digit digest, so the later asserts can compare
		// hashes as plain strings.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", DeviceInformation.SHA1("abc"));
		Application application = RuntimeEnvironment.getApplication();

		shadowOf(application.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		DeviceInformation phone = new DeviceInformation(application);
		assertEquals("356938035643809", phone.getDeviceID());
		assertEquals(DeviceInformation.SHA1("k1|356938035643809|k2"), phone.getSHA1Hash("k1", "k2"));

		// With no IMEI the id must be a 15-digit fallback that begins with 36.
		shadowOf(application.getSystemService(TelephonyManager.class)).setDeviceId(null);
		DeviceInformation tablet = new DeviceInformation(application);
		assertTrue(tablet.getDeviceID().matches("36[0-9]{13}"));
		assertEquals(DeviceInformation.SHA1("k1|" + tablet.getDeviceID() + "|k2"), tablet.getSHA1Hash("k1", "k2"));

		// Without leave to read the phone's identity the fallback id is used
		shadowOf(application.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		// A fresh instance must give the same fallback id as the tablet instance, so the fallback
		// does not change between instances.
		assertEquals(tablet.getDeviceID(), new DeviceInformation(application).getDeviceID());
	}
}
