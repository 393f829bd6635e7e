/*
 * Covers both halves of picking one of the user's own albums. selectCollectionFromMyCollectionList
 * starts AlbumListActivity for a result. getAlbumIdFromActivityResult turns the result that comes
 * back into the chosen album's ID. The caller passes the result it receives for its request code
 * into the second method.
 */
package com.draratro.pmo.pmoa.album;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.application.ActivityResultDto;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

public class SelectCollectionHelper {

    private static final String TAG = "SelectAlbumHelper";


    /**
     * Album Listから選択画面を起動します。
     * <p/>
     *
     * @param activity      起動元のActivity。終了時のコールバックを受け取ります。
     * @param requestCode   リクエストコード
     * @param startFromId   AlbumListActivityに渡す開始ID
     */
    public static void selectCollectionFromMyCollectionList(
            PmoBaseActivity activity, int requestCode, int startFromId) {
        PmoLog.d(TAG);

        Intent intent = new Intent(activity, AlbumListActivity.class);
        // startFromId is passed through unchanged for AlbumListActivity to use.
        intent.putExtra("INTENT_KEY_START_FROM_ID", startFromId);

        intent.putExtra("INTENT_KEY_ALBUMLIST_DISPLAY_KIND", 1);
        // Only one album can be selected, which is why getAlbumIdFromActivityResult reads just the
        // first element of the returned list.
        intent.putExtra("INTENT_KEY_ALBUMLIST_SELECTABLE_COUNT", 1);  // 1つだけ選択可能
        intent.putExtra("INTENT_KEY_ALBUMLIST_ACTIVITY_TITLE_RESID", R.string.str_action_general_selectmylists);
        intent.putExtra("INTENT_KEY_ALBUMLIST_ACTIVITY_BUTTON_RESID", R.string.str_btn_cancel);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Activityから戻った後、選択されたアルバムのIDを取得します。
     * <p/>
     *
     * @param result activityResultDto
     * @return 選択されたアルバムのID
     * @throws IllegalStateException
     */
    public static String getAlbumIdFromActivityResult(ActivityResultDto result) throws IllegalStateException {

        // The checks run in order and each failure throws IllegalStateException, so a cancelled
        // pick is reported the same way as malformed data; result itself must not be null.
        if (result.mResultCode != Activity.RESULT_OK) {
            throw new IllegalStateException("result.mResultCode != RESULT_OK");
        }

        if (null == result.mIntent) {
            throw new IllegalStateException("result.mIntent == null");
        }

        Object object = result.mIntent.getSerializableExtra("INTENT_KEY_ALBUMLIST_SELECTED_ALBUMDTOS");

        // The instanceof test also rejects null, and only an ArrayList is accepted.
        if (null == object || !(object instanceof ArrayList<?>)) {
            throw new IllegalStateException("invalid object");
        }

        ArrayList<?> albumList = (ArrayList<?>) object;

        if (null == albumList || albumList.isEmpty()) {
            throw new IllegalStateException("albumList == empty");
        }

        // Only the first element is read; with a single selectable album it is the chosen one, and
        // any further elements are ignored.
        object = albumList.get(0);
        if (null == object || !(object instanceof AlbumDto)) {
            throw new IllegalStateException("invalid album");
        }

        AlbumDto albumDto = (AlbumDto) object;

        // A null or empty ID also throws, so the returned value is never empty.
        if (TextUtils.isEmpty(albumDto.mId)) {
            throw new IllegalStateException("albumDto.mId == empty");
        }

        return albumDto.mId;
    }


}
