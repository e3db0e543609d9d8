/*
 * Manages Parse push channel subscriptions kept in the current installation: one language channel
 * chosen by PhotoGateUtil, plus product channels whose names are saved in preferences under the
 * CHANNEL_KEY keys. setChannels acts only while a network is active and any Wi-Fi SSID does not
 * start with the camera filter. It compares the installation's channels with the expected ones and
 * unsubscribes or resubscribes to match. Every subscription sends taps to
 * NotificationReceiveActivity with the app icon, and all callers share the one instance from
 * getInstance.
 */
package com.syreria.app.notification;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.syreria.app.photo_gate.PhotoGateUtil;
import com.syreria.app.photo_gate.R;
import com.parse.ParseInstallation;
import com.parse.PushService;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParseManager {

	/**
	 * Created when the class loads; the private constructor keeps this the only instance.
	 */
	private static ParseManager mParseManager = new ParseManager();
	private String LOG_TAG = "ParseManager";
	private final String CHANNEL = "channels";
	
	public static ParseManager getInstance() {
		return mParseManager;
	}
	
	private ParseManager() {}

	/**
	 * ネットワーク接続時に言語系のチャンネルを設定する（カメラのアクセスポイント接続時は除く）<br>
	 * 商品種別のプッシュ通知も開始する<br><br>
	 * 
	 */
	public void setChannels(Context context) {
		ConnectivityManager connMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connMan.getActiveNetworkInfo();
		if (info != null) {	// 既に接続されている場合のみ実施する
			// チャンネル設定処理開始
			if(info.getType() == ConnectivityManager.TYPE_WIFI) {
			    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			    WifiInfo wInfo = wifi.getConnectionInfo();
			    String strSSID = wInfo.getSSID();
			    if (strSSID == null) {
			    	return;				// SSIDが取得できない場合は処理しない
			    } else {
			    	// getSSID normally returns the name wrapped in double quotes, so they are
			    	// stripped before matching.
			    	strSSID = strSSID.replace("\"", "");
			    	// The filter is used as a regular expression anchored at the start, so only
			    	// SSIDs that begin with it match.
			    	Pattern p = Pattern.compile("^" + PhotoGateUtil.CAMERA_SSID_FILTER);
			        Matcher m = p.matcher(strSSID);
			        if (m.find()) {
			        	return;		// カメラのアクセスポイントに接続中は処理しない
			        }
			    }
			}
			
			List<String> currentChannelList = getChannelList();
			boolean isNotRegister = false;
			
			// With no channels yet, only the language channel is subscribed; product channels
			// follow on a later call, once the installation lists exactly that one channel.
			if ( currentChannelList.size() == 0 ) {
				subScribeChannelAndReceveClass(context, PhotoGateUtil.getLanguageChannel(context), NotificationReceiveActivity.class);
			} else {
				for ( String channel : currentChannelList ) {
					if ( PhotoGateUtil.isLanguageChnnel(channel) ) {
						String languageChannel = PhotoGateUtil.getLanguageChannel(context);
						
						// 選択言語と保存してある値が同じでない場合は解除する
						if ( channel.equals(languageChannel) == false ) {
							unSubscribeChannel(context, channel);
						} 

						subScribeChannelAndReceveClass(context, languageChannel, NotificationReceiveActivity.class);

						// 言語チャンネルのみ登録されている場合は言語以外のチャンネルも登録する
						if ( currentChannelList.size() == 1) {
							subscribeAllChannelExceptLanguyage(context);
						}
						
					} else {
						// 言語以外のチャンネルを全て登録されているかCHANNEL_KEY値から確認する
						for ( CHANNEL_KEY key : CHANNEL_KEY.values()) {
							if ( currentChannelList.contains(PhotoGateUtil.getStringValueFromPreference(key.getChannel())) == false ) {
								isNotRegister = true;
							} else {
								// 保有しているチャンネルは再登録を行う
								subScribeChannelAndReceveClass(context, channel, NotificationReceiveActivity.class);
							}
						}
						
						if (isNotRegister == true) {
							// 言語以外の設定をすべて解除し直して再登録を行う
							unSubscribeAllChannelExceptLanguyage(context);
							subscribeAllChannelExceptLanguyage(context);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * インストールされているChannel情報をListで返す
	 * @return List<String> Channel名前の配列
	 */
	public List<String> getChannelList() {
		// インストール情報からchannelを取得する
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		List<String> channnels = new ArrayList<String>();
		
		if ( installation != null) {
			@SuppressWarnings("unchecked")
			List<Object> currentList = (List<Object>)installation.getList(CHANNEL);
			if (currentList != null) {
				for( Object current: currentList) {
					channnels.add(current.toString());
				}
			}
		}
	
		return channnels;
	}

	public void subScribeChannelAndReceveClass(Context context, String channel , Class<? extends Activity> cls) {
		// A null channel is skipped, which matters because saved product names become null after
		// resetSaveChannelInfo.
		if ( channel != null ) {
			PushService.subscribe(context, channel, cls, R.drawable.ico_app);
			PhotoGateUtil.writeLog(LOG_TAG, String.format("register Channel [%s]", channel));
		}
	}
	
	/**
	 * 言語以外のチャンネルで観測・登録する
	 * @param context 通知を受け取るContext
	 */
	public void subscribeAllChannelExceptLanguyage(Context context) {
		for ( CHANNEL_KEY cameraKey : CHANNEL_KEY.values() ) {
			String cameraProductName = PhotoGateUtil.getStringValueFromPreference(cameraKey.getChannel());
			subScribeChannelAndReceveClass(context, cameraProductName, NotificationReceiveActivity.class);
		}
	}
	
	
	/**
	 * Channelを解除する
	 * @param context PUSH通知を受け取るContextの型
	 */
	public void unSubscribeChannel(Context context, String channel) {
		PushService.unsubscribe(context, channel);
	}
	
	
	/**
	 * 言語以外に全てのチャンネルを登録を解除する
	 * @param context PUSH通知を受け取るContextの型
	 */
	public void unSubscribeAllChannelExceptLanguyage(Context context) {
		// Reads the installation's current list; language channels are left subscribed.
		List<String> currentChannelList = getChannelList();
		for (String unSubChannel : currentChannelList ) {
			if ( PhotoGateUtil.isLanguageChnnel(unSubChannel) == false ) {
				unSubscribeChannel(context, unSubChannel);
			}
		}
	}
	
	
	/**
	 * SharedPreferenceで保存してある商品情報をリセットする
	 * Channelを解除するメソッドは別関数
	 */
	public void resetSaveChannelInfo() {
		for ( CHANNEL_KEY key : CHANNEL_KEY.values()) {
			// Only the saved names are cleared; existing subscriptions remain until an unsubscribe
			// call.
			PhotoGateUtil.setStringValueToPreference(key.getChannel(), null);
		}
	}
	
	public enum CHANNEL_KEY {
		/**
		 * The string is a preference key under which a product channel name is saved, not a
		 * channel name itself.
		 */
		CAMERA_PRODUCT("ChannelCameaProductName");
		
		private String channel;
		private CHANNEL_KEY(String l){ channel = l; }
		
		public String getChannel(){ return channel; }
	}
}
