/*
 * Shows the app introduction page, taken from a string resource, in a WebView with JavaScript and
 * wide viewport enabled, after the same permission check as the launch screen. Screen tracking
 * starts in onStart and stops in onStop. onDestroy stops and destroys the WebView before clearing
 * the view's listeners.
 */
package com.syreria.app.photo_gate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;

/**
 * Webページ表示画面
 */
@SuppressLint("SetJavaScriptEnabled")
public class LoadWebPageActivity extends Activity {

	private WebView m_WebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//アプリケーション起動時にパーミッションがOFFの場合はここで設定画面が開く　OFFの場合falseが戻るのでここでfinish
		if (!PhotoGateUtil.permissionCheck(this)) {
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			return;
		}
		setContentView(R.layout.web_page);
		// WebView表示
		try {
			// WebView, WebViewClientの作成
			m_WebView = (WebView)findViewById(R.id.webViewPage);
			// A plain WebViewClient keeps link navigation inside this WebView instead of handing
			// it to a browser.
			m_WebView.setWebViewClient(new WebViewClient());
			// reflow表示を行うためには以下のsetting属性が必要となる
			m_WebView.loadUrl(getResources().getString(R.string.WEB_APP_INTRODUCTION_URL));
			m_WebView.getSettings().setLoadWithOverviewMode(true);
			m_WebView.getSettings().setUseWideViewPort(true);
			m_WebView.getSettings().setJavaScriptEnabled(true);
		} catch (Exception e){
			PhotoGateUtil.writeLog("Webページ表示", e);
		} catch (OutOfMemoryError e){
			PhotoGateUtil.writeLog("Webページ表示", e);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// m_WebView is still null when onCreate returned early or failed before assigning it.
		if (m_WebView != null) {
			m_WebView.stopLoading();
			m_WebView.setWebChromeClient(null);
			m_WebView.setWebViewClient(null);
			// コンテクストメニューへの登録を解除
			unregisterForContextMenu(m_WebView);
			// 終了処理
			m_WebView.destroy();
		}
		// Viewに登録された全てのイベントを削除する（キーイベントなど）
		PhotoGateUtil.cleanupView(findViewById(R.id.rootWebPage));
	}

	@Override
	public void onStop(){
		super.onStop();
		// 画面トラッキングの終了
		TraceUtility.stopTraceActivity(this , TraceDefinition.GAViewID.LOADWEBPAGE_VIEW);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 画面トラッキングの開始
		TraceUtility.startTraceActivity(this , TraceDefinition.GAViewID.LOADWEBPAGE_VIEW);
	}
}
