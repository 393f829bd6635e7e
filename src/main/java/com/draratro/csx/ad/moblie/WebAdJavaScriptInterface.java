/*
 * Bridges the ad page's JavaScript to the Android view; WebAdView registers it under the name
 * "WebAd". The page reads its setup values (IDs, size, credentials, language) from a shared
 * ADJSProperty, writes its reported size and aspect ratio back into that same object, and signals
 * load success or failure. JavaScript calls arrive on a background thread, so any work that
 * touches the view or the listener is posted with runOnUiThread. The isload flag set by
 * loadFinished is what WebAdView checks before it sends impressions, reloads or resizes.
 */
package com.draratro.csx.ad.moblie;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/**
 * HTMLで使用するJavaScriptFunctionを定義するクラス<br>
 *
 * HTMLからAndroid上のView(WebView)を操作する場合、親のWebViewAdより直接が難しいため<br>
 * JavaScriptInterfaceの機能を用います<br>
 *
 * このクラスはJavaScriptでの共通引数クラス<br>
 * 引数のProperty情報を定義します<br>
 *
 */
public class WebAdJavaScriptInterface {
	Activity activity;
	WebAdView view;
	private ADJSProperty property = null;
	
	/**
	 * コンストラクタ
	 * @param c 実行するActivity
	 * @param view 実行するView
	 * @param property JavaScriptで使用するProperty情報
	 */
	WebAdJavaScriptInterface(Context c, WebAdView view, ADJSProperty property) {
		// The cast requires the context to be an Activity; any other Context type fails here with
		// a ClassCastException.
		this.activity = (Activity)c;
		this.view = view;
		this.property = property;
	}
	
	/**
	 * HTMLで表示するWebViewのVisible設定<br>
	 * 広告の読み込みに失敗した場合に利用する
	 * 
	 * @param visibility 設定値
	 * @see android.view.View
	 */
	@JavascriptInterface
	public void setVisibility(final int visibility) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.setVisibility(visibility);	
			}
		});
	}
	
	/**
	 * HTMLで表示するWebViewのサイズ設定
	 * @param width 横幅(px)
	 * @param height 高さ(px)
	 */
	@JavascriptInterface
	public void setSize(final int width, final int height) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.setLayoutParams(
						new ViewGroup.LayoutParams(width, height));
			}
		});
	}
	
	/**
	 * AdIDの取得
	 * @return AdID
	 */
	@JavascriptInterface
	public String getEntityId() {
		// Falls back to an empty string only when no property object was given; a null field
		// inside the property is still passed through as is.
		return property != null ? property.entityId : "";
	}
	
	/**
	 * wid取得
	 * @return wid
	 */
	@JavascriptInterface
	public String getWindowIds() {
		// windowIds is the JSON text that ADJSProperty built from the WindowIdParam map.
		return property != null ? property.windowIds : "";
	}
	
	/**
	 * HTMLの想定横幅の取得(px)
	 * @return 想定横幅
	 */
	@JavascriptInterface
	public int getWidth() {
		return property != null ? property.width : 0;
	}
	
	/**
	 * HTMLの想定高さの取得(px)
	 * @return 想定高さ
	 */
	@JavascriptInterface
	public int getHeight() {
		return property != null ? property.height : 0;
	}
	
	/**
	 * 認証用OAuthTokenの取得
	 * @return OAuthToken(https以外で読み込んだ場合は空文字)
	 */
	@JavascriptInterface
	public String getOAuthToken() {
		// Credentials go to the script only when the view's protocol field is exactly "https"; for
		// "http", or when there is no property object, the script gets an empty string.
		return property != null && "https".equals(view.protocol) ? property.oauthToken : "";
	}
	
	/**
	 * 認証用APIキーの取得
	 * @return APIキー(https以外で読み込んだ場合は空文字)
	 */
	@JavascriptInterface
	public String getApiKey() {
		return property != null && "https".equals(view.protocol) ? property.apiKey : "";
	}
	
	/**
	 * ClusterIdの取得
	 * @return ClusterId
	 */
	@JavascriptInterface
	public String getClusterId() {
		return property != null ? property.clusterId : "";
	}
	
	/**
	 * 言語コード取得
	 * @return 言語コード
	 */
	@JavascriptInterface
	public String getLang() {
		return property != null ? property.lang : "";
	}
	
	/**
	 * アスペクト比設定(可変幅広告用)<br>
	 * 可変幅広告時のHTMLが持つアスペクト比を設定
	 * 
	 * @param aspect_ratio アスペクト比<br>
	 *                               高さ÷横幅の数値を渡す
	 */
	@JavascriptInterface
	public void setAspectRatio(float aspect_ratio) {
		// Stores the ratio as height divided by width, for example 250/300 ≈ 0.833, on the
		// property object shared with WebAdView.
		this.property.aspect_ratio = aspect_ratio;
	}
	
	/**
	 * HTMLの読み込み完了<br>
	 * HTMLのonLoad内でJavaScript関数として呼び出される
	 * 
	 * @param width 広告の横幅(px)
	 * @param height 広告の高さ(px)
	 * @param impBound 広告表示領域を示すパーセンテージ
	 */
	@JavascriptInterface
	public void loadFinished(final int width, final int height, final int impBound) {
		// 読み込み成功
		this.property.isload = true;
		// A configured height of 0 marks a variable-size ad, so the page's reported size replaces
		// both stored values. Otherwise the stored, density-scaled size is kept and reported.
		// Example: configured 300x0 and page reports 320x250, so the listener gets 320x250.
		if (this.property.height == 0) {
			property.width = width;
			property.height = height;	
		}
		
		// isload is already set at this point, so a load without a listener still unlocks
		// sendImpression and the other calls.
		if (view.mListener != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					view.mListener.onAdLoaded(
							property.width, property.height, impBound);
				}
			});
		}
	}
	
	/**
	 * HTMLの読み込み失敗<br>
	 * HTMLのonError内でJavaScript関数として呼び出される
	 */
	@JavascriptInterface
	public void loadError() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The listener decides whether to hide the ad; true makes the view INVISIBLE,
				// which keeps its layout space.
				final boolean ret = view.mListener.onLoadAdError();
				// 読み込み失敗時は非表示に
				if (ret) {
					view.setVisibility(View.INVISIBLE);	
				}
			}
		});
	}

	
	/**
	 * JavaScriptに渡すProperty情報定義クラス<br>
	 * JavaScriptに渡す情報を一括に管理<br>
	 *
	 */
	public static class ADJSProperty {
		/**
		 * Only loadFinished sets this; sendImpression, reloadAd and resizeAd throw until it is
		 * true.
		 */
		public boolean isload = false;
		public String entityId;
		public String windowIds;
		public int width;
		public int height;
		public String oauthToken;
		public String apiKey;
		public String clusterId;
		public String lang;
		public float aspect_ratio = 0.0f;
		
		public ADJSProperty(String entityId, WindowIdParam wparam, int width, int height, String oauthToken, String apiKey, String clusterId, String lang) {
			this.entityId = entityId;
			this.width = width;
			this.height = height;
			this.oauthToken = oauthToken;
			this.apiKey = apiKey;
			this.clusterId = clusterId;
			this.lang = lang;
			// Converts the map to a JSON string once, here; later edits to the WindowIdParam do
			// not change windowIds.
			JSONObject j = new JSONObject(wparam.getWindowIdMap());
			this.windowIds = j.toString();
		}
	}
}
