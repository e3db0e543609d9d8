/*
 * Finds a camera's Wi-Fi access point, connects to it and drives a native SDK through one shared
 * instance. Detect scans on worker threads and broadcast receivers, picks an SSID that starts with
 * the caller's filter, prepares a WifiConfiguration and posts SDK_EVENTTYPE_SEARCH_COMPLETE. Open
 * then switches Wi-Fi to that network, on newer systems hands the SDK a connected socket, and
 * opens the session; the read, view and mode methods are thin wrappers whose failures become codes
 * from GetErrorNumber, and Close restores the earlier network. SetActivity and SetHandler must be
 * called first, because scanning, system services and every posted event go through them.
 * StartGPSAssist runs a background loop of detect, open and location push, coordinated with the
 * SDK callbacks through static flags and the three status enums.
 */
package com.syreria.app.photo_receiver;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_gate.PhotoGateUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.SocketFactory;

public class ControlFFIR {
	/**
	 * Read by GetFunctionVersion right after a successful native call; no Java code in this class
	 * assigns it.
	 */
	public long m_version;
	/**
	 * The failing wrappers below return this value through GetErrorNumber.
	 */
	public int m_ERRCode;

	/**
	 * Set when the detect worker starts; CameraFilter ends the first scan pass once
	 * SDK_DETECT_TIMEOUT (20000 ms) has passed since then, whatever timeout the caller gave.
	 */
	private long m_detectStartTime = 0;
	/**
	 * True only after changeWifiSetting itself turned Wi-Fi on and saw it enabled; undoWifi then
	 * turns Wi-Fi off again, and turning it off clears the flag.
	 */
	private boolean m_WifiEnabledChange = false;
	/**
	 * Network the phone was on before Open switched; -1 means there is nothing for undoWifi to
	 * switch back to.
	 */
	private int m_BeforeNetworkId = -1;

	public static final int SDK_CANCEL = 1;

	/**
	 * Starts true; StartGPSAssist clears it, StopGPSAssist sets it, and the assist loop checks it
	 * between each of its steps.
	 */
	private boolean m_bIsStopGPSAssistFlg = true;

	private LocationManager m_locationManager;
	private boolean m_GPSEnabledChange = false;

