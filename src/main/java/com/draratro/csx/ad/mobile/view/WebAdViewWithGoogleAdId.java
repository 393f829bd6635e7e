/*
 * Extends the web ad view so that, when advertising-id targeting is on, a load or reload first
 * fetches the advertising id on a background thread and only then loads the page. loadAd and
 * reloadAd first ask the parent whether the step may start. Without targeting they call loadPage
 * or reloadPage directly; with it they start GetAdIdTask. That task runs AdIdManager on the async
 * thread pool and waits for it. Its listener hands the id to onAdIdFetched, while a failure posts
 * AdIdProgressTask to the UI thread, which calls onAdIdFetched with null. onAdIdFetched stores a
 * non-null id and goes on with the load or reload named by the progress type.
 */
package com.draratro.csx.ad.mobile.view;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;

import com.draratro.csx.ad.mobile.adid.AdIdManager;
import com.draratro.csx.ad.mobile.common.AdProperty;
import com.draratro.csx.ad.mobile.exception.AdException;
import com.draratro.csx.ad.mobile.param.WebAdViewParamWithGoogleAdId;

/**
 * 広告表示Viewクラス<br>
 *<br>
 * Google Advertising Idに対応した広告表示を行う場合はこちらのクラスを使用して下さい。<br>
 *<br>
 * Viewには指定の幅による広告が表示されます。<br>
 * Google Advertising IdによるTargeting広告を設定するとtrueのとき、Google Advertising Idを取得し、
 * attachした広告ロードを行います。
 *
 */
public class WebAdViewWithGoogleAdId extends WebAdView {
    /**
     * Used for the id fetch and for posting the failure callback; it is cast to Activity there, so
     * it must be an Activity.
     */
    private Context context2;
    /**
     * Only init(param) sets this, so a view built from XML attributes keeps it false until init is
     * called.
     */
    private boolean googleAdIdTargeting = false;

	/**
	 * GetAdIdTask<p>
	 * Google Advertising Id取得用非同期処理クラス<br>
	 */
	final class GetAdIdTask implements Runnable {
	    // 外側のViewへの参照
	    final WebAdViewWithGoogleAdId outer = WebAdViewWithGoogleAdId.this;
	    /**
	     * Tells onAdIdFetched whether to go on with a load or a reload.
	     */
	    AdProperty.ProgressType progressType;

	    public GetAdIdTask(AdProperty.ProgressType progressType) {
	        this.progressType = progressType;
	    }

		@Override
		public final void run() {
			AdIdManager adIdMgr = new AdIdManager(context2, new AdIdManagerListenerImpl(), progressType);
			try {
				// get() blocks this worker thread until the AdIdManager task ends; any exception
				// from it, including an interruption or a failure inside the task, goes to the
				// catch.
				adIdMgr.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
			} catch (final Throwable e) {
				// Asks the running fetch to stop, then falls back to going on without an id.
				adIdMgr.cancel(true);

				// With a null context no fallback is posted, so the pending load or reload does
				// not go on.
				if ( context2 != null ) {
					((Activity)context2).runOnUiThread(new AdIdProgressTask(this));
				}
			}
		}
	}

	/**
	 * AdIdManagerListenerImpl<p>
	 * Google Advertising Id取得用非同期処理クラスのコールバッククラス<br>
	 */
	public class AdIdManagerListenerImpl implements
			AdIdManager.AdIdManagerListener {
	    /**
	     * Forwards the fetched id and progress type unchanged to onAdIdFetched on the enclosing
	     * view.
	     */
	    private WebAdViewWithGoogleAdId owner = WebAdViewWithGoogleAdId.this;

		@Override
		public void getAdIdFinished(final String uniqueId, final AdProperty.ProgressType progressType) {
			owner.onAdIdFetched(uniqueId, progressType);
		}
	}


    /**
     * Does not call init, so targeting stays off until init(param) is called separately.
     */
    public WebAdViewWithGoogleAdId(Context context, AttributeSet attrs) {
        super(context, attrs);
        context2 = context;
    }

