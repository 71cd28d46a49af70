/*
 * Unit tests for lmedtvsdk under Robolectric. Each test gets a fresh Activity and SDK, with
 * ShadowDongleConnection supplying a dongle that reads stubs/dongle.ts. They cover device
 * scanning, the permission handshake, Android version checks, tuning, PID filtering, recording,
 * starting the player, asset copying and the SDK's broadcast receiver.
 */
package com.melronia.dtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class LmedtvsdkTest {

	private static final String DONGLE_TS = "stubs/dongle.ts";

	private Activity activity;
	private lmedtvsdk sdk;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		sdk = new lmedtvsdk(activity);
	}

	@After
	public void tearDown() {
		// SafeClean runs after every test, including tests that never plugged a dongle, so a
		// receiver registered in one test does not reach the next.
		sdk.SafeClean(0);
	}

	/**
	 * Shared setup for tests that need a tuned dongle: the scan must find it first, listed as id
	 * and name ending with '|'. Returns setfrequency's result, 0 on success.
	 */
	private int scanAndTune() {
		ShadowDongleConnection.plugDongle(activity, DONGLE_TS);
		assertEquals("99999,LME USB Dongle|", sdk.ScanActiveDevices(0));
		return sdk.setfrequency(0, 473143);
	}

	@Test
	public void scanFindsThePluggedDongleOnly() {
		// With nothing plugged, the scan returns an empty string, not null.
		assertEquals("", sdk.ScanActiveDevices(0));
		ShadowDongleConnection.plugDongle(activity, DONGLE_TS);
		assertEquals("99999,LME USB Dongle|", sdk.ScanActiveDevices(0));
	}

	@Test
	public void lookupAsksForPermissionBeforeOpening() {
		UsbDevice dongle = ShadowDongleConnection.plugDongle(activity, DONGLE_TS);
		UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
		// Permission is revoked and usb_permiss set to 1, so the lookup has to request permission.
		// The answer is a PendingIntent that is delivered only when the main looper idles.
		shadowOf(manager).revokePermission(dongle, activity.getPackageName());
		sdk.usb_permiss = 1;
		// The first lookup gives -1 while the request is pending. Once the looper runs, the
		// receiver sets usb_permiss to 0, and the second lookup opens the node and gives a
		// positive descriptor.
		assertEquals(-1, sdk.F_GetDeviceFD());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, sdk.usb_permiss);
		assertTrue(sdk.F_GetDeviceFD() > 0);
	}

	@Test
	public void systemChecksReadTheWholeVersion() {
		// Worked values: "15" gives 150 and "4.4.2" gives 44, so any third part is dropped; "2.3"
		// fails the support check.
		ShadowBuild.setVersionRelease("15");
		assertTrue(sdk.F_CheckSystemSupported());
		assertEquals(150, sdk.F_getVersion());
		ShadowBuild.setVersionRelease("4.4.2");
		assertTrue(sdk.F_CheckSystemSupported());
		assertEquals(44, sdk.F_getVersion());
		ShadowBuild.setVersionRelease("2.3");
		assertFalse(sdk.F_CheckSystemSupported());
		assertEquals("", sdk.ScanActiveDevices(0));
	}

	@Test
	public void tunedDongleIsLocked() {
		// With no scan yet there is no device, so tuning fails with -1 and the first value of
		// getsignalquality is 0; after tuning it reads {1, 100}.
		assertEquals(-1, sdk.setfrequency(0, 473143));
		assertEquals(0, sdk.getsignalquality(0)[0]);
		assertEquals(0, scanAndTune());
		assertArrayEquals(new int[] { 1, 100 }, sdk.getsignalquality(0));
	}

	@Test
	public void readGivesOnlyFilteredPackets() {
		scanAndTune();
		// A list with any unreadable entry is refused whole with -1. Entries may mix 0x hex and
		// decimal, as 0x100 and 257 do here, and the return value counts the accepted PIDs.
		assertEquals(-1, sdk.filtersetting(0, "0x100,zz"));
		assertEquals(2, sdk.filtersetting(0, "0x100,257"));
		int packets = 0;
		for (byte[] block = sdk.readtsdata(0); block.length > 0; block = sdk.readtsdata(0)) {
			assertEquals(0, block.length % 188);
			for (int i = 0; i < block.length; i += 188, packets++) {
				assertEquals(0x47, block[i]);
				// The PID is the low 5 bits of byte 1 followed by all of byte 2 in each 188-byte
				// packet that starts with the sync byte 0x47.
				int pid = ((block[i + 1] & 0x1F) << 8) | (block[i + 2] & 0xFF);
				assertTrue("PID " + pid, pid == 0x100 || pid == 0x101);
			}
		}
		// 35 is the number of packets in stubs/dongle.ts that carry PID 0x100 or 0x101.
		assertEquals(35, packets);
	}

	@Test
	public void recordingHoldsEveryBlock() throws Exception {
		assertTrue(sdk.InitSDCard("record.ts"));
		// SaveTS writes only the given length, so the 3 of {1, 2, 3} is dropped; each call appends
		// to the file InitSDCard opened.
		assertTrue(sdk.SaveTS(new byte[] { 1, 2, 3 }, 2));
		assertTrue(sdk.SaveTS(new byte[] { 4, 5 }, 2));
		assertArrayEquals(new byte[] { 1, 2, 4, 5 }, Files.readAllBytes(sdk.tsfile.toPath()));
	}

	@Test
	public void vplayerStartsWithThePath() {
		assertTrue(sdk.F_RunVPlayer("/sdcard/record.ts", "Record"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		// The intent names the vplayer activity and carries the path both as its data and as the
		// path extra.
		assertEquals("me.abitno.vplayer.VideoActivity", started.getComponent().getClassName());
		assertEquals("me.abitno.vplayer.action.VIEW", started.getAction());
		assertEquals("/sdcard/record.ts", started.getDataString());
		assertEquals("Record", started.getStringExtra("displayName"));
		assertEquals("/sdcard/record.ts", started.getStringExtra("path"));
	}

	@Test
	public void assetIsCopiedByteForByte() throws Exception {
		String asset = "images/android-logo-mask.png";
		File copy = new File(activity.getCacheDir(), "copy.png");
		assertTrue(sdk.copyApkFromAssets(activity, asset, copy.getPath()));
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		try (InputStream in = activity.getAssets().open(asset)) {
			in.transferTo(expected);
		}
		assertArrayEquals(expected.toByteArray(), Files.readAllBytes(copy.toPath()));
		// A missing asset gives false rather than throwing.
		assertFalse(sdk.copyApkFromAssets(activity, "no-such-asset", copy.getPath()));
	}

	@Test
	public void receiverRecordsStateAndPermission() {
		UsbDevice dongle = ShadowDongleConnection.plugDongle(activity, DONGLE_TS);
		sdk.F_GetDeviceFD();

		// USB_STATE broadcasts set usb_status to 1 or 0 from the connected extra. A permission
		// answer without a grant leaves usb_permiss at 1; an answer with the device and a grant
		// drops it to 0.
		send(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
		assertEquals(1, sdk.usb_status);
		send(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", false));
		assertEquals(0, sdk.usb_status);

		send(new Intent(sdk.ACTION_USB_PERMISSION)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
		assertEquals(1, sdk.usb_permiss);
		send(new Intent(sdk.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, dongle)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		assertEquals(0, sdk.usb_permiss);
	}

	@Test
	public void safeCleanUnregistersTheReceiver() {
		ShadowDongleConnection.plugDongle(activity, DONGLE_TS);
		sdk.ScanActiveDevices(0);
		// After a scan at least one receiver is registered on the application, and SafeClean must
		// remove them all.
		assertFalse(registeredReceivers() == 0);
		sdk.SafeClean(0);
		assertEquals(0, registeredReceivers());
	}

	private void send(Intent intent) {
		// Broadcasts are delivered on the main looper, so it is idled before the test checks the
		// fields the receiver sets.
		activity.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int registeredReceivers() {
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
	}
}
