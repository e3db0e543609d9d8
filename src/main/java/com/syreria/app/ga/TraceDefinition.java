/*
 * Holds the fixed strings sent to Google Analytics, grouped into four enums: screen names, event
 * categories, event actions and event labels. Each constant wraps one string and hands it out
 * through getString, and callers pass that string on instead of the constant name. In TraceUtility
 * a category string is also the name of the SharedPreferences file that buffers its events, and an
 * action string is the key inside that file. Renaming a value therefore changes both what the
 * reports show and where pending events are read from.
 */
package com.syreria.app.ga;

/***
 * GoogleAnalyticsで使用するイベントの定数やEnum値など、
 * Googleアナリティクスおよび管理ツールで設定した定数や定義値にあわせて記載する
 */
public class TraceDefinition {

	/*
	 * 各画面
	 * Googleアナリティクスで設定したView に指定する画面の数だけ定数を定義する
	 */
	public enum GAViewID {
		/**
		 * In TraceUtility these screen strings only go into the local log lines, while the tracker
		 * start and stop calls take the activity itself.
		 */
		MENU_VIEW("Menu_View"),
		REMOTE_CONNECT_VIEW("CameraRemote_Connect_View"),
		REMOTE_RECEIVE_VIEW("CameraRemote_Receive_View"),
		PHOTORECEIVER_CONNECT_VIEW("PhotoReceiver_Connect_View"),
		PHOTORECEIVER_RECEIVE_VIEW("PhotoReceiver_Receive_View"),
		PHOTOGATE_CONNECT_VIEW("PhotoGate_Connect_View"),
		PHOTOGATE_THUMBNAIL_VIEW("PhotoGate_Thumbnail_View"),
		PHOTOGATE_ZOOM_VIEW("PhotoGate_Zoom_View"),
		PHOTOGATE_RECEIVE_VIEW("PhotoGate_Receive_View"),
		GPS_ASSIST_CONNECT_VIEW("GPSAssist_Connect_View"),
		GPS_ASSIST_PROVIDE_VIEW("GPSAssist_Provide_View"),
		SETTING_VIEW("Setting_View"),
		LOADWEBPAGE_VIEW("LoadWebPage_View");
		/**
		 * Set once by the constructor; getString returns it unchanged.
		 */
		private String viewID;
		private GAViewID(String s){
			viewID = s;
		}
		public String getString(){
			return viewID;
		}
	}
	
	
	/*
	 * カテゴリ : イベント発生個所単位の分類など
	 * このアプリケーションではカメラを接続するアプリなので画面ではなく
	 * ボタンを押したときなどの単位で分類
	 */
	public enum GACategory {
		/**
		 * Each category string doubles as the SharedPreferences file name where TraceUtility
		 * buffers that category's events. sendAllTrace walks values() in declaration order, so a
		 * category added here is read and sent with no other change.
		 */
		CONNECT("Connect"),
		MENU("Menu"),
		SETTING("Setting"),
		PHOTORECEIVER("PhotoReceiver"),
		PHOTOGATE("PhotoGate"),
		GPS("GPS"),
		REMOTE("Remote"),
		USERRESEARCH("UserResearch"),
		ERROR("Error"),
		DISCONNECT("Disconnect"),
		INFO("Info");
		
		private String category;
		private GACategory(String s ){
			category = s;
		}
		public String getString(){
			return category;
		}
	}
	

	/*
	 * アクション : イベントの種類など
	 * ここではボタン名やメニュー名単位で表記
	 */
	public enum GAAction {
		/**
		 * Action strings are the keys inside a category file and each key holds one value, so
		 * storing the same action again replaces its earlier label.
		 */
		CONNECT_CONNECT("Connect_Connect"),
		
		MENU_MAILTOFRIENDS("Menu_MailToFriends"),
		MENU_OPENURL("Menu_OpenUrl"),
		
		SETTING_RESET("Setting_Reset"),

		
		PHOTORECEIVER_PICTURE("PhotoReceiver_Picture"),
		PHOTORECEIVER_SHARE("PhotoReceiver_Share"),
		/**
		 * Any action whose string contains "_Num_" is counted rather than labelled:
		 * storeTraceWithlabel reads the stored number and writes it back plus one, e.g. "2"
		 * becomes "3".
		 */
		PHOTORECEIVER_RECEIVENUM_PICTURE("PhotoReceiver_Receive_Num_Picture"),
		PHOTORECEIVER_RECEIVENUM_MOVIE("PhotoReceiver_Receive_Num_Movie"),
		PHOTORECEIVER_SETTING_3M("PhotoReceiver_Setting_3M"),

