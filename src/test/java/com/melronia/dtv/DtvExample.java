/*
 * Drives the SDK through one full session under Robolectric. It plugs a simulated dongle fed from
 * a TS file, then scans, tunes and sets a PID filter. It drains the stream into a recording, hands
 * the recording to the player activity and cleans up. The steps run in this order because each one
 * works on state the previous step left, such as the dongle the scan found or the file InitSDCard
 * opened. The file, frequency and PID list come from system properties, with defaults.
 */
package com.melronia.dtv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example: an app's use of the SDK, from plugging the dongle to playing what it
 * recorded. Run it with
 * mvn -q test -Dtest=DtvExample [-Dts=FILE] [-Dfreq=KHZ] [-Dpids=LIST]
 * FILE stands as what the dongle receives (stubs/dongle.ts by default).
 */
@RunWith(RobolectricTestRunner.class)
public class DtvExample {

	@Test
	public void run() throws Exception {
		String ts = System.getProperty("ts", "stubs/dongle.ts");
		// The frequency is in kHz, as the usage line says; a non-numeric value makes parseInt
		// throw before the SDK is touched.
		int freq = Integer.parseInt(System.getProperty("freq", "473143"));
		String pids = System.getProperty("pids", "0x100,0x101");

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		lmedtvsdk sdk = new lmedtvsdk(activity);
		ShadowDongleConnection.plugDongle(activity, ts);
		System.out.println(sdk.getversion());
		System.out.println("ScanActiveDevices: \"" + sdk.ScanActiveDevices(0) + "\"");
		System.out.println("setfrequency(" + freq + "): " + sdk.setfrequency(0, freq));
		System.out.println("getsignalquality: " + Arrays.toString(sdk.getsignalquality(0)));
		System.out.println("filtersetting(" + pids + "): " + sdk.filtersetting(0, pids));

		System.out.println("InitSDCard: " + sdk.InitSDCard("dtv-example.ts"));
		// The loop ends on the first empty block from readtsdata; every block before it goes to
		// SaveTS with its full length.
		for (byte[] block = sdk.readtsdata(0); block.length > 0; block = sdk.readtsdata(0)) {
			System.out.println("readtsdata: " + block.length + " bytes, SaveTS: "
					+ sdk.SaveTS(block, block.length));
		}
		System.out.println("getsignalquality: " + Arrays.toString(sdk.getsignalquality(0)));
		System.out.println("saved " + sdk.tsfile + ": " + sdk.tsfile.length() + " bytes");

		System.out.println("F_RunVPlayer: " + sdk.F_RunVPlayer(sdk.tsfile.getPath(), "DTV example"));
		// Robolectric records started activities instead of launching them, so the intent
		// F_RunVPlayer sent is read back here and printed as a URI.
		System.out.println("started " + shadowOf(activity).getNextStartedActivity()
				.toUri(0));
		sdk.SafeClean(0);
		System.out.println("SafeClean: done");
	}
}