	// First scan pass: checks whether any camera AP is visible at all
	private final BroadcastReceiver m_ScanReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			// Each results broadcast counts one pass; CameraFilter treats a hit on pass 1
			// differently from a hit on any later pass.
			if(intent.getAction().equalsIgnoreCase(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){
				startScanCount++;
				isDetected = CameraFilter();
			}
		}
	};

	// Rescan pass: picks the camera AP and prepares its configuration
	private final BroadcastReceiver m_RescanReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			if(intent.getAction().equalsIgnoreCase(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){
				// Only registered during the rescan pass, so these results are the ones gathered
				// after the delay set in CameraFilter.
				searchCamera();
			}
		}
	};

	/**
	 * The callbacks are empty; GetGPSInfo reads positions through getLastKnownLocation rather than
	 * from this listener.
	 */
	LocationListener NetWorkLocationListener = new LocationListener(){
		public void onStatusChanged(String provider, int status, Bundle extras){}
		public void onProviderEnabled(String provider){}
		public void onProviderDisabled(String provider){}
		public void onLocationChanged(Location location){}
	};

	/**
	 * Registered by StartGPSLocationListener and removed by StopGPSLocationListener; like the
	 * network listener it ignores each callback.
	 */
	LocationListener GPSLocationListener = new LocationListener(){
		public void onStatusChanged(String provider, int status, Bundle extras){}
		public void onProviderEnabled(String provider){}
		public void onProviderDisabled(String provider){}
		public void onLocationChanged(Location location){}
	};
	/**
	 * One shared instance: GetGPSInfo resets and fills it and returns this same object, so a
	 * holder of it sees later updates.
	 */
	private GPSInformation m_gpsInfo = new GPSInformation();
	private String m_strSmartPhoneID = "";
	private DetectStatus m_bDetectStatus = DetectStatus.undetect;
	private ConnStatus m_bConnStatus = ConnStatus.unconnect;
	private GPSAssistStatus m_bGPSAssistStatus = GPSAssistStatus.unassist;
	/**
	 * InitGPSInfo puts this exact object into every field and SetCameraGPSInfo compares Latitude
	 * with it by ==, so a position counts as missing while Latitude is still this instance.
	 */
	private String m_strNull = "";

	/**
	 * Posted by SetCameraGPSInfo when no recent location was found and the empty strings were sent
	 * instead.
	 */
	public final static int EVENTTYPE_FAILED_SET_GPSINFO = -2;

	/**
	 * One-element buffers written only through the Set...ArrayElement setters; ReadImageInfo
	 * copies slot 0 of each, and any index other than 0 throws ArrayIndexOutOfBoundsException.
	 */
	public String[] m_strInternalNameArray = new String[1];
	public String[] m_strCaptureDateTimeArray = new String[1];
	public int[] m_formatArray = new int[1];
	public int[] m_formatThumbnailArray = new int[1];
	public long[] m_dataSizeArray = new long[1];
	public int[] m_dataSizeThumbnailArray = new int[1];
	public int[] m_pixelWidthArray = new int[1];
	public int[] m_pixelHeightArray = new int[1];
	public int[] m_pixelWidthThumbnailArray = new int[1];
	public int[] m_pixelHeightThumbnailArray = new int[1];
	public int[] m_orientation = new int[1];

	/**
	 * Handle passed to each native call; the constructor and Open set it to 0 and no Java code
	 * here gives it another value.
	 */
	public int m_hCamera;

	/**
	 * Used for system services, receiver registration and traces; a null here makes Detect, Open
	 * and the GPS paths fail inside their try blocks or threads.
	 */
	private static Activity s_activity;
	/**
	 * Every event in this class is posted here, including from worker threads; it must be set
	 * before Detect or Open.
	 */
	private static Handler s_handler;

	/**
	 * Codes returned by the public wrappers, next to whatever GetErrorNumber reports.
	 */
	public static final int SDK_ERRCODE_NOERR			= 0;
	public static final int SDK_ERROR					= -1;
	public static final int SDK_ERRCODE_SEQUENCE		= 0x1001;
	public static final int SDK_ERRCODE_PARAM			= 0x1002;
	public static final int SDK_ERRCODE_INVALID_CAMERA	= 0x1003;
	public static final int SDK_ERRCODE_LOADLIB			= 0x1004;
	public static final int SDK_ERRCODE_UNSUPPORTED		= 0x1005;
	public static final int SDK_ERRCODE_BUSY			= 0x1006;
	public static final int SDK_ERRCODE_USING_CAMERA	= 0x1021;
	public static final int SDK_ERRCODE_NO_GPS			= 0x1031;
	public static final int SDK_ERRCODE_OFF_GPS			= 0x1032;

	public static final int SDK_ERRCODE_INVALID_IMAGE	= 0x1041;

	public static final int SDK_ERRCODE_COMMUNICATION	= 0x2001;
	public static final int SDK_ERRCODE_TIMEOUT			= 0x2002;

	public static final int SDK_ERRCODE_UNKNOWN			= 0x9100;
	public static final int SDK_ERRCODE_INTERNAL		= 0x9001;
	public static final int SDK_ERRCODE_MEMFULL			= 0x9002;


	public static final int SDK_PTP_DEVICE_BUSY				= 59;
	public static final int SDK_PTP_INVALID_PARAM			= 63;
	public static final int SDK_PTP_SESSION_ALREADY_OPEN	= 64;


	/**
	 * Message.what values posted to s_handler by SDKCallBackFunc and the detect and GPS paths.
	 */
	public static final int SDK_EVENTTYPE_ERROR					= -1;
	public static final int SDK_EVENTTYPE_ADDIMAGE							= 1;
	public static final int SDK_EVENTTYPE_RECEIVING							= 5;
	public static final int SDK_EVENTTYPE_RECEIVE_COMPLETE					= 6;
	public static final int SDK_EVENTTYPE_CAMERA_DISCONNECT					= 7;
	public static final int SDK_EVENTTYPE_SEARCHING							= 8;
	public static final int SDK_EVENTTYPE_SEARCH_COMPLETE					= 9;
	public static final int SDK_EVENTTYPE_GET_CAMERA_MODE					= 11;
	public static final int SDK_EVENTTYPE_IMAGE_VIEW						= 12;
	public static final int SDK_EVENTTYPE_CAMERA_REQUEST_GPS				= 13;
	public static final int SDK_EVENTTYPE_SET_GPSINFO						= 14;
	public static final int SDK_EVENTTYPE_IMAGE_RECEIVE						= 15;

	/**
	 * Values for SetFunctionMode; SDK_MODE_GPS_SET and SDK_MODE_NEUTRAL_GPS_SET also start the
	 * location listeners.
	 */
	public static final int SDK_MODE_IMAGE_RECEIVE							= 1;
	public static final int SDK_MODE_IMAGE_VIEW							= 2;
	public static final int SDK_MODE_NEUTRAL								= 4;
	public static final int SDK_MODE_NEUTRAL_IMAGE_RECEIVE					= 8;
	public static final int SDK_MODE_NEUTRAL_IMAGE_VIEW						= 9;
	public static final int SDK_MODE_GPS_SET								= 17;
	public static final int SDK_MODE_NEUTRAL_GPS_SET						= 10;

	/**
	 * Arguments for Java_SDK_SetImageForceCompression, used by StartThumbnailView and
	 * StopThumbnailView.
	 */
	private static final int SDK_COMPRESSION_OFF				= 0;
	private static final int SDK_COMPRESSION_ON					= 1;

	/**
	 * Arguments for Java_SDK_SetImageCompressionRealInfo, used by StartImageView and
	 * StopImageView.
	 */
	private static final int SDK_COMPRESSION_REAL_INFO_OFF		= 0;
	private static final int SDK_COMPRESSION_REAL_INFO_ON		= 1;

	public static final int SDK_IMAGEFORMAT_INCLUDED_JPEG		= 1;
	public static final int SDK_IMAGEFORMAT_THUMB				= 2;
	public static final int SDK_IMAGEFORMAT_THUMB_RESIZE		= 3;

	public static final int SDK_COMPLETE						= 0;
	/**
	 * Milliseconds shared by Open's network switch and socket loops, and the limit undoWifi gets
	 * for switching back.
	 */
	private static final int SDK_OPEN_TIMEOUT 	        		= 40000;

	/**
	 * changeGPSSetting polls in 100 ms steps up to this; StartGPSLocationListener reads a return
	 * of 5000 or more as GPS still off.
	 */
	private static final int SDK_GPS_ENABLE_TIMEOUT 	        = 5000;

	public static final int SDK_ORIENTATION_0					= 1;
	public static final int SDK_ORIENTATION_90					= 2;
	public static final int SDK_ORIENTATION_180					= 3;
	public static final int SDK_ORIENTATION_270					= 4;

    public static final int    Fpcsh_VersionPhotoReceive    = 0xDF21;
    public static final int    Fpcsh_VersionPhotoView        = 0xDF22;

	public static final int    Fpcsh_VersionGPSSet              = 0xDF31;

	/**
	 * Detect builds the scan pattern as "^" plus the filter, so the filter matches as a prefix and
	 * any regex characters in it keep their regex meaning.
	 */
	static String SSID_REGEX_SCAN;
	static String SSID_REGEX_CONFIG;

	static String SSID_REGEX_SCAN_EMU;
	static String SSID_REGEX_CONFIG_EMU;
	/**
	 * Filter from the last Detect or StartGPSAssist; s_strDetectedCameraSSID holds the SSID of a
	 * successful search and is compared with the filter by StartGPSAssist.
	 */
	static String s_strCameraSSIDFilter = null;
	static String s_strDetectedCameraSSID = null;
	static boolean isEmulator = false;

	/**
	 * These static flags are shared by the caller, the detect worker, its observer thread and the
	 * scan receivers.
	 */
	static boolean isDetected = false;
	static boolean isRestartScan = false;
	/**
	 * Set by CancelDetect or by the observer on timeout; cleared by Detect and consumed by
	 * SendEventSearchComplete.
	 */
	static boolean isDetectCancel = false;
	/**
	 * Checked by Open's socket loop; reset there after a failed socket creation so the next Open
	 * is not cancelled at once.
	 */
	static boolean isCreateSocketCancel = false;
	/**
	 * SSID chosen by searchCamera; empty means no camera, and SendEventSearchComplete reports that
	 * as arg1 0.
	 */
	static String strTargetSSID = "";
	static boolean isRegisteredBroadCastReceiver = false;
	/**
	 * Saved network Open enables; searchCamera takes it from a matching configured network or from
	 * addNetwork.
	 */
	static int enableConnectNetworkId = -1;
	/**
	 * Incremented by m_ScanReceiver before CameraFilter runs; Detect resets it to 0.
	 */
	static int startScanCount = 0;
	static long detectInterval = 0;
	static long detectTimeout = 0;


	/**
	 * Pause between assist loop rounds while not connected, and after the camera reports a
	 * disconnect.
	 */
	private static final int CAMERA_AP_WAITTIME = 10000;
	/**
	 * SetCameraGPSInfo polls every 200 ms, so it tries for a location up to 50 times.
	 */
	private static final int GET_GPS_INFO_TIMEOUT = 10000;

	private static final int SDK_DETECT_TIMEOUT = 20000;

	/**
	 * Delay before the rescan that follows the first scan hit.
	 */
	private static final long REQUEST_ENABLE_WIFI_TIME = 5000;
	/**
	 * Pause on the receiver thread before asking for another scan when nothing matched.
	 */
	private static final long REQUEST_START_SCAN_INTERVAL = 100;


	/**
	 * Set by CancelReadImage; the next RECEIVING callback returns SDK_CANCEL and clears it.
	 */
	private static boolean m_bCancelReadImageFlg = false;


    public static final int    SDK_MODE_UNKNOWN                     = 7;
    public static final int    SDK_MODE_NEUTRAL20                   = 6;

	/**
	 * Created when the class loads, so the native libraries load and the SDK initialises on first
	 * use of ControlFFIR.
	 */
	private static ControlFFIR s_ControlFFIR = new ControlFFIR();

    /**
     * Only Open waits on this, and no code in this class notifies it, so each wait lasts the full
     * CREATE_SOCKET_WAIT_TIME and CancelCreateSocket is seen only on the next pass.
     */
    private static final Object lock = new Object();

	/**
	 * 7200000 ms is two hours; GetGPSInfo ignores last-known locations older than that.
	 */
	static final long GPS_INFO_EXISTED_LIMITED_TIME = 7200000;
	static final long GPS_INFO_SET_POLLING_INTERVAL = 10000;
	static final long REQ_MIN_DISTANCE = 0;
	/**
	 * Listeners ask for updates every 60000 ms with no minimum distance.
	 */
	static final long REQ_MIN_TIME_INTERVAL = 60000;


	/**
	 * Ports on the camera; Open uses only PORT_BASE_SOCK.
	 */
	private enum SOCKET_PORT_NO{
		PORT_BASE_SOCK(55740),
		PORT_THROUGH_SOCK(55741),
		PORT_EVENT_SOCK(55742),
		;

		private int portNo;

		SOCKET_PORT_NO(int portNo){
			this.portNo = portNo;
		}

		public int getPortNo(){
			return portNo;
		}
	}

    /**
     * Both libraries must load before any native call, and debug mode is set before Java_SDK_Init.
     */
    private ControlFFIR() {

    	System.loadLibrary("FTLPTPIP");
    	System.loadLibrary("FFIR");

    	if( PhotoGateUtil.debugMode == true){
    		Java_SDK_SetDebugMode(1);

    	} else {

    		Java_SDK_SetDebugMode(0);
    	}
    	Java_SDK_Init();

		m_hCamera = 0;
    }

	public static ControlFFIR GetInstance() {
		return s_ControlFFIR;
	}

	/**
	 * dispose runs in the finally block, so Java_SDK_Exit is called even if super.finalize throws.
	 */
	protected void finalize() throws Throwable {
		try {
	        super.finalize();
		} finally {
	        dispose();
		}
	}

	private void dispose() {
		Java_SDK_Exit();
	}

	public void SetActivity(Activity activity) {
		s_activity = activity;
	}

	public void SetHandler(Handler handler) {
		s_handler = handler;
	}

	/**
	 * Turns SDK events into Handler messages, with what set to the event type and arg1 to
	 * userParam in most cases; the only nonzero return is SDK_CANCEL, which passes a pending
	 * CancelReadImage back to whoever invoked this method.
	 */
	public static int SDKCallBackFunc(int hCamera, int eventType, int userParam, int extraInt, String extraString) {
		int ret = 0;
		Message msg;

		switch(eventType){
		case SDK_EVENTTYPE_ADDIMAGE:
			msg = Message.obtain();
			msg.what = eventType;
			s_handler.sendMessage(msg);
			break;
		case SDK_EVENTTYPE_RECEIVING:
   	   		// The cancel is reported once and then cleared, so later progress events go on
   	   		// normally.
   	   		if(m_bCancelReadImageFlg == true){
		  		ret = SDK_CANCEL;
				m_bCancelReadImageFlg = false;
			}
			msg = Message.obtain();
			msg.what = eventType;
			msg.arg1 = userParam;
			s_handler.sendMessage(msg);
			break;
		case SDK_EVENTTYPE_RECEIVE_COMPLETE:
			// A cancel that arrives after the last progress event is dropped here so it does not
			// hit the next read.
			if(m_bCancelReadImageFlg == true) m_bCancelReadImageFlg = false;
			msg = Message.obtain();
			msg.what = eventType;
			msg.arg1 = userParam;
			s_handler.sendMessage(msg);
			break;
		case SDK_EVENTTYPE_ERROR:
			if(s_activity != null){
				TraceUtility.sendTraceCategoryWithEvent(s_activity,
                        TraceDefinition.GACategory.DISCONNECT, TraceDefinition.GAAction.DISCONNECT_DISCONNECT_RESEASON,
                        TraceDefinition.GALabel.DISCONNECT_SDK_ERROR.getString());
			}

			// StartGPSAssist and SetCameraGPSInfo check this flag and skip Close after an error;
			// m_lastEventType lets others read that an error happened.
			m_bIsErrorCallBack = true;
			m_lastEventType = eventType;
			msg = Message.obtain();
			msg.what = eventType;
			msg.arg1 = userParam;
			s_handler.sendMessage(msg);
			break;
		case SDK_EVENTTYPE_CAMERA_DISCONNECT:

			// The assist loop sees m_bIsClosedRequest, drops to unconnect and waits
			// CAMERA_AP_WAITTIME before detecting again.
			m_bIsClosedRequest = true;
			setClosedFlg(true);

			// A pending GPS request from the camera is dropped, since the connection it came on is
			// gone.
			if(m_bIsSetGPSInfoFlg == true){
				m_bIsSetGPSInfoFlg = false;
			}
			// Suppressed after SetFunctionMode saw a native failure; Open clears that flag.
			if(!isNotCallDisconnectFlg()) {
				msg = Message.obtain();
				msg.what = eventType;
				s_handler.sendMessage(msg);
			}
			break;
		case SDK_EVENTTYPE_GET_CAMERA_MODE:

			// Only the first camera-mode event after Open or Close is forwarded; repeats are
			// swallowed until one of those resets the flag.
			if(m_bIsFinishedSetFunctionModeFlg == false){
				m_bIsFinishedSetFunctionModeFlg = true;
				msg = Message.obtain();
				msg.what = eventType;
				msg.arg1 = userParam;
				s_handler.sendMessage(msg);
			}
			break;
		case SDK_EVENTTYPE_IMAGE_VIEW:
			msg = Message.obtain();
			msg.what = eventType;
			msg.arg1 = userParam;
			s_handler.sendMessage(msg);
			break;
		case SDK_EVENTTYPE_CAMERA_REQUEST_GPS:

			// The assist loop picks this flag up in SetCameraGPSInfo and answers with the phone's
			// location.
			m_bIsSetGPSInfoFlg = true;
			msg = Message.obtain();
			msg.what = eventType;
			msg.arg1 = userParam;
			s_handler.sendMessage(msg);
		  break;
		case SDK_EVENTTYPE_SET_GPSINFO:
			msg = Message.obtain();
			msg.what = eventType;
			msg.arg1 = userParam;
			s_handler.sendMessage(msg);
			break;
		case SDK_EVENTTYPE_IMAGE_RECEIVE:
			msg = Message.obtain();
			msg.what = eventType;
			msg.arg1 = userParam;
			s_handler.sendMessage(msg);
		  break;

		}
		return(ret);
	}

	/**
	 * Returns how many milliseconds it polled: 0 when Wi-Fi was already in the wanted state or
	 * when turning it off, otherwise the time until enabled, e.g. 700 if the state reads enabled
	 * on the eighth check, or 20000 if it never does.
	 */
	private synchronized int changeWifiSetting(WifiManager wifiManager , boolean wififlag) throws InterruptedException{
		boolean isWifiChange = false;
		int i = 0;
		if(wififlag)
		{
			if (!wifiManager.isWifiEnabled()) 
			{
				wifiManager.setWifiEnabled(true);
				isWifiChange = true;
			}
		} 
		else
		{
			if (wifiManager.isWifiEnabled()) 
			{
				wifiManager.setWifiEnabled(false);
				// Cleared here so undoWifi does not try to turn Wi-Fi off a second time.
				m_WifiEnabledChange = false;
				isWifiChange = true;
			}
		}
		if(wififlag && isWifiChange)
		{
			final int interval = 100;

			// Up to 20000 ms in 100 ms steps; wait releases this object's monitor while sleeping,
			// which the synchronized modifier makes legal.
			for(i=0; i<20000; i+=interval){
				if(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED){
					m_WifiEnabledChange = true;
					break;
				}

				wait(interval);
			}
		}
		return i;
	}


	/**
	 * Returns 0 at once; the outcome arrives as a SEARCH_COMPLETE message with arg1 1 and obj the
	 * SSID, arg1 0 when nothing was found, or an ERROR message if setup throws.
	 */
	public long Detect(String strCameraSSIDFilter, long timeout)
	{
		long ret = 0;
		s_strCameraSSIDFilter = strCameraSSIDFilter;

		// Each search starts from a clean state so results from an earlier search cannot leak into
		// it.
		s_strDetectedCameraSSID = "";
		SSID_REGEX_SCAN = "^" + strCameraSSIDFilter;
		SSID_REGEX_CONFIG = "^\"" + strCameraSSIDFilter;
		// The emulator patterns are fixed and do not depend on the filter.
		SSID_REGEX_SCAN_EMU = "^" + "FINEPIX_EMU";
		SSID_REGEX_CONFIG_EMU = "^\"" + "FINEPIX_EMU";

		isEmulator = false;
		isDetected = false;
		// A cancel left over from an earlier search must not end this one.
		isDetectCancel = false;
		startScanCount = 0;
		strTargetSSID = "";
		m_WifiEnabledChange = false;
		detectInterval = 0;
		detectTimeout = timeout;
		// Set before returning, so a caller that waits while detecting does not miss this search.
		m_bDetectStatus = DetectStatus.detecting;


		// Wi-Fi switching and scanning run here so the caller's thread is not blocked.
		new Thread(new Runnable(){
			public void run(){

				Message msg1 = Message.obtain();
				msg1.what = SDK_EVENTTYPE_SEARCHING;
				s_handler.sendMessage(msg1);


				m_bDetectStatus = DetectStatus.detecting;
				try
				{
					m_detectStartTime = System.currentTimeMillis();
					WifiManager wifiManager = (WifiManager)s_activity.getSystemService(Context.WIFI_SERVICE);
					// Can block up to 20000 ms before scanning starts; the observer thread is
					// started only after this.
					changeWifiSetting(wifiManager, true);

					// Watches for cancel or timeout while the scan is running
					new Thread(new Runnable(){
						// Local monitor used only for the timed one-second wait.
						Object threadLock = new Object();

						public void run(){
							long interval = 0l;
							// Example with timeout 20000: after 20 waits interval is 20000, the
							// cancel flag is set, and the next pass takes the else branch, which
							// releases the receiver and posts the result; the loop also ends once
							// the status leaves detecting.
							while(interval <= timeout && m_bDetectStatus == DetectStatus.detecting){
								try {
									PhotoGateUtil.writeLog(ControlFFIR.class.getSimpleName()	, String.format("Observe_Thread::isDetectCancel=[%s]",String.valueOf(isDetectCancel)));
									if(!isDetectCancel){
										synchronized (threadLock) {
											threadLock.wait(1000);
											interval += 1000;
										}

										if(interval >= timeout){
											isDetectCancel = true;
										}
									}
									else{
										PhotoGateUtil.writeLog(ControlFFIR.class.getSimpleName()	, "Search Cancel Detect.");
										// Releases whichever receiver belongs to the pass now
										// running.
										unregisterBroadcastReceiver(!isRestartScan?m_ScanReceiver:m_RescanReceiver);
										SendEventSearchComplete();
										break;
									}
								}
								catch (InterruptedException e) {
									PhotoGateUtil.writeLog(ControlFFIR.class.getSimpleName()	, "Observe Thread Wait Failed.");
									continue;
								}
							}
						}
					}).start();

					// Starts the first pass; from here on the receivers and the observer drive the
					// search.
					startScan(wifiManager, false);

				}
				catch(Exception e)
				{
					// arg1 0 with the target SSID, which is still empty at this point.
					Message msg = Message.obtain();
					msg.what = SDK_EVENTTYPE_ERROR;
					msg.arg1 = 0;
					msg.obj = strTargetSSID;

					s_handler.sendMessage(msg);
					m_bDetectStatus = DetectStatus.undetected;
				}
			}
		}).start();
		return(ret);
	}

	/**
	 * Only sets the flag; the observer reacts within about a second, and CameraFilter on its next
	 * call.
	 */
	public long CancelDetect() {

		long ret = 0;

		PhotoGateUtil.writeLog(ControlFFIR.class.getSimpleName()	, String.format("isDetectCancel=[%s] before",String.valueOf(isDetectCancel)));
		isDetectCancel = true;
		PhotoGateUtil.writeLog(ControlFFIR.class.getSimpleName()	, String.format("isDetectCancel=[%s] after",String.valueOf(isDetectCancel)));


		return(ret);
	}


	/**
	 * Only sets the flag; Open reads it between socket attempts.
	 */
	public long CancelCreateSocket() {

		long ret = 0;
		PhotoGateUtil.writeLog(ControlFFIR.class.getSimpleName()	, String.format("isOpenCancel=[%s] before",String.valueOf(isCreateSocketCancel)));
		isCreateSocketCancel = true;
		PhotoGateUtil.writeLog(ControlFFIR.class.getSimpleName()	, String.format("isOpenCancel=[%s] after",String.valueOf(isCreateSocketCancel)));


		return(ret);
	}

	/**
	 * Synchronized because the observer and the receivers can both reach it; once the status is
	 * undetected a further call posts nothing.
	 */
	private synchronized void SendEventSearchComplete(){
    	if(m_bDetectStatus != DetectStatus.undetected){
	    	Message msg2 = Message.obtain();
	    	msg2.what = SDK_EVENTTYPE_SEARCH_COMPLETE;


	    	// A cancel wins over a found SSID and is consumed here.
	    	if(isDetectCancel){
	    		strTargetSSID="";
	    		isDetectCancel = false;
	    	}

	    	if(strTargetSSID == "" ){
	    		msg2.arg1 = 0x00;
	    		msg2.obj = strTargetSSID;
	    		m_bDetectStatus = DetectStatus.undetected;
	    	}
	    	else{
	    		msg2.arg1 = 0x01;
	    		msg2.obj = strTargetSSID;
	    		// Remembered so StartGPSAssist can compare it with the filter.
	    		s_strDetectedCameraSSID = strTargetSSID;
	    		m_bDetectStatus = DetectStatus.detected;


	    	}
	    	s_handler.sendMessage(msg2);
    	}
	}

	/**
	 * isRestartScan records the pass so cancel and timeout paths release the right receiver; a
	 * false result from startScan is only logged, and then the observer timeout is what ends the
	 * search.
	 */
	private void startScan(WifiManager wifiManager,boolean isRescan){
		isRestartScan = isRescan;

		if(!isRescan){
			s_activity.registerReceiver(m_ScanReceiver,new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		}
		else
		{
			s_activity.registerReceiver(m_RescanReceiver,new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		}
		isRegisteredBroadCastReceiver = true;
		boolean isStartSuccess = wifiManager.startScan();
		PhotoGateUtil.writeLog(this.getClass().getSimpleName()	, String.format("ControllFFIR::startScan result=[%s]",String.valueOf(isStartSuccess)));
	}

	/**
	 * One flag covers both receivers, so after one is released a second call does nothing.
	 */
	private synchronized void unregisterBroadcastReceiver(BroadcastReceiver targetReceiver){
		if(isRegisteredBroadCastReceiver){
			s_activity.unregisterReceiver(targetReceiver);
			isRegisteredBroadCastReceiver = false;
		}
	}

	/**
	 * Runs on the receiver thread for each first-pass result; it ends the search, schedules a
	 * rescan, hands over to searchCamera, or asks for another scan.
	 */
	private synchronized boolean CameraFilter(){
		boolean bIsDecected;
		bIsDecected = false;

		try{

			if(isDetectCancel){
				PhotoGateUtil.writeLog(ControlFFIR.class.getSimpleName()	, "StartScan実行中にキャンセルボタンが押下された。");
			}

			WifiManager wifiManager = (WifiManager)s_activity.getSystemService(Context.WIFI_SERVICE);


			// Either a cancel or 20000 ms since the worker started ends the first pass.
			if(isDetectCancel || SDK_DETECT_TIMEOUT <= (System.currentTimeMillis() - m_detectStartTime)){
				unregisterBroadcastReceiver(m_ScanReceiver);
				SendEventSearchComplete();
				return false;
			}
			else{
				List<ScanResult> wifiList = wifiManager.getScanResults();

				if (wifiList.size()>0){
					for (ScanResult result : wifiList) {
						// find with a leading ^ accepts any SSID that starts with the filter or
						// with the emulator prefix.
						Pattern p = Pattern.compile(SSID_REGEX_SCAN);
						Pattern f = Pattern.compile(SSID_REGEX_SCAN_EMU);
						Matcher m = p.matcher(result.SSID);
						Matcher e = f.matcher(result.SSID);
						if (m.find()||e.find()){
							bIsDecected = true;
							break;
						}
					}
				}

				// On the first hit, wait and rescan so the result list is complete
				if(bIsDecected && startScanCount == 1){
					// The receiver is released first so the rescan's broadcast goes only to
					// m_RescanReceiver.
					unregisterBroadcastReceiver(m_ScanReceiver);
					// The rescan is posted, so the receiver's (main) thread is not held while waiting.
					new Handler().postDelayed(new Runnable(){
						public void run(){
							startScan(wifiManager, true);
						}
					}, REQUEST_ENABLE_WIFI_TIME);
				}
				else if(bIsDecected){
					unregisterBroadcastReceiver(m_ScanReceiver);
					searchCamera();
				}
				else{
					// Sleeps the receiver thread 100 ms; the receiver stays registered so the next
					// results come back here.
					Thread.sleep(REQUEST_START_SCAN_INTERVAL);
					wifiManager.startScan();
				}
			}
		}
		catch (Exception e){
			// Any failure ends the search with whatever strTargetSSID holds at that moment.
			bIsDecected = false;
			SendEventSearchComplete();
			try {
				unregisterBroadcastReceiver(m_ScanReceiver);
			}
			catch (Exception ie){

			}
		}
		return bIsDecected;
	}

	/**
	 * Chooses the target AP from the latest scan, makes sure a saved open network exists for it
	 * with its id in enableConnectNetworkId, then posts the result.
	 */
	private synchronized void searchCamera(){

		// -1000 is below any signal level, so the first match is taken.
		int maxRssi = -1000;
		WifiConfiguration wifiConfig = null;
		boolean bIsCamProirity = false;
		boolean bIsFilledInList = false;

		try{
			WifiManager wifiManager = (WifiManager)s_activity.getSystemService(Context.WIFI_SERVICE);
			isDetected = false;
			List<ScanResult> wifiList = wifiManager.getScanResults();

			if (wifiList.size()>0) {
				wifiConfig = new WifiConfiguration();

				for (ScanResult result : wifiList){

					if (result.SSID == null ||	"".equals(result.SSID) ) {
						continue;
					}

					// When the filter itself starts with the emulator prefix, the first SSID
					// matching the filter is taken without comparing signal strength.
					Pattern fe = Pattern.compile(SSID_REGEX_SCAN_EMU);
					Matcher mf = fe.matcher(s_strCameraSSIDFilter);
					Pattern pe = Pattern.compile(SSID_REGEX_SCAN);
					if(mf.find() && pe.matcher(result.SSID).find()){
						isDetected = true;
						// WifiConfiguration wants the SSID in quotes; KeyMgmt.NONE makes it an
						// open network.
						wifiConfig.SSID = "\""+result.SSID+"\"";
						wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
						strTargetSSID = result.SSID;
						isEmulator = true;
						break;
					}
					else{
						// Pick the strongest AP; a real camera wins over the emulator
						if (maxRssi < result.level){
							// Once a camera is chosen an emulator AP cannot replace it; an
							// emulator chosen earlier is replaced only by a stronger camera, e.g.
							// emulator at -40 then camera at -30 picks the camera, but emulator at
							// -40 then camera at -60 keeps the emulator.
							if(Pattern.compile(SSID_REGEX_SCAN).matcher(result.SSID).find())
							{
								isDetected = true;
								wifiConfig.SSID = "\""+result.SSID+"\"";
								wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
								strTargetSSID = result.SSID;
								isEmulator = false;
								bIsCamProirity = true;
								maxRssi = result.level;
							}

							if( Pattern.compile(SSID_REGEX_SCAN_EMU).matcher(result.SSID).find()){
								if (!bIsCamProirity){
									isDetected = true;
									wifiConfig.SSID = "\""+result.SSID+"\"";
									wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
									strTargetSSID = result.SSID;
									isEmulator = true;
									maxRssi = result.level;
								}
							}
						}
					}
				}
				if (isDetected){
					// Reuses a saved network whose quoted SSID matches ignoring case, so no
					// duplicate entry is added.
					if(wifiManager.getConfiguredNetworks().size()>0){
						for (WifiConfiguration config : wifiManager.getConfiguredNetworks()){
							if (config.SSID != null && wifiConfig.SSID != null){
								if (config.SSID.equalsIgnoreCase(wifiConfig.SSID)){
									enableConnectNetworkId = config.networkId;
									bIsFilledInList = true;
									break;
								}
							}
						}
					}
				}
			}
			if(!isDetected){
				// The first pass restarts with startScanCount already at 1 or more, so its next
				// hit goes straight to searchCamera.
				if(isRestartScan){
					unregisterBroadcastReceiver(m_RescanReceiver);
					startScan(wifiManager, false);
					// The first-pass scan goes on; it ends the search.
					return;
				}else{
					// On the first pass this lands in the catch, which clears strTargetSSID, so
					// the search reports no camera.
					throw new Exception();
				}
			}
			if(!bIsFilledInList){
				if (wifiConfig.SSID == null || "".equals(wifiConfig.SSID))	{
					throw new Exception();
				} else {
					// addNetwork returns -1 on failure, which is caught below.
					enableConnectNetworkId = wifiManager.addNetwork(wifiConfig);
					if (enableConnectNetworkId < 0){
						throw new Exception();
					}
					wifiManager.saveConfiguration();
					wifiManager.updateNetwork(wifiConfig);
				}
			}
		}
		catch (Exception e){
			// Any failure means no camera is reported.
			strTargetSSID = "";
		}

		try{
			// Posts the result, then releases the rescan receiver if this call came from that
			// pass.
			SendEventSearchComplete();
			if(isRestartScan){
				unregisterBroadcastReceiver(m_RescanReceiver);
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Blocks until connected or failed and returns 0 or an error code; the for loop runs once, and
	 * each break is an early exit that leaves m_bConnStatus set.
	 */
	public long Open(String strSmartPhoneID, int timeout){
		int result = 0;
		long ret = 0;

		m_BeforeNetworkId = -1;
		m_bConnStatus = ConnStatus.connecting;

        // Resets the callback gates so events from this new connection are forwarded.
        m_bIsFinishedSetFunctionModeFlg = false;
        setClosedFlg(false);
        setNotCallDisconnectFlg(false);
        m_lastEventType = 0;

		for(;;){
		try{
			m_hCamera = 0;

			WifiManager wifiManager = (WifiManager)s_activity.getSystemService(Context.WIFI_SERVICE);
			// Kept so undoWifi can return the phone to this network on failure or Close.
			m_BeforeNetworkId = wifiManager.getConnectionInfo().getNetworkId();
			int IntervalTime = 0;
			// Already on the camera network: -1 stops undoWifi from switching away from it.
			if(m_BeforeNetworkId != enableConnectNetworkId){
				boolean isEnable = wifiManager.enableNetwork(enableConnectNetworkId, true);
				// Up to 400 checks 100 ms apart; success means enableNetwork was accepted and
				// Wi-Fi reports enabled, not that the camera network is the one connected.
				for(IntervalTime = 0; IntervalTime<SDK_OPEN_TIMEOUT; IntervalTime+=100){
					if(isEnable){
						if(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED){
							break;
						}
					}
					else{
						isEnable = wifiManager.enableNetwork(enableConnectNetworkId, true);
					}
					Thread.sleep(100);
				}

				if(IntervalTime >= SDK_OPEN_TIMEOUT){
					undoWifi(wifiManager, SDK_OPEN_TIMEOUT);
					ret = SDK_ERRCODE_COMMUNICATION;
					m_bConnStatus = ConnStatus.unconnected;
					break;
				}
			}
			else{
				m_BeforeNetworkId = -1;
			}

			// On older systems the socket step is skipped and the native open is tried directly.
			if(PhotoGateUtil.isOverLollipop()){
				PhotoGateUtil.writeLog("ControlFFIR:Open", "OS Over Lollipop.");

				// IntervalTime carries over from the switch loop, so both share 40000 ms; if the
				// switch took 3000 ms, socket attempts get 37000.
				while(IntervalTime < SDK_OPEN_TIMEOUT){

					PhotoGateUtil.writeLog("ControlFFIR:Open","SDK_SetOpenSocket Start.");

					result = SDK_SetOpenSocket(SOCKET_PORT_NO.PORT_BASE_SOCK.getPortNo());
					PhotoGateUtil.writeLog("ControlFFIR:Open",String.format("SDK_SetOpenSocket returned=[%d].", result));

					if(result == 0){
						break;
					}

					if(isCreateSocketCancel == false){

						synchronized (lock) {
							try {
								lock.wait(PhotoGateUtil.CREATE_SOCKET_WAIT_TIME);
								IntervalTime += PhotoGateUtil.CREATE_SOCKET_WAIT_TIME;
							} catch (InterruptedException e) {
								PhotoGateUtil.writeLog("ControlFFIR:Open",e);
							}
						}

					}
					else {
						// A cancel forces the failure branch below.
						IntervalTime = SDK_OPEN_TIMEOUT;
						break;
					}
				}

				// Success falls through to the native open.
				if(result == 0 && IntervalTime < SDK_OPEN_TIMEOUT){
				}
				else{
					PhotoGateUtil.writeLog("ControlFFIR:Open", "Failed Create Socket.");

					isCreateSocketCancel = false;
					undoWifi(wifiManager, SDK_OPEN_TIMEOUT);
					// ret is -1 from SDK_SetOpenSocket or the code the native call refused with;
					// after a cancel it is the result of the last try.
					ret = result;
					m_bConnStatus = ConnStatus.unconnected;
					break;
				}


			}

			// Camera address: 172.17.11.134 for the emulator, 192.168.1.1 for a camera
			int cameraAddress;
			if(isEmulator){
				cameraAddress = 0xac110b86;
			}
			else{
				cameraAddress = 0xc0a80101;
			}
			result = Java_SDK_Open(cameraAddress, strSmartPhoneID, timeout);

			// Only in this case does ret come from GetErrorNumber; every other exception gives
			// SDK_ERRCODE_COMMUNICATION.
			if(result == -1){
				undoWifi(wifiManager, SDK_OPEN_TIMEOUT);
				throw new Exception();
			}
			// The product name is stored and sent to the trace service.
			ModelInfo info = new ModelInfo();
			GetDeviceModelInfo(info);

			PhotoGateUtil.setChannelCameraProduct(info.getProductName());
			TraceUtility.sendTraceCategoryWithEvent(s_activity, TraceDefinition.GACategory.INFO, TraceDefinition.GAAction.INFO_PRODUCT_NAME, PhotoGateUtil.getChannelCameraProduct());

			// Flags from an earlier session are cleared only after a successful open.
			m_bCancelReadImageFlg = false;

			m_bIsSetGPSInfoFlg = false;

			m_bIsErrorCallBack = false;
			m_bIsClosedRequest = false;

		}catch(Exception e){
			if(result == -1){
				ret = GetErrorNumber();
			}
			else{
				ret = SDK_ERRCODE_COMMUNICATION;
			}
			m_bConnStatus = ConnStatus.unconnected;
			break;
		}
			// Reached only when the try block finished without an exception.
			m_bConnStatus = ConnStatus.connected;
			break;
		}

        return(ret);
	}

	/**
	 * Switches back to the network saved in m_BeforeNetworkId, waiting up to temptimeout ms in 100
	 * ms steps, then turns Wi-Fi off if changeWifiSetting had turned it on; exceptions are
	 * swallowed.
	 */
	private synchronized void undoWifi(WifiManager wifiManager,int temptimeout){
		 try {
			if(wifiManager.isWifiEnabled() && m_BeforeNetworkId >= 0){
				 int IntervalTime = 0;
				 boolean isEnable = wifiManager.enableNetwork(m_BeforeNetworkId, true);
				 for(; IntervalTime<temptimeout; IntervalTime+=100){
					 if(isEnable){
						 if(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED){
							 break;
						 }
					 }
					 else{
						 isEnable = wifiManager.enableNetwork(m_BeforeNetworkId, true);
					 }
					 wait(100);
				 }
			 }

			 if(m_WifiEnabledChange){
				 changeWifiSetting(wifiManager, false);
			 }
		}
		catch (Exception e) {}

	}

	/**
	 * Always resets both statuses; the result of Java_SDK_Close is not checked, so ret is nonzero
	 * only when an exception is thrown along the way.
	 */
	public long Close()
	{
    	long ret = 0;

        m_bIsFinishedSetFunctionModeFlg = false;
        try
		{
        	if(m_bCancelReadImageFlg == true) m_bCancelReadImageFlg = false;
        	if(m_bIsSetGPSInfoFlg == true) m_bIsSetGPSInfoFlg = false;

    		Java_SDK_Close(m_hCamera);
    		WifiManager wifiManager = (WifiManager)s_activity.getSystemService(Context.WIFI_SERVICE);
    		undoWifi(wifiManager, SDK_OPEN_TIMEOUT);

		}
		catch(Exception e)
		{
			ret = GetErrorNumber();
		}
		m_bConnStatus = ConnStatus.unconnect;
		m_bDetectStatus = DetectStatus.undetect;

		return(ret);
	}

	// The native call stores the error code into m_ERRCode
	public long GetErrorNumber(){
		// The native return value is ignored; only the field it fills is used.
		Java_SDK_GetErrorNumber(m_hCamera);
		return m_ERRCode;
	}

	/**
	 * Returns 0, a GPS listener code, or an SDK error code.
	 */
	public long SetFunctionMode(int mode)
	{
		long ret=0;

		try
		{
			int sdkRet = Java_SDK_SetFunctionMode(m_hCamera, mode);

			if( sdkRet == -1){
				// Keeps the following CAMERA_DISCONNECT callback from reaching the handler until
				// the next Open clears this.
				setNotCallDisconnectFlg(true);

				throw new Exception();
			}

			// If the GPS listener cannot start, the network listener is stopped again and the GPS
			// code is returned.
			if(mode == SDK_MODE_GPS_SET || mode == SDK_MODE_NEUTRAL_GPS_SET){
				StartNetWorkLocationListener();
				ret = StartGPSLocationListener();
				if(ret != 0){
					StopNetWorkLocationListener();
				}
			}

		} catch  (Exception e){
			ret = GetErrorNumber();
		}
		return ret;
	}



	/**
	 * Element 0 is the error code and element 1 the version, which stays 0 on failure.
	 */
	public ArrayList<Long> GetFunctionVersion(int mode){
    	ArrayList<Long> retArray = new ArrayList<Long>();
    	long version = 0;
    	long ret = 0;

    	try
    	{
	    	int sdkRet = Java_SDK_GetFunctionVersion(m_hCamera, mode);

	    	if( sdkRet == -1){
	    		throw new Exception();
	    	}else{
	    		version = m_version;
	    	}
    	}
    	catch (Exception e){
    		ret = GetErrorNumber();
    	}

    	retArray.add(0,ret);
    	retArray.add(1,version);
		return retArray;
	}

	public long SetFunctionVersion(int mode, long version)
	{
    	long ret = 0;
    	try
    	{
	    	int sdkRet = Java_SDK_SetFunctionVersion(m_hCamera, mode, version);
	    	if(sdkRet == -1){
	    		throw new Exception();
	    	}
    	}catch(Exception e){
    		ret = GetErrorNumber();
    	}

		return ret;
	}

	/**
	 * strReceiveFilter is not used; the native call gets an empty string.
	 */
	public long ReadImageInfo(int imageIndex, String strReceiveFilter, ImageInformation info){

		long ret = 0;

		try
		{
			if(Java_SDK_ReadImageInfo(m_hCamera, imageIndex, "") == -1){
				throw new Exception();
			}

			// The fields are copied only after the native call succeeds, so on failure info is
			// left as it was.
			info.strInternalName = m_strInternalNameArray[0];
			info.strCaptureDateTime = m_strCaptureDateTimeArray[0];
			info.format = m_formatArray[0];
			info.formatThumbnail = m_formatThumbnailArray[0];
			info.dataSize = m_dataSizeArray[0];
			info.dataSizeThumbnail = m_dataSizeThumbnailArray[0];
			info.pixelWidth = m_pixelWidthArray[0];
			info.pixelHeight = m_pixelHeightArray[0];
			info.pixelWidthThumbnail = m_pixelWidthThumbnailArray[0];
			info.pixelHeightThumbnail = m_pixelHeightThumbnailArray[0];

			info.orientation = m_orientation[0];
		}
		catch(Exception e)
		{
			ret = GetErrorNumber();
		}

		return ret;
	}

	/**
	 * The caller supplies the buffer and its size.
	 */
	public long ReadThumbnail(int imageIndex, byte[] data, int dataSize){

		long ret = 0;

		try
		{
			if(Java_SDK_ReadThumbnail(m_hCamera,imageIndex, data, dataSize ) == -1){
				throw new Exception();
			}
		}
		catch(Exception e)
		{
			ret = GetErrorNumber();
		}

		return ret;
	}

	public long ReadImage(int imageIndex, byte[] data, long dataSize){
		long ret = 0;

		try
		{
			if(Java_SDK_ReadImage(m_hCamera,imageIndex,data,dataSize) == -1){
				throw new Exception();
			}
		}
		catch(Exception e)
		{
			ret = GetErrorNumber();
		}

		return ret;
	}

	/**
	 * Only sets the flag; it takes effect at the next RECEIVING callback.
	 */
	public long CancelReadImage(){
		long ret = 0;
		m_bCancelReadImageFlg = true;

		return ret;
	}

	public long StartThumbnailView()
	{
    	long ret = 0;
    	try
    	{
	    	// Compression is forced on for thumbnail viewing and off again by StopThumbnailView.
	    	if(Java_SDK_SetImageForceCompression(m_hCamera,SDK_COMPRESSION_ON) == -1){
	    		throw new Exception();
	    	}
    	}catch(Exception e){
    		ret = GetErrorNumber();
    	}

		return ret;
	}

	public long StopThumbnailView()
	{
    	long ret = 0;
    	try
    	{
	    	if(Java_SDK_SetImageForceCompression(m_hCamera,SDK_COMPRESSION_OFF) == -1){
	    		throw new Exception();
	    	}
    	}catch(Exception e){
    		ret = GetErrorNumber();
    	}

		return ret;
	}

	public long StartImageView()
	{
    	long ret = 0;
    	try
    	{
	    	// Turned on here and off by StopImageView.
	    	if(Java_SDK_SetImageCompressionRealInfo(m_hCamera,SDK_COMPRESSION_REAL_INFO_ON) == -1){
	    		throw new Exception();
	    	}
    	}catch(Exception e){
    		ret = GetErrorNumber();
    	}

		return ret;
	}

	public long StopImageView()
	{
    	long ret = 0;
    	try
    	{
	    	if(Java_SDK_SetImageCompressionRealInfo(m_hCamera,SDK_COMPRESSION_REAL_INFO_OFF) == -1){
	    		throw new Exception();
	    	}
    	}catch(Exception e){
    		ret = GetErrorNumber();
    	}

		return ret;
	}


	/**
	 * Every field gets the m_strNull instance, which SetCameraGPSInfo uses to tell no fix from a
	 * fix.
	 */
	private void InitGPSInfo(){
		m_gpsInfo.Latitude = m_strNull;
		m_gpsInfo.Longitude = m_strNull;
		m_gpsInfo.Altitude = m_strNull;
		m_gpsInfo.Speed = m_strNull;
		m_gpsInfo.DateStamp =  m_strNull;
		m_gpsInfo.TimeStamp = m_strNull;
	}

	/**
	 * Returns 0 also when the device has no network provider; -1 if any call throws.
	 */
	private long StartNetWorkLocationListener(){
		int nRet = 0;

		try{
			m_locationManager = (LocationManager) s_activity.getSystemService(Context.LOCATION_SERVICE);
	        if(m_locationManager.getProvider(android.location.LocationManager.NETWORK_PROVIDER)!= null){
	       		m_locationManager.requestLocationUpdates(
	       		LocationManager.NETWORK_PROVIDER,
	       		REQ_MIN_TIME_INTERVAL,
	       		REQ_MIN_DISTANCE,
				NetWorkLocationListener);
	        }
		}catch(Exception ex){
			nRet = -1;
		}
	     return nRet;
	}

	/**
	 * Also nulls m_locationManager, so StopGPSLocationListener must run before this one or its
	 * removal is skipped.
	 */
	private long StopNetWorkLocationListener(){
		int nRet = 0;

		try{
		  	if((m_locationManager!= null)&&(NetWorkLocationListener!= null)){
		  		m_locationManager.removeUpdates(NetWorkLocationListener);
		  		m_locationManager = null;
		    }
		}catch(Exception ex){
			nRet = -1;
		}
		return nRet;
	}


		/**
		 * Returns SDK_ERRCODE_NO_GPS without a GPS provider, SDK_ERRCODE_OFF_GPS when enabling
		 * failed (-1) or timed out (5000 or more), -1 on an exception, else 0; GPS already on
		 * gives 0 from changeGPSSetting and goes straight to registration.
		 */
		private long StartGPSLocationListener(){
			long ret = 0;
			int i = 0;
			try{
				m_locationManager = (LocationManager) s_activity.getSystemService(Context.LOCATION_SERVICE);

		       if (m_locationManager.getProvider(android.location.LocationManager.GPS_PROVIDER)== null) {
		    	   return SDK_ERRCODE_NO_GPS;
		       } else {
					 i = changeGPSSetting(m_locationManager,true);
					 if(i == -1 || i>= SDK_GPS_ENABLE_TIMEOUT){
	            	 	 return SDK_ERRCODE_OFF_GPS;
		          } else{
			         m_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
			         REQ_MIN_TIME_INTERVAL,
			         REQ_MIN_DISTANCE,
			         GPSLocationListener);
				}
			  }
			}catch(Exception ex){
				ret = -1;
			}
			return ret;
		}


		private long StopGPSLocationListener(){
			int nRet = 0;

			try{
			  	if((m_locationManager!= null)&&(GPSLocationListener!= null)){
			  		m_locationManager.removeUpdates(GPSLocationListener);
			  	}
			}catch(Exception ex){
				nRet = -1;
			}
			return nRet;
		}

	/**
	 * Returns 0 at once; the loop runs on its own thread until StopGPSAssist.
	 */
	public long StartGPSAssist(String strCameraSSIDFilter, String strSmartPhoneID){
		long ret = 0;
		s_strCameraSSIDFilter = strCameraSSIDFilter;
		m_strSmartPhoneID = strSmartPhoneID;
		m_bIsStopGPSAssistFlg = false;

		new Thread(new Runnable(){

			public void run(){
				try{
					m_bGPSAssistStatus = GPSAssistStatus.assisting;

					while(m_bIsStopGPSAssistFlg == false){


						// A new search starts only while neither connected nor searching.
						if((m_bConnStatus == ConnStatus.unconnect || m_bConnStatus == ConnStatus.unconnected)
							&& (m_bDetectStatus == DetectStatus.undetect || m_bDetectStatus == DetectStatus.undetected)){
							if(Detect(s_strCameraSSIDFilter, SDK_DETECT_TIMEOUT) == -1){
								m_bDetectStatus = DetectStatus.undetect;
							}
						}
						// Holds this loop until the search posts its result.
						while(m_bDetectStatus == DetectStatus.detecting){
							Thread.sleep(100);
						}
						// Detection matched the filter as a prefix, but here the SSID must equal
						// it ignoring case: filter "CAM" with detected "CAM-01" resets the status,
						// so no Open follows.
						if(s_strCameraSSIDFilter.equalsIgnoreCase(s_strDetectedCameraSSID) == false){
							m_bDetectStatus = DetectStatus.undetect;
						}
						if(m_bIsStopGPSAssistFlg){
							break;
						}


						if((m_bConnStatus == ConnStatus.unconnect || m_bConnStatus == ConnStatus.unconnected)
									&& m_bDetectStatus == DetectStatus.detected){
							// On failure both statuses reset so the next round searches again.
							if(Open(m_strSmartPhoneID,20000) != 0){
								m_bConnStatus = ConnStatus.unconnect;
								m_bDetectStatus = DetectStatus.undetect;
							}
							else{
								ModelInfo info = new ModelInfo();
								GetDeviceModelInfo(info);

								PhotoGateUtil.setChannelCameraProduct(info.getProductName());

							}
						}
						if(m_bIsStopGPSAssistFlg){
							break;
						}


						if(m_bConnStatus == ConnStatus.connected){
							// Does nothing unless the camera has asked for GPS data.
							SetCameraGPSInfo();
						}
						if(m_bIsStopGPSAssistFlg){
							break;
						}


						if(m_bConnStatus == ConnStatus.connected){
							// After a camera disconnect, wait 10 s before searching again; while
							// connected, poll every 200 ms.
							if(m_bIsClosedRequest){
							    m_bIsClosedRequest = false;
								m_bConnStatus = ConnStatus.unconnect;
								m_bDetectStatus = DetectStatus.undetect;
								Thread.sleep(CAMERA_AP_WAITTIME);
							}
							else{
								Thread.sleep(200);
							}
						}
						else{
							Thread.sleep(CAMERA_AP_WAITTIME);
						}
					}


					// After a stop, Close runs only if still connected and no error or disconnect
					// was reported.
					if((m_bConnStatus != ConnStatus.connected)	||
							(m_bIsErrorCallBack == true)		||
							(m_bIsClosedRequest == true)
							){
						if(m_bIsErrorCallBack == true) {
							m_bIsErrorCallBack = false;
						}
						if(m_bIsClosedRequest == true){
							m_bIsClosedRequest = false;
						}
					}
					else{
						Close();
					}
				}
				catch(Exception Ex)
				{
				}
				// StopGPSAssist waits for this value before it returns.
				m_bGPSAssistStatus = GPSAssistStatus.unassist;
			}
		}).start();

		return(ret);
	}

	/**
	 * Waits up to 10 s for a location, sends it or the empty strings to the camera, then closes
	 * the connection unless it was lost; the assist loop then sees unconnect and searches again
	 * after its wait.
	 */
	private long SetCameraGPSInfo(){
		long ret = 0;
		GPSInformation gpsInfo = null;
		int i = 0;

		try{
			if(m_bIsSetGPSInfoFlg == true){
				m_bIsSetGPSInfoFlg = false;

				// Runs at least once and sleeps 200 ms even after a fix is found.
				do{
					gpsInfo = GetGPSInfo();
					Thread.sleep(200);
					i+=200;
				}while (i<GET_GPS_INFO_TIMEOUT && gpsInfo.Latitude == m_strNull);

				// Latitude no longer being m_strNull means GetGPSInfo found a recent location.
				if(gpsInfo.Latitude != m_strNull){
	                if(Java_SDK_SetGPSInfo(m_hCamera,
					                	   gpsInfo.Latitude,
						                   gpsInfo.Longitude,
										   gpsInfo.Altitude,
										   gpsInfo.Speed,
										   gpsInfo.DateStamp,
										   gpsInfo.TimeStamp) != 0){
	                	throw new Exception();
	                }
	                else{
	                	Message msg = Message.obtain();
	                	msg.what = SDK_EVENTTYPE_SET_GPSINFO;
	                	s_handler.sendMessage(msg);
	                }
				}
				else{
					// Without a fix the empty strings are still sent, and the failure event is
					// posted only if that send succeeds.
					if(Java_SDK_SetGPSInfo(m_hCamera,
		                                   gpsInfo.Latitude,
			                               gpsInfo.Longitude,
								           gpsInfo.Altitude,
								           gpsInfo.Speed,
								           gpsInfo.DateStamp,
								           gpsInfo.TimeStamp
								          ) != 0){
						throw new Exception();
                	}
					else{
	                	Message msg = Message.obtain();
	                	msg.what = EVENTTYPE_FAILED_SET_GPSINFO;
	                	s_handler.sendMessage(msg);
                	}
				}

				if(m_bConnStatus != ConnStatus.connected	||
						(m_bIsErrorCallBack == true)		||
						(m_bIsClosedRequest == true)
						){
					if(m_bIsErrorCallBack == true) {
						m_bIsErrorCallBack = false;
					}
					if(m_bIsClosedRequest == true){
						m_bIsClosedRequest = false;
					}
				}
				else{
					Close();
				}
			}
		}catch(Exception ex){
			ret = GetErrorNumber();
		}
		return(ret);
	}


	/**
	 * Blocks, polling once a second, until the assist thread ends; GPS is switched back and the
	 * GPS listener removed before the network one, which nulls m_locationManager.
	 */
	public long StopGPSAssist(){
		long ret = 0;

		try
		{
			m_bIsStopGPSAssistFlg = true;
			while(m_bGPSAssistStatus == GPSAssistStatus.assisting){
				Thread.sleep(1000);
			}

			if(m_locationManager!= null){
				undoGPS(m_locationManager);
				StopGPSLocationListener();
				StopNetWorkLocationListener();
			}

			m_bConnStatus = ConnStatus.unconnect;
			m_bDetectStatus = DetectStatus.undetect;

		}
		catch(Exception ex)
		{
			ret = -1;
		}

		return ret;
	}

	/**
	 * Prefers a GPS fix younger than two hours, then a network fix of the same age; otherwise
	 * every field is left as m_strNull.
	 */
	public GPSInformation GetGPSInfo(){
		try
		{
			LocationManager alm = (LocationManager) s_activity.getSystemService(Context.LOCATION_SERVICE);
			InitGPSInfo();
			long SysCurTimeMillis = System.currentTimeMillis();

			{
				Location GPSLoc = alm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if(GPSLoc != null && (SysCurTimeMillis - GPSLoc.getTime()<GPS_INFO_EXISTED_LIMITED_TIME)){
					SetGPSInfoByLocation(GPSLoc);
				}
				else{
					Location NetWorkLoc = alm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if(NetWorkLoc != null && (SysCurTimeMillis - NetWorkLoc.getTime()<GPS_INFO_EXISTED_LIMITED_TIME)){
						SetGPSInfoByLocation(NetWorkLoc);
					}
				}
			}
		}catch(Exception ex){
			InitGPSInfo();
		  }
		return m_gpsInfo;
	}

	// Converts the location to the camera's ddmm.mmmmmm / UTC text format
	private long SetGPSInfoByLocation(Location loc){
		long ret = 0;
		double tempLatitude;

		double tempLongitude;

		double tempAltitude;

		double tempSpeed;

		try{
			if(loc != null){

				// Date and time are both formatted in UTC, as "yyyy:MM:dd" and "HH:mm:ss.SSS".
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy:MM:dd");
				SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss.SSS");
				Date locDate = new Date(loc.getTime());
				sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
				sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));



				tempLatitude = loc.getLatitude();
				tempLongitude = loc.getLongitude();

				if(tempLatitude > 0){
					double tempDegreePart;
					double tempFloor;
					double tempValue;

					tempFloor = Math.floor(tempLatitude);
					tempDegreePart = (tempFloor*100);
					tempValue =  tempLatitude - tempFloor;
					tempValue *= 60;
					tempDegreePart = (tempDegreePart + tempValue);

					m_gpsInfo.Latitude = String.format(Locale.US, "%1$011.6f,N",tempDegreePart);
				}
				else{
					// Southern values are made positive first, so -33.25 becomes "3315.000000,S".
					tempLatitude *= -1;
					double tempDegreePart;
					double tempFloor;
					double tempValue;

					tempFloor = Math.floor(tempLatitude);
					tempDegreePart = (tempFloor*100);
					tempValue =  tempLatitude - tempFloor;
					tempValue *= 60;
					tempDegreePart = (tempDegreePart + tempValue);

					m_gpsInfo.Latitude = String.format(Locale.US, "%1$011.6f,S",tempDegreePart);
				}

				if(tempLongitude > 0){
					double tempDegreePart;
					double tempFloor;
					double tempValue;

					tempFloor = Math.floor(tempLongitude);
					tempDegreePart = (tempFloor*100);
					tempValue =  tempLongitude - tempFloor;
					tempValue *= 60;
					tempDegreePart = (tempDegreePart + tempValue);


					m_gpsInfo.Longitude = String.format(Locale.US, "%1$012.6f,E",tempDegreePart);
				}
				else{
					tempLongitude *= -1;
					double tempDegreePart;
					double tempFloor;
					double tempValue;

					tempFloor = Math.floor(tempLongitude);
					tempDegreePart = (tempFloor*100);
					tempValue =  tempLongitude - tempFloor;
					tempValue *= 60;
					tempDegreePart = (tempDegreePart + tempValue);


					m_gpsInfo.Longitude = String.format(Locale.US, "%1$012.6f,W",tempDegreePart);
				}

				tempAltitude = loc.getAltitude();
				// Zero-padded to eight characters, e.g. 12.3 m becomes "00012.30,M".
				m_gpsInfo.Altitude = String.format(Locale.US, "%1$08.2f,M",tempAltitude);


				// Converts m/s to km/h, e.g. 10 m/s gives 36.0 and "036.0,K".
				tempSpeed = loc.getSpeed()*60*60/1000.0f;
				m_gpsInfo.Speed = String.format(Locale.US, "%1$05.1f,K",tempSpeed);

				m_gpsInfo.DateStamp = sdf1.format(locDate);
				m_gpsInfo.TimeStamp = sdf2.format(locDate);

			}
		}catch (Exception e){
			ret = -1;
		}
		return ret;
	}

	/**
	 * Returns 0 when no change was needed or when turning off, the milliseconds polled while
	 * turning on (5000 if it never came on), or -1 on an exception.
	 */
	private synchronized int changeGPSSetting(LocationManager locationManager , boolean gpsflag) throws InterruptedException{
		int nRet = 0;
		boolean isGPSChange = false;

		try{
			int i=0;

			if(gpsflag){
				if(!locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
					// The same toggle serves both directions, so the provider state is checked
					// first.
					setGPSProviderToggle();
					isGPSChange = true;
				}
			} else {
				if(locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
					setGPSProviderToggle();
					m_GPSEnabledChange = false;
					isGPSChange = true;
				}
			}
			if(gpsflag && isGPSChange) {


				for(i=0; i<SDK_GPS_ENABLE_TIMEOUT; i+=100) {
					if(locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)){
						m_GPSEnabledChange = true;
						break;
					}
					wait(100);

				}
				nRet = i;
			}
		} catch(Exception e) {
			nRet = -1;
		}
		return nRet;
	}

	// Toggles GPS through the settings app widget broadcast
	private synchronized void setGPSProviderToggle() {
		try{
			Intent gpsIntent = new Intent();
			gpsIntent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
			gpsIntent.addCategory("android.intent.category.ALTERNATIVE");
			gpsIntent.setData(Uri.parse("custom:3"));
			PendingIntent.getBroadcast(s_activity, 0, gpsIntent, 0).send();

		} catch(Exception e) {
		}
	}

	/**
	 * GPS is turned off only when changeGPSSetting had turned it on.
	 */
	private synchronized void undoGPS(LocationManager locationManager) {
		try {
			 if(m_GPSEnabledChange){
				 changeGPSSetting(locationManager, false);
			 }
		} catch (Exception e) {
		}
	}

	/**
	 * Set by the disconnect callback and cleared by Open; public so others can read whether the
	 * camera closed the session.
	 */
	private static boolean isClosedFlg = false;

	public static boolean isClosedFlg() {
		return isClosedFlg;
	}
	public static void setClosedFlg(boolean isClosedFlg) {
		ControlFFIR.isClosedFlg = isClosedFlg;
	}

	/**
	 * Set by SetFunctionMode on a native failure and cleared by Open; while set, SDKCallBackFunc
	 * does not post disconnects.
	 */
	private static boolean isNotCallDisconnectFlg = false;

	private static boolean isNotCallDisconnectFlg() {
		return isNotCallDisconnectFlg;
	}
	private static void setNotCallDisconnectFlg(boolean isNotCallDisconnectFlg) {
		ControlFFIR.isNotCallDisconnectFlg = isNotCallDisconnectFlg;
	}


	/**
	 * Written only by the ERROR callback and reset to 0 by Open.
	 */
	private static int m_lastEventType = 0;
	public static int getLastEventType(){
		return m_lastEventType;
	}



    /**
     * Lets only the first camera-mode event per session through; Open and Close reset it.
     */
    private static boolean m_bIsFinishedSetFunctionModeFlg = false;
    


	/**
	 * Both are set by callbacks and cleared by Open, the assist loop and SetCameraGPSInfo.
	 */
	private static boolean m_bIsErrorCallBack = false;
	private static boolean m_bIsClosedRequest = false;

	/**
	 * Set by the camera's GPS request callback and consumed by SetCameraGPSInfo.
	 */
	private static boolean m_bIsSetGPSInfoFlg = false;

	/**
	 * undetect is idle, detecting is a running search, undetected is a search that ended without a
	 * camera or with an error, detected is a search that found one.
	 */
	private static enum DetectStatus
	{
		undetect,
		detecting,
		undetected,
		detected
	}

	/**
	 * unconnect is idle, connecting is set by Open, unconnected is a failed Open, connected a
	 * successful one.
	 */
	private static enum ConnStatus
	{
		unconnect,
		connecting,
		unconnected,
		connected
	}

	private static enum GPSAssistStatus
	{
		unassist,
		assisting,
	}

	public void NewReadImageInfoExArray(int imgCount){
	}

	/**
	 * Index 0 is the only valid slot; ReadImageInfo reads that slot.
	 */
	public void SetstrInternalNameArrayElement(int index, String strInternalName){
		m_strInternalNameArray[index] = strInternalName;
	}

	public void SetstrCaptureDateTimeArrayElement(int index, String strDateTime){
		m_strCaptureDateTimeArray[index] = strDateTime;
	}

	public void SetformatArrayElement(int index, int format){
		m_formatArray[index] = format;
	}

	public void SetformatThumbnailArrayElement(int index, int formatThumbnail){
		m_formatThumbnailArray[index] = formatThumbnail;
	}

	public void SetdataSizeArrayElement(int index, long dataSize){
		m_dataSizeArray[index] = dataSize;
	}

	public void SetdataSizeThumbnailArrayElement(int index, int dataSizeThumbnail){
		m_dataSizeThumbnailArray[index] = dataSizeThumbnail;
	}

	public void SetpixelWidthArrayElement(int index, int pixelWidth){
		m_pixelWidthArray[index] = pixelWidth;
	}

	public void  SetpixelHeightArrayElement(int index, int pixelHeight){
		m_pixelHeightArray[index] = pixelHeight;
	}

	public void SetpixelWidthThumbnailArrayElement(int index, int pixelWidthThumbnail){
		m_pixelWidthThumbnailArray[index] = pixelWidthThumbnail;
	}

	public void SetpixelHeightThumbnailArrayElement(int index, int pixelHeightThumbnail){
		m_pixelHeightThumbnailArray[index] = pixelHeightThumbnail;
	}

	public void SetOrientationArrayElement(int index, int orientation){

		this.m_orientation[index] = orientation;
	}

	/**
	 * A nonzero native result becomes GetErrorNumber; the product name is set only when the first
	 * name character is not 0.
	 */
	public long GetDeviceModelInfo(ModelInfo info)
	{
		long ret;
		try
		{
			ret = Java_SDK_GetDeviceModelInfo(m_hCamera, info.vendorExtensionDesc, info.wProductNameCharCode);
			if(ret != 0)throw new Exception();

			if(info.wProductNameCharCode[0] != 0){
				info.setProductName(PhotoGateUtil.chageShortToString(info.wProductNameCharCode));
			}
		}
		catch (Exception e){
			ret = GetErrorNumber();
		}

		return ret;
    }

	// Opens a socket bound to the Wi-Fi network and hands its descriptor to the SDK
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public int SDK_SetOpenSocket(int portNo){
		// Returns 0 when the SDK accepts the descriptor, -1 when the connection fails, otherwise
		// the native refusal code.
		PhotoGateUtil.writeLog("ControlFFIR:SDK_SetOpenSocket", "SetOpenSocket Called.");

		int iRet = -1;

		ConnectivityManager cm;
		cm = (ConnectivityManager)s_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The last Wi-Fi network in the list wins; with none, the default factory uses the
		// system's default route.
		Network[] allNetwork = cm.getAllNetworks();
		SocketFactory socketFactory = SocketFactory.getDefault();

		for (Network network : allNetwork){
			// A network that has just gone away has no capabilities.
			NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
			if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
				socketFactory = network.getSocketFactory();
			}
		}


		Socket socket = null;
		try {
			PhotoGateUtil.writeLog("ControlFFIR:SDK_SetOpenSocket", "socketFactory.createSocket Start.");

			// The camera's address; the system property photogate.camera.host points it elsewhere.
			InetAddress hostAddress = InetAddress.getByName(System.getProperty("photogate.camera.host", "192.168.0.1"));

			// Created unconnected so connect can take the CREATE_SOCKET_TIMEOUT limit.
			socket = socketFactory.createSocket();

			socket.connect(new InetSocketAddress(hostAddress, portNo), PhotoGateUtil.CREATE_SOCKET_TIMEOUT);

			PhotoGateUtil.writeLog("ControlFFIR:SDK_SetOpenSocket", String.format("isConnected : %s", String.valueOf(socket.isConnected())));


			PhotoGateUtil.writeLog("ControlFFIR:SDK_SetOpenSocket", String.format("IPAddress :[%s], portNo:[%d], isConnected : %s",hostAddress.getHostAddress() ,portNo, String.valueOf(socket.isConnected())));

			if (socket.isConnected()) {
				PhotoGateUtil.writeLog("ControlFFIR:SDK_SetOpenSocket", "Socket is Connected.");

				ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.fromSocket(socket);

				PhotoGateUtil.writeLog("ControlFFIR:SDK_SetOpenSocket", String.format("isConnected : %s", String.valueOf(socket.isConnected())));

				// Must run before socket.close(). fromSocket holds a duplicate of the socket's
				// descriptor, so the descriptor handed to the SDK stays open after the Java socket
				// is closed. The SDK then owns it; a refused one is closed here.
				iRet = Java_SDK_SetOpenSocket(m_hCamera, fileDescriptor.getFd(), portNo);
				// detachFd gives up ownership, so the ParcelFileDescriptor does not close the
				// descriptor the SDK now holds.
				if (iRet == 0) {
					fileDescriptor.detachFd();
				} else {
					fileDescriptor.close();
				}

				socket.close();

				PhotoGateUtil.writeLog("ControlFFIR:SDK_SetOpenSocket", String.format("Java_SDK_SetOpenSocket return [%d]", iRet));



			} else {
				PhotoGateUtil.writeLog("ControlFFIR:SDK_SetOpenSocket", "Socket is not Connected.");
				iRet = -1;
			}
		}
		catch (UnknownHostException e) {
			PhotoGateUtil.writeLog("ControlFFIR:SDK_SetOpenSocket", "UnknownHostException", e, true);
			iRet = -1;
		}
		catch (IOException e) {
			PhotoGateUtil.writeLog("ControlFFIR:SDK_SetOpenSocket", "IOException", e, true);
			iRet = -1;
		}
		catch (Exception e) {
			PhotoGateUtil.writeLog("ControlFFIR:SDK_SetOpenSocket", "Exception", e, true);
			iRet = -1;
		}
		finally {
			// A socket whose connect failed is closed too.
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					PhotoGateUtil.writeLog("ControlFFIR:SDK_SetOpenSocket", "IOException", e, true);
				}
			}
		}

		PhotoGateUtil.writeLog("ControlFFIR:SDK_SetOpenSocket", String.format("SetOpenSocket Return[%d]", iRet));
		return iRet;
	}

	/**
	 * Init runs from the constructor and Exit from dispose.
	 */
	private native int Java_SDK_Init();
	private native int Java_SDK_Exit();
	private native int Java_SDK_SetDebugMode(int mode);
	/**
	 * The address is a packed int, as built in Open.
	 */
	private native int Java_SDK_Open(int ipAddrStructIn, String smartPhoneIDIn, int recieveTimeout);
	private native int Java_SDK_Close(int hCameraIn);
	private native int Java_SDK_GetErrorNumber(int hCameraIn);
	private native int  Java_SDK_SetFunctionMode(int hCameraIn, int functionMode);

	private native int Java_SDK_GetFunctionVersion(int hCameraIn,int functionMode);
	private native int Java_SDK_SetFunctionVersion(int hCameraIn,int functionMode,long version);

	private native int  Java_SDK_ReadImageInfo(int hCameraIn, int imageIndex, String strReceiveFilter);
	private native int  Java_SDK_ReadThumbnail(int hCameraIn, int imageIndex, byte[] data, int dataSize);
	private native int  Java_SDK_ReadImage(int hCameraIn, int imageIndex, byte[] data, long dataSize);

	private native int  Java_SDK_SetImageForceCompression(int hCameraIn, int compression);
	private native int  Java_SDK_SetImageCompressionRealInfo(int hCameraIn, int compression);

	private native int Java_SDK_SetGPSInfo(int hCameraIn,
					  String cLatitude,
					  String cLongitude,
					  String cAltitude,
					  String cSpeed,
					  String cDateStamp,
					  String cTimeStamp
					  );

	private native int Java_SDK_GetDeviceModelInfo(int hCameraIn, char[] vendorExtensionDesc, short[] wProductNameCharCode);

	/**
	 * Static, unlike the other natives; it still takes the camera handle as its first argument.
	 */
	private static native int Java_SDK_SetOpenSocket(int hCameraIn, int fileDescriptorIn , int portNoIn);

}
