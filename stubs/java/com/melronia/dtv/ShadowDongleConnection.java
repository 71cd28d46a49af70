/*
 * Lets tests plug a dongle whose device node is any file. The connection's descriptor is that file
 * opened read-only, kept open in a static list for the rest of the run.
 */
package com.melronia.dtv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the LME USB DTV dongle on Robolectric's UsbManager. Robolectric's own
 * UsbDeviceConnection gives descriptor 0; this shadow opens the device node named by the
 * UsbDevice, as Android opens /dev/bus/usb/..., keeps it open and gives its descriptor.
 * Registered in robolectric.properties.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowDongleConnection extends ShadowUsbDeviceConnection {

	public static final int DONGLE_VENDOR_ID = 0x3344;

	/** Open device nodes stay reachable, so that the JVM does not close them under the dongle. */
	private static final List<ParcelFileDescriptor> openNodes = new ArrayList<ParcelFileDescriptor>();

	@RealObject
	private UsbDeviceConnection realConnection;
	private ParcelFileDescriptor node = null;

	/**
	 * Plugs a dongle whose device node is the given file, with permission granted
	 */
	public static UsbDevice plugDongle(Context context, String nodePath) {
		IUsbSerialReader serial = new IUsbSerialReader.Stub() {
			@Override
			public String getSerial(String packageName) {
				return "0001";
			}
		};
		UsbDevice device = new UsbDevice.Builder(nodePath, DONGLE_VENDOR_ID, 0x0001, 0, 0, 0,
				"LME", "LME USB Dongle", "1.0", new UsbConfiguration[0], "0001",
				false, false, false, false, false).build(serial);
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE))
				.addOrUpdateUsbDevice(device, true);
		return device;
	}

	@Implementation
	protected int getFileDescriptor() {
		// The node is opened once per connection and is never closed here.
		if (node == null) {
			UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
			try {
				node = ParcelFileDescriptor.open(new File(device.getDeviceName()),
						ParcelFileDescriptor.MODE_READ_ONLY);
				openNodes.add(node);
			} catch (FileNotFoundException e) {
				return -1;
			}
		}
		return node.getFd();
	}
}
