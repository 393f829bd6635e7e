/*
 * Defines known error code strings and wraps the error list parsed from a response body. fromJSON
 * reads the "error" array, hands it to JsonHelper for conversion into ErrorItem objects and
 * returns a detail holding that list, or null when a JSONException is thrown along the way. The
 * private constructor leaves fromJSON as the only way to build an instance.
 */
package com.draratro.pmo.pmoa.pmolib.core;

import com.draratro.pmo.pmoa.pmolib.api.result.data.ErrorItem;
import com.draratro.pmo.pmoa.pmolib.util.JsonHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebRequestErrorDetail {

	/**
	 * Codes are kept as six-digit strings, so compare them with equals rather than == or as
	 * numbers.
	 */
	public static final String PMO_ERROR_CODE_UNDEFINED = "400000";
	public static final String PMO_ERROR_CODE_PARAMETER_MISSING = "400100";
	public static final String PMO_ERROR_CODE_PARAMETER_TOO_LONG = "400101";
	public static final String PMO_ERROR_CODE_PARAMETER_TOO_SHORT = "400102";
	public static final String PMO_ERROR_CODE_PARAMETER_NOT_MACH = "400103";
	public static final String PMO_ERROR_CODE_STORAGE_FULL = "400200";
	public static final String PMO_ERROR_CODE_OPEN_ALBUM_INVITEE_FULL = "400201";	// オープンアルバムの送信先が上限を超える場合
    public static final String PMO_ERROR_CODE_ALREADY_SOMEONE_REGISTERED = "400202"; // すでに送信先アドレスがオープンアルバムに登録されている場合
    public static final String PMO_ERROR_CODE_ALREADY_REGISTERED = "400300";
	public static final String PMO_ERROR_CODE_FORBIDDEN_UPLOAD_OPERATION = "403200";
	public static final String PMO_ERROR_CODE_RESOURCE_EXPIRED = "403100";
	public static final String PMO_ERROR_CODE_USER_NOT_FOUND = "404100";
	public static final String PMO_ERROR_CODE_ALBUM_NOT_FOUND = "404102";
	public static final String PMO_ERROR_CODE_POSTCARD_NOT_FOUND = "404103";
	public static final String PMO_ERROR_CODE_SPB_NOT_FOUND = "404104";
	public static final String PMO_ERROR_CODE_SPB_PAGE_NOT_FOUND = "404105";
	public static final String PMO_ERROR_CODE_OPEN_ALBUM_NOT_FOUND = "404113";
	public static final String PMO_ERROR_CODE_ITEM_NOT_FOUND = "404101";
	public static final String PMO_ERROR_CODE_ITEM_COVER_NOT_FOUND = "404110";
	public static final String PMO_ERROR_CODE_ALBUM_COVER_NOT_FOUND = "404111";
	public static final String PMO_ERROR_CODE_INDEX_OUT_OF_RANGE = "404200";
	public static final String PMO_ERROR_CODE_UNEXPECTED_PMOAPI = "500100";
	public static final String PMO_ERROR_CODE_UNEXPECTED_CSX = "500200";

	/**
	 * Public and mutable; holds the list exactly as the converter returned it.
	 */
	public List<ErrorItem> mErrorItems;

	private WebRequestErrorDetail(List<ErrorItem> error_items)
	{
		mErrorItems = error_items;
	}

	/**
	 * エラーJSONを解析する
	 *
	 * @return 解析できない場合はnull
	 */
	public static WebRequestErrorDetail fromJSON(JSONObject root)
	{
		// Stays null unless every step inside the try completes, which is what produces the null
		// return on failure.
		WebRequestErrorDetail detail = null;

		try {

			// getJSONArray throws JSONException when the key is absent or its value is not an
			// array, so a body of {} ends here and fromJSON returns null.
			List<ErrorItem> error_items = JsonHelper.toErrorItemList( root.getJSONArray("error") );

			detail = new WebRequestErrorDetail(error_items);

		} catch (JSONException exception){
		}

		return detail;
	}

}
