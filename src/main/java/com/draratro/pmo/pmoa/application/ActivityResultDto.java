/*
 * Holds one activity result (request code, result code and returned Intent) as a plain mutable
 * object. PmoBaseActivity builds one in each onActivityResult call and keeps it in mActivityResult
 * for subclasses to read afterwards.
 */
package com.draratro.pmo.pmoa.application;

import android.content.Intent;

import java.io.Serializable;

//-------------------------------------------------------------------------------------
// アクティビティ結果用クラス
//-------------------------------------------------------------------------------------
public class ActivityResultDto implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	//--------------------------------------------------
	// メンバ変数
	//--------------------------------------------------
	public int mRequestCode = 0;					// リクエストID
	public int mResultCode = 0;						// 結果ID
	public Intent mIntent = null;					// インテント
	
	//--------------------------------------------------
	// 定数
	//--------------------------------------------------
    // 標準の結果通知に加えて下記の定数を加えることで特殊な処理を定義することができる
	public static final int RESULT_FINISH_REQUIRED = 65537;		        // [定数]アクティビティ結果 -> 終了
	/**
	 * These two values are meant to be set as the result code and are compared against mResultCode
	 * by whoever reads this object; nothing in this class checks them.
	 */
	public static final int RESULT_UPDATE_REQUIRED = 65538;			    // [定数]アクティビティ結果 -> 更新
	
    //--------------------------------------------------
    // コンストラクタ
    //--------------------------------------------------
    public ActivityResultDto(int reqId, int resId, Intent intent) {
    	// All three values are stored exactly as given, with no validation, so a null intent stays
    	// null and readers must handle it.
    	mRequestCode = reqId;	// リクエストIDを保持
    	mResultCode = resId;    // 結果IDを保持
    	mIntent = intent;		// インテントを保持
    }
	
}
