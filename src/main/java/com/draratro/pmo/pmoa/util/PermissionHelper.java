/*
 * Checks, requests and explains Android runtime permissions for activities.
 * requestPermissionIfNeeded starts the system request and reports whether a result is pending.
 * When the user refuses, showPermissionDeniedDialog picks the title, message and button labels for
 * a ConfirmPermissionType, appends the settings path to the message, and shows a dialog that can't
 * be cancelled, whose positive button opens this app's details screen. Below Android 6.0 the
 * checks report success, while both dialog methods throw IllegalStateException.
 */
package com.draratro.pmo.pmoa.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.widget.Toast;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * <p>
 * ユーザアプリの {@link android.Manifest.permission} を確認・要求する処理を集めたユーティリティクラス
 * </p>
 */
public final class PermissionHelper {

    // コンストラクタを隠蔽してインスタンス化をシャットアウト
    private PermissionHelper() {
    }

    /**
     * 指定したパーミッションが許可されているかを返す
     */
    public static boolean hasPermission(@NonNull final Context context, @NonNull final String permission) {

        // Android 6.0未満 または パーミッションが許可されていれば true
        return !DeviceUtil.hasMarshmallow() || PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 外部ストレージのパーミッションが許可されなかった場合の警告ダイアログを表示する
     */
    @TargetApi(21)
    public static AlertDialog showPermissionNotGrantedDialog(@NonNull final Context context, @Nullable final DialogInterface.OnClickListener clickListener) {

        // Allowed only on 6.0 and above, which also satisfies the API 21 needed by the Material
        // dialog theme.
        if (!DeviceUtil.hasMarshmallow()) {
            throw new IllegalStateException("not has Marshmallow.");
        }

        // The permission title string is formatted with the storage permission name; the single
        // button uses the caller's listener, which may be null.
        String strMessage = context.getString(R.string.str_error_need_permission_title, context.getString(R.string.str_permission_name_storage));
        String strBtnLabel = context.getString(R.string.str_btn_closeapp);
        
        AlertDialog dialog = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setMessage(strMessage)
                .setPositiveButton(strBtnLabel, clickListener)
                .create();
        // Neither outside taps nor back close it, so the button is the only way out.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

        // Returned already shown, so the caller can keep or dismiss it.
        return dialog;
    }

    /**
     * 必要なパーミッションの許可を確認し、付与されていなければ許可を要求する
     * Activity#onRequestPermissionsResult() の実装が要求されるので注意
     *
     * @return true 許可を要求し、ユーザの判断を待っている状態<br>
     *         false 既に許可されている、または Android 6.0 未満の場合
     */
    public static boolean requestPermissionIfNeeded(@NonNull final Activity activity, @NonNull final String requestedPermission, final int requestCode) {

        // Stays false below 6.0 or when the permission is already granted, so the caller can go on
        // at once.
        boolean isWaitingPermissionReslut = false; // パーミッション許可結果待ちフラグ

        // Android 6.0以降の場合のみパーミッション許可を確認します。
        if (DeviceUtil.hasMarshmallow()) {
            // An empty permission is rejected only on 6.0 and above; older devices return false
            // without checking it.
            if (TextUtils.isEmpty(requestedPermission)) {
                throw new IllegalArgumentException("requested permission is empty");
            }

            // 対象パーミッションが許可されているのか確認します。
            if (ActivityCompat.checkSelfPermission(activity, requestedPermission) != PackageManager.PERMISSION_GRANTED) {
                // パーミッションの許可を取っていない時
                // -> パーミッション許可要求を出す
                // ※ユーザの判断を待つので直ちに処理が戻るわけではないのでフラグを立てる

                ActivityCompat.requestPermissions(activity, new String[] { requestedPermission }, requestCode);
                // The answer arrives later in the activity's onRequestPermissionsResult, tagged
                // with this requestCode.
                isWaitingPermissionReslut = true;
            }
        }

        // 戻り値
        return isWaitingPermissionReslut;
    }

    /**
     * Android OS パーミッションが許可されなかった時に、<br>
     * パーミッション許可を促すダイアログを表示する
     */
    public static void showPermissionDeniedDialog(@NonNull final Activity activity, @NonNull final ConfirmPermissionType permissionType, @Nullable final PermissionDeniedDialogListener listener) {

        // Same 6.0 guard as showPermissionNotGrantedDialog, which also covers the API 21 dialog
        // theme.
        if (!DeviceUtil.hasMarshmallow()) {
            throw new IllegalStateException("not has Marshmallow.");
        }

        // -----パーミッション定義に依存する文字列制御 -----
        String strTitle;
        String strMessage;
        String strPositiveBtn;
        String strNegativeBtn;

        // Both storage types give identical strings; the contacts type differs in permission name
        // and message builder, and uses a cancel label instead of close-app.
        switch (permissionType) {

            case READ_EXTERNAL_STORAGE_FOR_BOOT_PMOAPP:
                strTitle = activity.getString(R.string.str_error_need_permission_title, activity.getText(R.string.str_permission_name_storage));
                strMessage = getDeniedMsgForExtStorage(activity, R.string.str_error_need_permission_ext_storage_read
                        , R.string.str_permission_settings_title);
                strPositiveBtn = activity.getString(R.string.str_btn_permission_positive);
                strNegativeBtn = activity.getString(R.string.str_btn_closeapp);
                break;

            case READ_EXTERNAL_STORAGE_FOR_RECEIVE_CONTENTS_FROM_EXTAPPS:
                strTitle = activity.getString(R.string.str_error_need_permission_title, activity.getText(R.string.str_permission_name_storage));
                strMessage = getDeniedMsgForExtStorage(activity, R.string.str_error_need_permission_ext_storage_read
                        , R.string.str_permission_settings_title);
                strPositiveBtn = activity.getString(R.string.str_btn_permission_positive);
                strNegativeBtn = activity.getString(R.string.str_btn_closeapp);
                break;

            case READ_CONTACTS_FOR_GET_CONTACTS:
                strTitle = activity.getString(R.string.str_error_need_permission_title, activity.getText(R.string.str_permission_name_contacts));
                strMessage = getDeniedMsgForContact(activity, R.string.str_permission_settings_title);
                strPositiveBtn = activity.getString(R.string.str_btn_permission_positive);
                strNegativeBtn = activity.getString(R.string.str_btn_cancel);
                break;

            // Reached only by a constant that has no case here.
            default:
                throw new IllegalArgumentException("unknown permission: " + permissionType);
        }
        // ----- ここまで -----

        showPermissionDeniedDialog(activity, strTitle, strMessage, strPositiveBtn, strNegativeBtn, listener);
    }

    /**
     * 外部ストレージパーミッション許可を説明する Dialog の説明文を構築して返す
     *
     * @return ユーザが Android OS レベルでどの設定をすればよいのか移行方法なども含めて説明する文字列
     */
    private static String getDeniedMsgForExtStorage(@NonNull final Context context, final int messageBaseResId, final int permissionsLabelResId) {
        // Placeholders are filled in order with the permission name, the positive button label and
        // the settings screen title, so this order must match the string resource.
        String message = context.getString(messageBaseResId
                , context.getText(R.string.str_permission_name_storage)
                , context.getText(R.string.str_btn_permission_positive)
                , context.getText(R.string.str_permission_settings_screen_title));

        // Appends the settings path built from the caller's label id and the storage permission
        // name.
        message += getOsPermissionSettingHierarchyString(context, permissionsLabelResId, R.string.str_permission_name_storage);

        return message;
    }

    /**
     * 連絡先パーミッション許可を説明する Dialog の説明文を構築して返す
     *
     * @return ユーザが Android OS レベルでどの設定をすればよいのか移行方法なども含めて説明する文字列
     */
    private static String getDeniedMsgForContact(@NonNull final Context context, final int permissionsLabelResId) {
        // Passes the contacts name twice, then the positive label and the settings screen title,
        // to fill this message's placeholders in order.
        String message = context.getString(R.string.str_error_need_permission_contacts_read
                , context.getText(R.string.str_permission_name_contacts)
                , context.getText(R.string.str_permission_name_contacts)
                , context.getText(R.string.str_btn_permission_positive)
                , context.getText(R.string.str_permission_settings_screen_title));

        message += getOsPermissionSettingHierarchyString(context, permissionsLabelResId, R.string.str_permission_name_contacts);

        return message;
    }

    /**
     * Android OS 上でパーミッションが設定可能な画面の階層を説明する文字列を返す
     */
    private static String getOsPermissionSettingHierarchyString(@NonNull final Context context, final int permissionsLabelResId, final int requestPermissionStrResId) {

        // Wraps the formatted path in blank lines, so the dialog message ends with two newlines.
        String str = "\n\n";

        // 設定画面の項目名と対象パーミッション名を階層表示の書式に埋め込む
        str += context.getString(R.string.str_setting_menu_flow, context.getText(permissionsLabelResId), context.getText(requestPermissionStrResId));

        str += "\n\n";

        return str;
    }

    /**
     * パーミッション許可を促すダイアログを表示する
     */
    @TargetApi(21)
    private static void showPermissionDeniedDialog(@NonNull final Activity activity, @NonNull final String strTitle, @NonNull final String strMessage, @NonNull final String strPositiveBtn, @NonNull final String strNativeBtn, @Nullable final PermissionDeniedDialogListener listener) {
        
        // The positive button opens settings first and then notifies the listener, while the
        // negative one only notifies; as AlertDialog buttons, both also dismiss the dialog.
        final AlertDialog dialog = new android.app.AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(strTitle)
                .setMessage(strMessage)
                .setPositiveButton(strPositiveBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Androidアプリ設定画面を開き、ユーザによるパーミッション設定を促す
                        openAppSettings(activity);

                        if (listener != null) {
                            listener.onClickOpenAppSettingButton();
                        }
                    }
                })
                .setNegativeButton(strNativeBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onClickCancelButton();
                        }
                    }
                })
                .create();

        // ダイアログ外のタップで閉じない
        dialog.setCanceledOnTouchOutside(false);
        // 端末のバックボタンを無効化する
        dialog.setCancelable(false);

        // Nothing is returned, so the caller cannot dismiss the dialog and can only react through
        // the listener.
        dialog.show();
    }

    /**
     * アプリ情報の(パーミッション設定が出来る)画面を開きます。
     */
    private static void openAppSettings(@NonNull final Activity activity) {
        // ACTION_APPLICATION_DETAILS_SETTINGS with a package: URI opens this app's details screen
        // in the system settings.
        final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
        // The hint is shown as a long toast after the settings screen has been started.
        Toast.makeText(activity, R.string.str_hint_general_tapbackbutton, Toast.LENGTH_LONG).show();
    }

    /**
     * 必要とするパーミッション確認の用途による区分
     */
    public enum ConfirmPermissionType {

        /**
         * Both storage constants map to the same dialog text in showPermissionDeniedDialog.
         */
        READ_EXTERNAL_STORAGE_FOR_BOOT_PMOAPP,                          // 外部ストレージ読み込み: アプリ起動時
        READ_EXTERNAL_STORAGE_FOR_RECEIVE_CONTENTS_FROM_EXTAPPS,        // 外部ストレージ読み込み: 他アプリからのコンテンツ受け取り時
        READ_CONTACTS_FOR_GET_CONTACTS,                                 // 連絡先の読み込み: 連絡先取得時

    }

    /**
     * パーミッション許可を促すダイアログのボタン操作を通知するリスナー
     */
    public interface PermissionDeniedDialogListener {

        /**
         * 設定アプリを開くボタンが押された時に呼ばれる
         */
        void onClickOpenAppSettingButton();

        /**
         * キャンセル側のボタンが押された時に呼ばれる
         */
        void onClickCancelButton();
    }
}
