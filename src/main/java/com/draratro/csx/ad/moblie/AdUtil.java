package com.draratro.csx.ad.moblie;

/**
 * AdSDK用ユーティリティ<br>
 *
 * 主にチェック用のメソッドを提供しています<br>
 *
 */
public class AdUtil {
	
	// 各種IDの正規表現
	private static final String MATCH_ENTITY = "^[0-9A-Z]{16}$";
	private static final String MATCH_WINDOW = "^[0-9A-Z]{10}$";
	private static final String MATCH_LANG = "^[a-z]{2}$";
	
	/**
	 * Entity ID 正当性チェック
	 * @param entityId チェック対象
	 * @return 正当であればtrue
	 */
	public static boolean checkEntityId(String entityId) {
		boolean ret = false;
		if (entityId == null) {
			ret = false;
		} else {
			ret = entityId.matches(MATCH_ENTITY);
		}
		return ret;
	}
	
	/**
	 * Window ID 正当性チェック
	 * @param windowId チェック対象
	 * @return 正当であればtrue
	 */
	public static boolean checkWindowId(String windowId) {
		boolean ret = false;
		if (windowId == null) {
			ret = false;
		} else {
			ret = windowId.matches(MATCH_WINDOW);
		}
		return ret;
	}
	
	/**
	 * LangCode 正当性チェック
	 * @param lang チェック対象
	 * @return 正当であればtrue
	 */
	public static boolean checkLangCode(String lang) {
		boolean ret = true;
		if (lang != null) {
			ret = lang.matches(MATCH_LANG);
		}
		return ret;
	}
}
