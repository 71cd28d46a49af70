package com.melronia.dtv;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

@SuppressLint("NewApi") 
public class lmedtvsdk {
	
	final String DTVSDK_TAG = "KK.LMEDTVSDK.Debug";
	final String USBDONGLE_TITLE = "LME USB Dongle";
	
	/**
	 * Both native libraries must be loaded before any native method is called; System.loadLibrary
	 * throws UnsatisfiedLinkError when a library cannot be found.
	 */
	public lmedtvsdk(Context context){
		/*
		 * load DTV libraries:
		 */
    	System.loadLibrary("dtvusb");
    	System.loadLibrary("dtvdev-sdk");
		m_context = context;
	}
	
	/**
	 * The flag check is needed because unregistering a receiver that is not registered throws
	 * IllegalArgumentException.
	 */
	public void SafeClean(int nIndex) {
		if (isRegistered) {
			m_context.unregisterReceiver(mUsbReceiver);
			isRegistered = false;
		} 
		deletedevice(0);
	}

	public void onCreate(Bundle savedInstanceState) {
	}
	
    /**
     * Native method to probe/detect DTV dongle devices
     * @param fd			-- file descriptor of the device
     * @param nstand		-- DTV standard of the device
     * @return
     * 		a negative value on error, 0 if the dongle is in cold mode,
     *      a positive value if it is in warm mode.
     */
    public native int probdevice(int fd, int nstand);

    /**
     * Native method to delete a registered DTV dongle device
     * @param fd 			-- file descriptor of the device
     */
    public native int deletedevice(int fd);     
    
    /**
     * Native method to set frequency to the given device
     * @param nfd  			-- file descriptor of the device
     * @param freq  		-- target frequency
     */
    public native int setfrequency(int nfd,int freq);
    
    /**
     * Native method to get signal quality status to the given device
     * @param fd			-- file descriptor of the device
     * @return  an integer array for the signal quality
     */
    public native int[] getsignalquality(int fd);
    
    /**
     * Native method to filter TS program
     * @param nfd			-- file descriptor of the device
     * @param strPids		-- filter setting
     */
    public native int filtersetting(int nfd,String strPids);
    
    /**
     * Native method to read TS data from the DTV device buffer
     * @param nfd       	-- file descriptor of the device
     * @return  a byte array of the data read
     */
    public native byte[] readtsdata(int nfd);
    
    /**
     * Get LME SDK's version info
     */
    public String getversion(){
		return "LME SDK V1.6.isdbt ";    	
    }
    
/////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * LME DTV SDK member variables here:
     */
    private Context m_context;
	String path = null;
	int usb_status = 0;
	int usb_permiss = 0;
	String[] my_device_support;
	File tsfile = null;
	UsbDeviceConnection m_conn = null;
    
    /**
     * LME DTV SDK member functions here:
     */	
	final String ACTION_USB_PERMISSION = 
			"com.melronia.dtvsdk.USB_PERMISSION";
	private boolean isRegistered = false;
	/**
	 * Records USB permission and USB connection state in fields. A denial sets usb_permiss to 1. A
	 * grant with a device sets it to 0.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(DTVSDK_TAG, "action:" + action);
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = intent.getParcelableExtra
							(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra
							(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {
							usb_permiss = 0;
						}
					} else {
						usb_permiss = 1;
						Log.d(DTVSDK_TAG,
								"permission denied for accessory "
										+ device);
					}
				}
			} else if (action.equals("android.hardware.usb.action.USB_STATE")) {
				// A missing "connected" extra reads as false, so it counts as disconnected.
				Bundle extras = intent.getExtras();
				boolean connected = extras
						.getBoolean("connected");
				if (connected) {
					usb_status = 1;
				}
				else {
					usb_status = 0;
				}
			}
		}
	};

	/**
	 * Check if system was supported
	 * @return true from Android 4 on
	 */
	public boolean F_CheckSystemSupported() {
		// The major version is compared as a number: "4.4", "10" and "15" pass, "2.3" fails.
		if (F_getVersion() >= 40) {
			return true;
		}
		else {
			Log.i(DTVSDK_TAG, "Android Version: " + Build.VERSION.RELEASE);
			return false;
		}
	}

