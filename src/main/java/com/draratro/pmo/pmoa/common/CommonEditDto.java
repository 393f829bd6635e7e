/*
 * Serializable result from CommonEditActivity: the chosen addresses, the text from each of the
 * three fields and a caller data slot. Each field stays null unless it is set, and a non-null
 * mUserData must be Serializable.
 */
package com.draratro.pmo.pmoa.common;

import java.io.Serializable;

/**
 * 編集画面共通部品 CommonEditActivity の結果。
 */
public class CommonEditDto implements Serializable {

    private static final long serialVersionUID = 9151281036390160697L;

    /**
     * アドレス選択エリアの設定結果
     */
    public String[] mAddresses = null;

    /**
     * 1 行テキストエリア 1 の入力テキスト
     */
    public String mEditTextSingle1 = null;

    /**
     * 1 行テキストエリア 2 の入力テキスト
     */
    public String mEditTextSingle2 = null;

    /**
     * 複数行テキストエリアの入力テキスト
     */
    public String mEditTextMulti = null;

    /**
     * 呼び出し元が任意に設定するデータ
     */
    public Object mUserData = null;

}
