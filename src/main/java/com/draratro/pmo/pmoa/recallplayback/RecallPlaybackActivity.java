/*
 * Shows a list of recall items passed in from the dashboard and opens the content viewer at the
 * item the user taps. onCreate reads a RecallPlaybackBean from the launching Intent, fills a
 * RecallPlaybackAdapter with its items and uses its description as the action bar title; any
 * failure there is logged and the activity is finished. The adapter calls onRecallItemClicked with
 * an item id, and that id is matched against the same bean's item list to get an index. The list
 * and index are stored through PmoApplication.setContentList, and then ContentViewerActivity is
 * started with only a numeric extra.
 */
package com.draratro.pmo.pmoa.recallplayback;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.PmoApplication;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;
import com.draratro.pmo.pmoa.application.exception.ItemNotFoundException;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.contentviewer.ContentListDto;
import com.draratro.pmo.pmoa.contentviewer.ContentViewerActivity;
import com.draratro.pmo.pmoa.dashboard.DashboardActivity;
import com.draratro.pmo.pmoa.dashboard.RecallPlaybackBean;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoWebImageCache;
import com.draratro.pmo.pmoa.util.PmoLog;
import com.draratro.pmo.pmoa.util.sitecatalyst.SiteCatalystHelper;

import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

public class RecallPlaybackActivity extends ActionBarActivity implements RecallPlaybackAdapter.RecallPlaybackAdapterListenerForActivity {

    private static final String TAG = "RecallPlaybackActivity";
    private RecallPlaybackListview          mView;
    private RecallPlaybackAdapter           mAdapter;
    /**
     * Set once in onCreate from the Intent extra. The adapter, the click handler and
     * startContentViewActivity all take their item list from this bean, so an index found by id is
     * valid in the list handed to the viewer.
     */
    private RecallPlaybackBean              mRecallData;

    public RecallPlaybackActivity() {
        super(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // These are set before super.onCreate so that they are already in place when the base
            // class's onCreate runs.
            setActionBarType(ActionBar.ActionBarType.ACTIONBAR_TYPE_OVERLAY);
            setActionBarMode(ActionBar.ActionBarMode.ACTIONBAR_MODE_TRANSLUCENT);
            super.onCreate(savedInstanceState);
            Resources res = getResources();

            setContentView(R.layout.recall_playback_activity);

            mView = (RecallPlaybackListview)findViewById(R.id.recallPlayback_listView);

            Intent intent = getIntent();
            // A missing Intent or bean throws here and reaches the catch below, which logs it and
            // finishes the activity instead of showing an empty list.
            if (intent == null) {
                throw new IllegalStateException("intent == null");
            }
            mRecallData = intent.getParcelableExtra(DashboardActivity.INTENT_RECALL_PLAYBACK_ITEMS);
            if (mRecallData == null) {
                throw new IllegalStateException("mRecallData == null");
            }

            // The cast matches the PmoWebImageCache that createPmoWebConnect returns; if
            // mPmoWebConnect held any other type, a ClassCastException would reach the catch and
            // finish the activity. The adapter starts with an empty list, and the recall items are
            // added on the next line.
            mAdapter = new RecallPlaybackAdapter(this, new ArrayList<RecallPlaybackListItemDto>(), (PmoWebImageCache)mPmoWebConnect, this);
            mAdapter.addItem(mRecallData.getRecallItems());
            mView.setAdapter(mAdapter);

            mActionBar.setMainTitleAndIcon(mRecallData.getDescription(), res.getDrawable(R.drawable.img_appicon_actionbar_withindicator), ActionBar.IconAction.ICON_ACTION_UP_NAVIGATION);

            // Sends the page name with the recall type; a null recall type would throw here, after
            // the list is already shown, and still finish the activity.
            SiteCatalystHelper.sendPageNameWithData("UI-RECALL", "recall_type", mRecallData.getRecallType().toString());
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the list each time the activity returns to the foreground, for example after the
        // content viewer closes.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity activity) {
        PmoLog.d(TAG);
        // Supplies the image cache as this activity's web connection object, the one onCreate
        // casts back for the adapter.
        return new PmoWebImageCache(activity);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // メニューを生成する
        getMenuInflater().inflate(R.menu.recallplayback, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Finds the tapped item's position by comparing itemId with each ContentDto.mId in the bean's
     * list, then opens the viewer there. Entries that are null or have an empty id are logged and
     * skipped, and if several entries share the id, only the first opens. Any failure, including
     * no match, shows a generic try-again toast.
     */
    @Override
    public void onRecallItemClicked(String itemId) {
        try {
            if (TextUtils.isEmpty(itemId)) {
                throw new IllegalStateException("itemId == empty");
            }
            if (mRecallData == null) {
                throw new IllegalStateException("mRecallData == null");
            }
            ArrayList<ContentDto> itemList = mRecallData.getRecallItems();
            if (itemList == null || itemList.isEmpty()) {
                throw new IllegalStateException("itemList == empty");
            }
            ContentDto content;
            // i is declared outside the loop so its final value shows whether a match ended the
            // loop early. With three items and no match, it ends at 3, equal to size, and
            // ItemNotFoundException is thrown; a match at index 2 breaks with i at 2.
            int i = 0;
            for (i=0; i<itemList.size(); i++) {
                content = itemList.get(i);
                if (content == null || TextUtils.isEmpty(content.mId)) {
                    PmoLog.e(TAG, "invalid content");
                    continue;
                }
                if (itemId.equals(content.mId)) {
                    startContentViewActivity(i);
                    break;
                }
            }
            if (i == itemList.size()) {
                throw new ItemNotFoundException();
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            showToast(R.string.str_error_general_tryagainlater);
        }
    }

    /**
     * Builds a ContentListDto from the whole recall list, its description and startIndex, then
     * starts ContentViewerActivity. The constant 5 appears both in the DTO and as the content_list
     * extra. Errors here are only logged: no toast is shown and no activity starts.
     */
    private void startContentViewActivity(int startIndex) {
        try {
            if (mRecallData == null) {
                throw new IllegalStateException("mRecallData == null");
            }
            ContentListDto contentList = new ContentListDto(
                    mRecallData.getRecallItems(),
                    mRecallData.getDescription(),
                    null,
                    5,
                    null,
                    startIndex);
            // The list is stored on the application before startActivity, so it is in place before
            // the viewer is launched.
            PmoApplication.getPmoApplication().setContentList(contentList);

            Intent intent = new Intent(this, ContentViewerActivity.class);
            intent.putExtra("content_list", 5);
            startActivity(intent);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

}