	/**
	 * Get the Android version as major * 10 + minor
	 */
	public int F_getVersion() {
		String version = Build.VERSION.RELEASE;

        // "4.4.2" gives 10 * 4 + 4 = 44, and "15", with no minor number, gives 150. A non-number
        // in either place makes parseInt throw.
        String[] parts = version.split("\\.");
        int ver = 10 * Integer.parseInt(parts[0]);
        if (parts.length > 1) {
            ver += Integer.parseInt(parts[1]);
        }

		Log.i(DTVSDK_TAG, "Android Version: " + ver);
		return ver;
	}

	/**
	 * Get DTV device by polling connected USB dongle devices
	 * @return the file descriptor of the device, or -1
	 */
	public int F_GetDeviceFD() {
		// Stays -1 when the system check fails, when no device has the dongle vendor ID, or when
		// openDevice returns null.
		int nfd = -1;
		
		if (!F_CheckSystemSupported()) {
			return nfd; 
		}
		
		UsbManager manager = (UsbManager) m_context.
				getSystemService(Context.USB_SERVICE);
		// List all connected devices
		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator(); 
		
		PendingIntent permissionIntent = PendingIntent.
				getBroadcast(m_context, 
						0, 
						new Intent(ACTION_USB_PERMISSION), 
						0);
		
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction("android.hardware.usb.action.USB_STATE");
		m_context.registerReceiver(mUsbReceiver, filter);
		isRegistered = true;
		
		while(deviceIterator.hasNext()){ 			
			final UsbDevice device = deviceIterator.next();
			
			Log.i(DTVSDK_TAG, device.getDeviceName()
					+ " "
					+ Integer.toHexString(device.getVendorId())
					+ " "
					+ Integer.toHexString(device.getProductId()));

			// Only the first device with the dongle's vendor ID is used
			if (device.getVendorId() != 0x3344) {
				continue;
			}

			// Without permission the user is asked, the answer comes to mUsbReceiver and the device
			// is opened on a later lookup. path is updated either way, and the loop stops here.
			final UsbDeviceConnection conn;
			if (manager.hasPermission(device)) {
				conn = manager.openDevice(device);
			}
			else {
				manager.requestPermission(device, permissionIntent);
				conn = null;
			}
			path = device.getDeviceName();
			if (conn != null) {
				// The descriptor belongs to conn. The connection is left open so the native calls
				// can keep using this descriptor.
				m_conn = conn;
				nfd = conn.getFileDescriptor();
			}
			else {
				Log.e(DTVSDK_TAG, "UsbManager openDevice failed!");			
			}
			
			break;
		}

		Log.i(DTVSDK_TAG, "DTV Device prob " + nfd);
		
		return nfd;
	}
	
