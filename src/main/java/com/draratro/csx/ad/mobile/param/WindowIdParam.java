/*
 * Holds up to seven ad window IDs, one per screen-density bucket plus a shared one, in a single
 * map keyed by fixed strings. Each setter and getter reads or writes its own key, and
 * getWindowIdMap hands the whole map to callers, where ADJSProperty turns it into JSON text for
 * the page script.
 */
package com.draratro.csx.ad.mobile.param;

import java.util.HashMap;
import java.util.Map;

/**
 * ResporsiveADをサポートするための、広告IDの一括設定クラス<br>
 *
 */
public class WindowIdParam {
	/**
	 * These key strings are also the names under which the IDs appear in the JSON built from the
	 * map.
	 */
	private final String LDPI = "ldpiWid";
	private final String MDPI = "mdpiWid";
	private final String HDPI = "hdpiWid";
	private final String XHDPI = "xhdpiWid";
	private final String XXHDPI = "xxhdpiWid";
	private final String XXXHDPI = "xxxhdpiWid";
	private final String COMMON = "commonWid";
	
	/**
	 * The constructor seeds all seven keys with null, so the map always holds every key and null
	 * means the ID is unset.
	 */
	private Map<String, String> windowIdMap;
	
	/**
	 * コンストラクタ
	 */
	public WindowIdParam() {
		this.windowIdMap = new HashMap<String, String>();
		this.windowIdMap.put(LDPI, null);
		this.windowIdMap.put(MDPI, null);
		this.windowIdMap.put(HDPI, null);
		this.windowIdMap.put(XHDPI, null);
		this.windowIdMap.put(XXHDPI, null);
		this.windowIdMap.put(XXXHDPI, null);
		this.windowIdMap.put(COMMON, null);
	}
	
	/**
	 * @param ldpiWid LDPI用 広告ID
	 */
	public void setLdpiWid(String ldpiWid) {
		this.windowIdMap.put(LDPI, ldpiWid);
	}
	public String getLdpiWid() {
		return this.windowIdMap.get(LDPI);
	}
	/**
	 * @param mdpiWid MDPI用 広告ID
	 */
	public void setMdpiWid(String mdpiWid) {
		this.windowIdMap.put(MDPI, mdpiWid);
	}
	public String getMdpiWid() {
		return this.windowIdMap.get(MDPI);
	}
	/**
	 * @param hdpiWid HDPI用 広告ID
	 */
	public void setHdpiWid(String hdpiWid) {
		this.windowIdMap.put(HDPI, hdpiWid);
	}
	public String getHdpiWid() {
		return this.windowIdMap.get(HDPI);
	}
	/**
	 * @param xhdpiWid XHDPI用 広告ID
	 */
	public void setXhdpiWid(String xhdpiWid) {
		this.windowIdMap.put(XHDPI, xhdpiWid);
	}
	public String getXhdpiWid() {
		return this.windowIdMap.get(XHDPI);
	}
	/**
	 * @param xxhdpiWid XXHDPI用 広告ID
	 */
	public void setXxhdpiWid(String xxhdpiWid) {
		this.windowIdMap.put(XXHDPI, xxhdpiWid);
	}
	public String getXxhdpiWid() {
		return this.windowIdMap.get(XXHDPI);
	}
	/**
	 * @param xxxhdpiWid XXXHDPI用 広告ID
	 */
	public void setXxxhdpiWid(String xxxhdpiWid) {
		this.windowIdMap.put(XXXHDPI, xxxhdpiWid);
	}
	public String getXxxhdpiWid() {
		return this.windowIdMap.get(XXXHDPI);
	}
	/**
	 * @param commonWid 共通用 広告ID
	 */
	public void setCommonWid(String commonWid) {
		this.windowIdMap.put(COMMON, commonWid);
	}
	public String getCommonWid() {
		return this.windowIdMap.get(COMMON);
	}
	/**
	 * @return 広告ID一覧
	 */
	public Map<String, String> getWindowIdMap() {
		// Returns the live map, not a copy, so changes made through it show up in the getters and
		// the other way round.
		return this.windowIdMap;
	}
}
