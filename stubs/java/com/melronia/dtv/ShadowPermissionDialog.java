/*
 * Every request is granted at once and answered through its PendingIntent, with no dialog and no
 * way to deny.
 */
package com.melronia.dtv;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for Android's USB permission dialog, which Robolectric's UsbManager lacks: the user
 * grants the device at once, and the request's PendingIntent is sent with the device and the
 * grant, as Android sends it. Registered in robolectric.properties.
 */
@Implements(UsbManager.class)
public class ShadowPermissionDialog extends ShadowUsbManager {

	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pi) {
		grantPermission(device);
		Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
		try {
			pi.send(RuntimeEnvironment.getApplication(), 0, answer);
		} catch (PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
	}
}
