/*
 * Shows an ad inside a WebView by loading a fixed HTML page from the configured host, which then
 * calls back through the WebAd JavaScript bridge. init must succeed before loadAd. It validates
 * the IDs, size, listener and language, sets up the WebView, divides the requested size by screen
 * density and registers the bridge with a shared ADJSProperty. loadAd sets a loading flag that
 * WebAdViewClient clears when a page finishes, which blocks overlapping loads and re-init.
 * sendImpression, reloadAd and resizeAd call JavaScript functions in the loaded page and only run
 * once the page has reported a successful load.
 */
package com.draratro.csx.ad.moblie;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.draratro.csx.ad.moblie.AdProperty.Env;
import com.draratro.csx.ad.moblie.WebAdJavaScriptInterface.ADJSProperty;

/**
 * AdSDKのメインロジック<br>
 *
 * WebViewに広告情報を表示します<br>
 *
 */
public class WebAdView extends WebView {

	/**
	 * Package-visible so the bridge can check whether the page uses https before it returns
	 * credentials; setSecure and init can both change it after construction.
	 */
	String protocol = Env.PROD.getProtocol();
	private String host = Env.PROD.getHost();
	WebAdViewListener mListener;
	private Context context;
	private ADJSProperty prop = null;
	/**
	 * Screen density scale, for example 2.0 on a 2x screen; it stays 0 until init calls
	 * setDensity.
	 */
	private float density = 0.0f;
	
	private boolean initfinished = false;
	/**
	 * True from loadAd until WebAdViewClient.onPageFinished calls setLoading(false); while it is
	 * set, loadAd and init both throw.
	 */
	private boolean nowloading = false;
	
