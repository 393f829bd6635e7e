/*
 * Serializable settings that describe how CommonEditActivity sets up its title, buttons, address
 * picker and up to three text fields, plus a slot for caller data. Each section is a nested
 * Serializable class and starts out null until the caller fills it in. Because the whole object is
 * serialized, any non-null mUserData must itself be Serializable or serialization fails.
 */
package com.draratro.pmo.pmoa.common;

import java.io.Serializable;

/**
 * 編集画面共通部品 CommonEditActivity の動作設定。
 */
public class CommonEditActivitySettings implements Serializable {

    private static final long serialVersionUID = 3174781416131992854L;

    /**
     * The length caps for names and mail addresses have no default use in this file.
     */
    public static final int MAX_NAME_LENGTH = 30;

    public static final int MAX_MAIL_ADDRESS_LENGTH = 255;

    /**
     * Default mMaxLength of every EditTextArea unless the caller overrides it.
     */
    public static final int MAX_TEXT_LENGTH_FOR_SINGLE_LINE = 512;

    /**
     * Larger cap named for the multi-line area; no field defaults to it, so a caller has to put it
     * in mMaxLength.
     */
    public static final int MAX_TEXT_LENGTH_FOR_MULTI_LINE = 1024;

    /**
     * アクティビティの外観設定
     */
    public static class ActivityUiSettings implements Serializable {

        private static final long serialVersionUID = 1262028727626519330L;

        /**
         * Activity のタイトル
         */
        public String mActivityTitle = null;

        /**
         * Activity の「OK」ボタンのラベル
         */
        public String mBtnLabelOk = null;

        /**
         * Activity の「Cancel」ボタンのラベル
         */
        public String mBtnLabelCancel = null;

    }

    /**
     * アドレス選択エリアの表示設定
     */
    public static class AddressSelectionArea implements Serializable {

        private static final long serialVersionUID = -5520197968313817270L;

        /**
         * アドレス追加画面のタイトル
         */
        public String mTitleOfAddRecipientActivity = null;

        /**
         * "共有するメールアドレスについて" の表示の有無
         */
        public boolean mShowNoteAboutShare = false;

        /**
         * 空文字列許可
         */
        public boolean mBlankPermitted = false;

        /**
         * 初期値（既存）のアドレス
         */
        public AddressInfo[] mDefaultRecipients = null;

    }

    /**
     * テキストエリアの表示設定
     */
    public static class EditTextArea implements Serializable {

        private static final long serialVersionUID = 8508991217038110565L;

        /**
         * テキストの文字数の上限
         */
        public int mMaxLength = MAX_TEXT_LENGTH_FOR_SINGLE_LINE;

        /**
         * 空文字列許可
         */
        public boolean mBlankPermitted = false;

        /**
         * 初期テキスト
         */
        public String mText = null;

        /**
         * ヒントテキスト
         */
        public String mHint = null;

        /**
         * アドレス制約チェックの有無
         */
        public boolean mIsMailAddress = false;

        /**
         * 名前制約チェックの有無
         */
        public boolean mIsName = false;

        /**
         * 入力不可
         */
        public boolean mIsReadOnly = false;

    }

    /**
     * アドレス情報
     */
    public static class AddressInfo implements Serializable {

        /**
         * mDefaultRecipients is serialized with the settings, so this class has to be Serializable
         * as well.
         */
        private static final long serialVersionUID = 7343078171179544745L;

        public String mDisplayName = null;

        public String mEmailAddress = null;

    }

    /**
     * アクティビティの外観設定
     */
    public ActivityUiSettings mActivityUiSettings = null;

    /**
     * アドレス選択エリアの表示設定
     */
    public AddressSelectionArea mAddressSelection = null;

    /**
     * 1 行テキストエリア 1 の表示設定
     */
    public EditTextArea mEditTextSingle1 = null;

    /**
     * 1 行テキストエリア 2 の表示設定
     */
    public EditTextArea mEditTextSingle2 = null;

    /**
     * 複数行テキストエリアの表示設定
     */
    public EditTextArea mEditTextMulti = null;

    /**
     * 呼び出し元が任意に設定するデータ
     */
    public Object mUserData = null;

}
