/*
 * Describes an application by ID, name and status, with a list of nested AppUrlItem entries that
 * each pair a kind with a URL.
 */
package com.draratro.pmo.pmoa.pmolib.api.result.data;

import java.util.List;

public class AppItem {

	/**  アプリケーションID */
	public String mAppId = null;

	/** アプリケーション名 */
	public String mAppName = null;

	/**  アプリケーションステータス */
	public String mStatus = null;

	/**  アプリケーションURLリスト */
	public List<AppUrlItem> mAppUrlList = null;

	public static class AppUrlItem {

		/**  種別　 */
		public String  mName = null;

		/**  URL */
		public String mUrl = null;

	}

}