		PHOTOGATE_SHARE("PhotoGate_Share"),
		PHOTOGATE_PICTURE("PhotoGate_Picture"),
		PHOTOGATE_RECEIVENUM_PICTURE("PhotoGate_Receive_Num_Picture"),
		PHOTOGATE_RECEIVENUM_MOVIE("PhotoGate_Receive_Num_Movie"),
		PHOTOGATE_SETTING_3M("PhotoGate_Setting_3M"),
		PHOTOGATE_ZOOM("PhotoGate_Zoom"),
		PHOTOGATE_ZOOM_RECEIVE("PhotoGate_Zoom_Receive"),
		PHOTOGATE_CHANGE_VIEWMODE("PhotoGate_Change_ViewMode"),

		GPS_PROVIDE("GPS_Provide"),
		
		
		REMOTE_PLAY("Remote_Play"),
		REMOTE_TAKEN_PICTURE("Remote_Taken_Picture"),
		REMOTE_TAKEN_MOVIE("Remote_Taken_Movie"),
		REMOTE_CHANGE_ISO("Remote_Change_ISO"),
		REMOTE_CHANGE_FSIM("Remote_Change_FSIM"),
		REMOTE_CHANGE_WB("Remote_Change_WB"),
		REMOTE_CHANGE_MACRO("Remote_Change_MACRO"),
		REMOTE_CHANGE_TIMER("Remote_Change_TIMER"),
		REMOTE_CHANGE_ISO_MOVIE("Remote_Change_ISO_MOVIE"),
		REMOTE_CHANGE_CONTROL("Remote_Change_Control"),
		REMOTE_CHANGE_BIAS_COMPENSATION("Remote_Change_Bias_Compensation"),
		REMOTE_CHANGE_SHUTTERSPEED("Remote_Change_ShutterSpeed"),
		REMOTE_CHANGE_FOCUS_NUMBER("Remote_Change_Focus_Number"),
		REMOTE_CHANGE_ZOOM("Remote_Change_Zoom"),
		REMOTE_CHANGE_SHORTCUT("Remote_Change_ShortCut"),
		REMOTE_RECEIVENUM_PICTURE("Remote_Receive_Num_Picture"),
		REMOTE_RECEIVENUM_MOVIE("Remote_Receive_Num_Movie"),
		
		/**
		 * These two keys hold ints rather than strings: the running Wi-Fi signal sum and the
		 * number of samples, which sendAllTrace turns into a rounded average when sending.
		 */
		USERRESEARCH_AVERADIOINTENSITY("UserResearch_AveRadioIntensity"),
		USERRESEARCH_RELEASE_PUSH_CNT("UserResearch_Release_Push_Cnt"),

		ERROR_FAILED_CONNECT_RESESON("Error_Failed_Connect_Reseson"),
		ERROR_CAMERASTATE("Error_CameraState"),

		DISCONNECT_DISCONNECT_RESEASON("Disconnect_Reseason"),
		
		INFO_PRODUCT_NAME("Info_Product_Name"),
		INFO_PHOTORECEIVER_VER("Info_PhotoReceiver_Ver"),
		INFO_PHOTOGATE_VER("Info_PhotoGate_Ver"),
		INFO_GPSASSISTS_VER("Info_GPSAssists_Ver"),
		INFO_CAMERAREMOTE_VRE("Info_CameraRemote_Vre");
		
		private String action;
		private GAAction(String s){
			action = s;
		}
		public String getString(){
			return action;
		}
	}
	
	/*
	 * ラベル : カテゴリ、アクションで定義しきれない情報を定義する
	 */
	public enum GALabel {
		// 接続失敗時：失敗せず切断
		DISCONNECT_INIT_FAIL("InitiFail"), 
		// カメラ側から切断
		DISCONNECT_DISCONNECT("Disconnect"),
		// アプリケーションの設定から切断
		DISCONNECT_DISCONNECT_APP("DisconnectApp"),
		// SDKエラーが発生した
		DISCONNECT_SDK_ERROR("SDK_ERROR");
		
		
		
		/**
		 * Set once by the constructor and never changed afterwards.
		 */
		private String label;
		private GALabel(String l){
			label = l;
		}
		/**
		 * The store and send methods take the label as a plain String, so this text is what must
		 * be passed, e.g. "SDK_ERROR" for DISCONNECT_SDK_ERROR.
		 */
		public String getString(){
			return label;
		}
	}
}