	/**
	 * コンストラクタ
	 * @param context 実行するコンテキスト
	 */
	public WebAdView(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * コンストラクタ<br>
	 * 初回イニシャルを同期的に行う
	 * 
	 * @param context 実行するコンテキスト
	 * @param waparam 初回イニシャル用クラス
	 * @throws AdException イニシャルに失敗するとスローされる
	 */
	public WebAdView(Context context, WebAdViewParam waparam) throws AdException {
		super(context);
		this.context = context;
		// Delegates to init so the same checks run; any check failure escapes from the
		// constructor.
		this.init(waparam.getEntityId(), waparam.getWidparam(), waparam.getEnv(), waparam.getListener(), waparam.getWidth(), waparam.getHeight(), waparam.getOauthToken(), waparam.getApiKey(), waparam.getClusterId(), waparam.getLang());
	}
	
	/**
	 * ロード中判定用
	 * 
	 * @param flg ロード中状態
	 */
	protected void setLoading(boolean flg) {
		this.nowloading = flg;
	}
	
	/**
	 * SSLを利用するか否か
	 * 
	 * @param secure SSLを利用する場合はtrue<br>
	 *               利用しない場合はfalse
	 */
	public void setSecure(boolean secure) {
		// Overrides the protocol chosen by init's environment; a later init with a non-null env
		// sets it again.
		if (secure) {
			this.protocol = "https";
		} else {
			this.protocol = "http";
		}
	}
	
	/**
	 * Adの描画
	 * @throws AdException AdView初期化未完了を検出するとスロー
	 */
	public void loadAd() throws AdException {
		if (!initfinished) {
			throw new AdException("not initialized.");
		}
		if (nowloading) {
			throw new AdException("Ad is Loading.");
		}
		this.nowloading = true;
		// The load runs asynchronously; the result comes back through WebAdViewClient and the
		// bridge's loadFinished or loadError.
		loadUrl(this.protocol
				+ "://" + this.host
				+ "/csx/csxwin/html/android.min.html");
	}

	/**
	 * イニシャル処理<br>
	 * Classのコンストラクタでイニシャルを行わなかった場合に使用
	 * 
	 * @param entityId AdID
	 * @param wparam 広告用ID情報格納クラス
	 * @param env 設定環境
	 * @param listener 広告感知用リスナー
	 * @param width 幅(px)
	 * @param height 高さ(px)
	 * @param oauthToken 認証用OAuthトークン
	 * @param apikey 認証用APIキー情報
	 * @param clusterId ClusterId
	 * @param lang 言語コード(ISO639_1)
	 * @throws AdException 引数のチェックでエラーが発生した場合スロー
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void init(String entityId, WindowIdParam wparam, Env env, WebAdViewListener listener, int width, int height, String oauthToken, String apikey, String clusterId, String lang) throws AdException {
		// 引数チェック
		if (!AdUtil.checkEntityId(entityId)) {
			throw new AdException("EntityId[" + entityId + "] is illegal value.");
		}
		// Becomes true once at least one window ID is set, and each ID that is set must match
		// AdUtil's ten-character digit/uppercase pattern. A null wparam leaves it false, and the
		// check below fails.
		boolean widchk = false;
		if (wparam != null) {
			if (wparam.getCommonWid() != null) {
				if (!AdUtil.checkWindowId(wparam.getCommonWid())) {
					throw new AdException("CommonWindowId[" + wparam.getCommonWid() + "] is illegal value.");
				} 
				widchk = true;
			}
			if (wparam.getLdpiWid() != null) {
				if (!AdUtil.checkWindowId(wparam.getLdpiWid())) {
					throw new AdException("LdpiWindowId[" + wparam.getLdpiWid() + "] is illegal value.");
				} 
				widchk = true;
			}
			if (wparam.getMdpiWid() != null) {
				if (!AdUtil.checkWindowId(wparam.getMdpiWid())) {
					throw new AdException("MdpiWindowId[" + wparam.getMdpiWid() + "] is illegal value.");
				} 
				widchk = true;
			}
			if (wparam.getHdpiWid() != null) {
				if (!AdUtil.checkWindowId(wparam.getHdpiWid())) {
					throw new AdException("HdipWindowId[" + wparam.getHdpiWid() + "] is illegal value.");
				} 
				widchk = true;
			}
			if (wparam.getXhdpiWid() != null) {
				if (!AdUtil.checkWindowId(wparam.getXhdpiWid())) {
					throw new AdException("XhdpiWindowId[" + wparam.getXhdpiWid() + "] is illegal value.");
				} 
				widchk = true;
			}
			if (wparam.getXxhdpiWid() != null) {
				if (!AdUtil.checkWindowId(wparam.getXxhdpiWid())) {
					throw new AdException("XxhdpiWindowId[" + wparam.getXxhdpiWid() + "] is illegal value.");
				} 
				widchk = true;
			}
			if (wparam.getXxxhdpiWid() != null) {
				if (!AdUtil.checkWindowId(wparam.getXxxhdpiWid())) {
					throw new AdException("XxxhdpiWindowId[" + wparam.getXxxhdpiWid() + "] is illegal value.");
				} 
				widchk = true;
			}
		}
		if (!widchk) {
			throw new AdException("WindowId is required.");
		}
		// Width must be at least 1, but height may be 0, which the bridge treats as a
		// variable-size ad whose height comes from the page.
		if (width < 1 || height < 0) {
			throw new AdException("width[" + width + "] or height[" + height + "] is illegal value.");
		}
		if (listener == null) {
			throw new AdException("WebAdViewListener is required.");	
		}
		// lang may be null, which AdUtil accepts; otherwise it must be exactly two lowercase
		// letters.
		if (!AdUtil.checkLangCode(lang)) {
			throw new AdException("lang[" + lang + "] is illegal value.");
		}
		// A re-init during a load is refused; every step before this point is only a check, so the
		// view is still unchanged here.
		if (this.nowloading) {
			throw new AdException("Ad is Loading.");
		}
		
		// 各種設定
		if (env != null) {
			this.protocol = env.getProtocol();
			this.host = env.getHost();	
		}
		
		this.mListener = listener;
		
		// WebViewの詳細設定
		getSettings().setJavaScriptEnabled(true);
		getSettings().setUseWideViewPort(true);
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setSupportZoom(false);
		getSettings().setBuiltInZoomControls(false);
		// キャッシュ無効
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// The client clears this view's loading flag and routes errors and taps to the listener,
		// so it needs a reference to this view.
		setWebViewClient(new WebAdViewClient(context, this));
		setWebChromeClient(new WebChromeClient());
		
		// 画面密度計算
		setDensity(context);
		int densityWidth = getDensitySize(width);
		int densityHeight = getDensitySize(height);
		
		// JavaScriptで使用するIDを設定
		this.prop = new ADJSProperty(entityId, wparam, densityWidth, densityHeight, oauthToken, apikey, clusterId, lang);
		// JavaScriptとの連携インターフェース
		addJavascriptInterface(new WebAdJavaScriptInterface(context, this, this.prop), "WebAd");
		
		// イニシャル成功
		this.initfinished = true;
	}
	
	/**
	 * 画面密度系の計算
	 * @param c Context
	 */
	private void setDensity(Context c) {
		final DisplayMetrics metrics = new DisplayMetrics();
		((Activity)c).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		this.density = metrics.density;
	}
	
	/**
	 * インプレッション送信
	 * @throws AdException Ad読み込み失敗などでスロー
	 */
	public void sendImpression() throws AdException {
		// isload is only set by the bridge's loadFinished, so this call waits until the page
		// itself reports success.
		if (this.prop == null || !this.prop.isload) {
			throw new AdException("sendImpression : Ad is not loaded.");
		}
		// Calls the page's global impression() function; the page must define it.
		loadUrl("javascript:impression()");
	}
	
	/**
	 * AD再読み込み
	 * @throws AdException Ad読み込み失敗などでスロー
	 */
	public void reloadAd() throws AdException {
		if (this.prop == null || !this.prop.isload) {
			throw new AdException("reloadAd : Ad is not loaded.");
		}
		loadUrl("javascript:reloadAd()");
	}
	
	/**
	 * AD再リサイズ
	 * @param width 想定横幅(px)
	 * @param height 想定高さ(px)
	 * @throws AdException 引数チェックエラーなどでスロー
	 */
	public void resizeAd(int width, int height) throws AdException {
		if (this.prop == null || !this.prop.isload) {
			throw new AdException("resize : Ad is not loaded.");
		}
		// Same size rules as init; height 0 asks for a variable height.
		if (width < 1 || height < 0) {
			throw new AdException("width[" + width + "] or height[" + height + "] is illegal value.");
		}
		int densityWidth = getDensitySize(width);
		int densityHeight = getDensitySize(height);
		// Example: width 600 px at density 2.0 becomes 300, so the single-argument overload sends
		// resizeAd(300, 0).
		loadUrl("javascript:resizeAd(" + densityWidth + ", " + densityHeight + ")");
	}
	
	/**
	 * AD再リサイズ(可変幅広告用)
	 * @param width 想定横幅(px)
	 * @throws AdException 引数チェックエラーなどでスロー
	 */
	public void resizeAd(int width) throws AdException {
		// Height 0 passes the height check and marks the resize as variable height.
		resizeAd(width, 0);
	}
	
	/**
	 * デバイスごとの密度さ取得
	 * @param size 取得サイズ
	 */
	private int getDensitySize(int size) {
		// Divides and truncates: 300 px at density 1.5 gives 200, and 301 px also gives 200
		// (200.67 truncated).
		return (int)(size / this.density);
	}
	
	/**
	 * 広告到達・タップ取得用リスナー
	 */
	public interface WebAdViewListener{
		/**
		 * HTML内オンロード通知<br>
		 * HTMLファイルが読み込み終了した際に発行されるリスナー
		 * 
		 * @param width 読み込んだHTMLの横幅
		 * @param height 読み込んだHTMLの高さ
		 * @param impBound 広告表示領域を示すパーセンテージ
		 */
		void onAdLoaded(int width, int height, int impBound);
		/**
		 * HTMLの読み込み失敗
		 * @return 端末上の表示をoff：true / on：false
		 */
		boolean onLoadAdError();
		/**
		 * HTML内タップ通知<br>
		 * HTML内決められた範囲音をタップした際に発行されるリスナー
		 * 
		 * @param url タップ先のURL<br>
		 *            URLを文字列として取得
		 */
		boolean onAdTapped(String url);
	}
}