	/**
	 * コンストラクタ<br>
	 *<br>
	 * 広告のロードを別途行うコンストラクタです。<br>
	 *
	 * @param context contextを指定します。
	 * @param param WebAdViewを初期化するのに使用するパラメータを格納したWebAdViewParamWithGoogleAdIdを指定します。
	 * @throws AdException 初期化処理で例外が発生した場合にスローされます。
	 */
    public WebAdViewWithGoogleAdId(Context context, WebAdViewParamWithGoogleAdId param) throws AdException {
        super(context);
        context2 = context;
        // Only sets up the view; loading starts when loadAd is called.
        init(param);
    }

    /**
     * Google Advertising Id取得完了時の処理<br>
     */
    void onAdIdFetched(String uniqueId, AdProperty.ProgressType progressType) {

    	new StringBuilder("GoogleAdId : ").append(uniqueId).append(" / ProgressType : ").append(progressType.name());

    	// A null id, as from the failure path, keeps whatever uniqueId jsProperty already holds.
    	if ( uniqueId != null ) {
            jsProperty.uniqueId = uniqueId;
    	}

        // Any other progress type only records the id.
        if ( progressType == AdProperty.ProgressType.LOAD_AD ) {
        	super.loadPage();

        } else if ( progressType == AdProperty.ProgressType.RELOAD_AD ) {
            super.reloadPage();
        }
    }

    /**
     * Google Advertising Idを取得する非同期処理を開始
     * @param progressType
     */
    private void loadAdIdAsync(AdProperty.ProgressType progressType) {

        // Each call starts a new thread, because GetAdIdTask blocks while it waits for the fetch.
        final Thread thread = new Thread(new GetAdIdTask(progressType));
        thread.start();
    }

	/**
	 * Viewの初期化処理<br>
	 *
	 * @param param　WebAdViewを初期化するのに使用するパラメータを格納したParamWithGoogleAdIdを指定します。
	 */
    public void init(WebAdViewParamWithGoogleAdId param) throws AdException {

        // Only the targeting flag is kept here; every other parameter goes to the parent's init.
        googleAdIdTargeting = param.isGoogleAdIdTargeting();

        // 親クラスの初期処理
        super.init(
                param.getEntityId(),
                param.getWidparam(),
                param.getEnv(),
                param.getListener(),
                param.getWidth(),
                param.getHeight(),
                param.getLang(),
                param.getCountry(),
                param.getUniqueId(),
                param.getAdNetworkParams(),
                param.getTimeout());
    }

    /**
	 * 広告ロード処理<br>
	 *<br>
	 * パラメータに反映した内容で広告をロードします。
	 *
	 * @throws AdException ロードを開始できない場合にthrowされます。
	 */
    @Override
    synchronized public void loadAd() throws AdException {

        // A false result means the parent refused to start, and it is reported as an AdException.
        if ( super.startLoad() == false ) {
            throw new AdException("loadAd is failure.");
        }

        if (googleAdIdTargeting == false) {
            super.loadPage();

        } else {
            // Returns at once; the page loads later, from onAdIdFetched.
            loadAdIdAsync(AdProperty.ProgressType.LOAD_AD);
        }
    }

	/**
	 * リロード処理<br>
	 *<br>
	 * 既に広告ロード済みのViewに対して、再度広告をロードします。
	 *
	 * @throws AdException リロードを開始できない場合にthrowされます。
	 */
    @Override
    synchronized public void reloadAd() throws AdException {

        // A result of 0 lets the reload start and -1 throws; any other value returns without doing
        // anything.
        final int result = super.checkProgress(AdProperty.ProgressType.RELOAD_AD);

        if (result == 0) {
            if (googleAdIdTargeting == false ) {
                super.reloadPage();
            } else {
                loadAdIdAsync(AdProperty.ProgressType.RELOAD_AD);
            }
        } else if (result == -1) {
            throw new AdException("reloadAd is failure.");
        }
    }
}