	/**
	 * Try to open a USB dongle device for DTV service
	 * @return 1 on success, 0 if no device was found, -1 on probe error
	 */
	public int F_OpenUSBDongle(int nStandard) {
		// Returns 1 on success, 0 when no device is found (also after the reset), and -1 when a
		// probe fails or the dongle is still cold after the reset.
		int nfd = F_GetDeviceFD(); 
		
		// Probe the device is ready from Cold Start:
		if (nfd <= 0) {
			// No DTV device was found!
			return 0;
		}
		
		// The probe result must be read as negative for an error, 0 for cold mode and positive for
		// warm mode.
		int nProbeResult = probdevice(nfd, nStandard);
		if (nProbeResult < 0) { // A negative value indicates error!
			Log.i(DTVSDK_TAG, "DTV Device prob Error!!! \r\n");
			return -1;
		}
		else if (nProbeResult == 0) {
			Log.i(DTVSDK_TAG, "Detect USB Cold Mode," +
					"please wait... \r\n");
			// USB device is in cold state, need a reset operation
			// to transform it to warm state
			deletedevice(nfd);
			m_conn.close();
			
			try {
				// give the dongle time to come back after the reset
				Thread.sleep(3 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// The old connection was closed after deletedevice. The dongle is looked up again,
			// which also registers the receiver again.
			nfd = F_GetDeviceFD();
			if(nfd<=0)
				return 0;
			nProbeResult = probdevice(nfd, nStandard);
			if(nProbeResult<=0)
				return -1;
		}
		
		if (nProbeResult > 0) {
			Log.i(DTVSDK_TAG, 
					"Detect USB Warm Mode. \r\n");
		}
		
		// Reached after a warm first probe or a warm second probe; both paths return 1.
		return 1;
	}
	
	/**
	 * Scan all connected active devices~
	 * @return "id,title|" entries of the active devices
	 */
	public String ScanActiveDevices(int nStandard){
		// Returns "99999,LME USB Dongle|" when the dongle opens, and an empty string for 0 or -1.
		StringBuffer active_devices_list = new StringBuffer();
    	String[] my_device_support = new String[2]; 
    	my_device_support[0] = "kk";
    	my_device_support[1] = "LMEDTV";
    	
    	int nResult = F_OpenUSBDongle(nStandard);
    	
    	if(nResult>0){ 
    		active_devices_list.append(99999);
			active_devices_list.append(",");
			active_devices_list.append(USBDONGLE_TITLE);
			active_devices_list.append("|");
    	}
    	
		return active_devices_list.toString();
	}
	
	/**
	 * Make connection to DTV device
	 * @param nIndex
	 * @return
	 */
	public boolean Connect2Device(int nIndex){
		return true;
	}
	
	/**
	 * Run VPlayer
	 * @param path
	 * @param title
	 * @return
	 */
	public boolean F_RunVPlayer(String path, String title){
		
		Log.i(DTVSDK_TAG, title + ":" + path);
		
		// Uses an explicit component. If that package is not installed, startActivity throws
		// ActivityNotFoundException, so true means only that the start call returned.
		Intent intent = new Intent();
		  intent.setComponent(
				  new ComponentName(
						  "me.abitno.vplayer.t", 
						  "me.abitno.vplayer.VideoActivity"));
		  intent.setAction("me.abitno.vplayer.action.VIEW");
		  intent.setData(Uri.parse(path));		  
		  intent.putExtra("displayName", title);		  
		  intent.putExtra("path",path);
		  
		  m_context.startActivity(intent);
		
		return true;
	}	
	
	/**
	 * Copy an asset file to the given path
	 * @param context
	 * @param assetName
	 * @param savePath
	 * @return
	 */
	public boolean copyApkFromAssets(Context context, String assetName, String savePath){
		// Returns true only after the whole asset is written. An existing file at savePath is
		// truncated and overwritten.
		boolean copyIsFinish = false;
		try {
			 
			InputStream is = context.getAssets().open(assetName);
			File file=new File(savePath);
			file.createNewFile();
		 
			FileOutputStream fos=new FileOutputStream(file);
			byte[] temp = new byte[1024];
			int i = 0;
			// read returns -1 at end of stream, which ends the loop.
			while((i= is.read(temp))>0){
				fos.write(temp,0,i);
			}
			fos.close();
			is.close();
			copyIsFinish = true;
		 
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return copyIsFinish;
	}

	
	/**
	 * Create a file in the external storage root if it does not exist
	 * @param filename
	 * @return
	 * @throws IOException
	 */
	public File CreateFileOnSDCard(String filename) throws IOException{
	    // Creates an empty file, not a directory, in the external storage root. An existing file
	    // is returned unchanged.
	    String sdcard_root = Environment.getExternalStorageDirectory().getAbsolutePath();
	    File file = new File(sdcard_root + File.separator + filename);
	    Log.d(DTVSDK_TAG, file.getPath());
	    if(!file.exists()){
	    	file.createNewFile();
	    }
	    return file;
	}
	
	/**
	 *
	 * @param filename
	 * @return
	 * @throws IOException
	 */
	public boolean InitSDCard(String filename)throws IOException{
        // tsfile is set before the check, so SaveTS can use it even when false is returned.
        tsfile = CreateFileOnSDCard(filename);
		return tsfile.exists();
	}

	/**
	 *
	 * @param tsdata
	 * @param len
	 * @throws IOException
	 */
	public boolean SaveTS(byte[] tsdata,int len)throws IOException{
		if(tsfile == null){
			return false;
		}
		// Each block is appended, so the file holds a recording's blocks in order. len must not
		// exceed tsdata.length.
		OutputStream output = new FileOutputStream(tsfile, true);
        output.write(tsdata, 0, len);
        output.close();
		return  true;
	}

}
