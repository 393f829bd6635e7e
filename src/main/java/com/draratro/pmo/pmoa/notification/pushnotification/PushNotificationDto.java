/*
 * Carries one push message from PmoGcmListenerService to PushNotificationService as a Serializable
 * Intent extra. Each field is a String copied from a payload key and stays null when that key was
 * absent.
 */
package com.draratro.pmo.pmoa.notification.pushnotification;

import java.io.Serializable;

public class PushNotificationDto implements Serializable {

    //--------------------------------------------------
    // 定数定義
    //--------------------------------------------------

    private static final long serialVersionUID = -1299835195919322371L;

    //--------------------------------------------------
    // 変数定義
    //--------------------------------------------------

    // メッセージ本文
    public String mMsg;

    // メッセージ ID
    public String mMsgId;

    // 日付
    public String mDate;

    // フレンズコレクション ID
    public String mCollectionId;

    // SS コレクション ID
    public String mSsCollectionId;

    // URL
    public String mUrl;
}
