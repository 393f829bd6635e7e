/*
 * Supplies guest rows for a collection's info list, each showing a participant's avatar and name
 * and, in a host collection, a remove button. The owner supplies the list through setGuestList and
 * a RemoveButtonListener, which receives the participant's user ID when the button is tapped.
 * PmoImageUtil.getUserImageAndName fills in avatar and name and gets this adapter as its
 * DataSetChangeListener; onDataSetChanged then calls notifyDataSetChanged so the list redraws.
 */
package com.draratro.pmo.pmoa.sscollection.member;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoImageUtil;
import com.draratro.pmo.pmoa.sscollection.model.SsParticipant;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect;

import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

class SsCollectionInfoGuestListAdapter extends BaseAdapter
implements PmoImageUtil.DataSetChangeListener {

    private static final String TAG = "SsCollectionInfoGuestListAdapter";

    private Context mContext;
    private ArrayList<SsParticipant> mGuestList;
    private boolean mIsHostCollection;
    private int mAvatarSize;
    private PmoSsConnect mPmoSsConnect;
    private RemoveButtonListener mRemoveBtnListener;

    public SsCollectionInfoGuestListAdapter(Context context, PmoSsConnect pmoSsConnect,
            boolean isHostCollection, int avatarSize) {
        mContext = context;
        mPmoSsConnect = pmoSsConnect;
        mIsHostCollection = isHostCollection;
        mAvatarSize = avatarSize;
    }

    /**
     * Only stores the reference; the caller must call notifyDataSetChanged for the list to redraw.
     */
    public void setGuestList(ArrayList<SsParticipant> list) {
        mGuestList = list;
    }

    public interface RemoveButtonListener {
        public void onClick(String userId);
    }

    public void setRemoveButtonListener(RemoveButtonListener listener) {
        mRemoveBtnListener = listener;
    }

    @Override
    public int getCount() {
        // With no list set, the count is zero, so the list asks for no items.
        return mGuestList == null
                ? 0
                : mGuestList.size();
    }

    /**
     * A missing list or an out-of-range position is logged and gives null.
     */
    @Override
    public SsParticipant getItem(int position) {
        SsParticipant participant = null;
        try {
            if (mGuestList == null) {
                throw new IllegalStateException("mGuestList == null");
            }
            participant = mGuestList.get(position);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return participant;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static class ViewHolder {
        ImageView avatarImage;
        TextView userNameText;
        ImageView removeButton;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        try {
            // A missing participant skips binding, and the view is returned as it was passed in.
            final SsParticipant participant = getItem(position);
            if (participant == null) {
                throw new IllegalStateException("participant == null");
            }

            ViewHolder viewHolder;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(
                        R.layout.ss_collection_info_guest, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.avatarImage = (ImageView) view.findViewById(R.id.img_member_avatar);
                viewHolder.userNameText = (TextView) view.findViewById(R.id.txt_member_name);
                viewHolder.removeButton = (ImageView) view.findViewById(R.id.btn_remove_member);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // Visibility is set in both branches and the click listener is rebound each time,
            // because a recycled row keeps its earlier state and would otherwise remove the
            // participant it showed before.
            if (mIsHostCollection) {
                viewHolder.removeButton.setVisibility(View.VISIBLE);
                viewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is read at click time, so one set after the rows were bound
                        // still receives clicks.
                        if (mRemoveBtnListener != null) {
                            mRemoveBtnListener.onClick(participant.getUserId());
                        }
                    }
                });
            } else {
                viewHolder.removeButton.setVisibility(View.GONE);
            }

            // Passing this lets the image utility call onDataSetChanged when it has new data,
            // which redraws the list.
            PmoImageUtil.getUserImageAndName(mContext,
                    participant,
                    mAvatarSize,
                    viewHolder.userNameText,
                    viewHolder.avatarImage,
                    mPmoSsConnect,
                    this);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return view;
    }

    @Override
    public void onDataSetChanged() {
        notifyDataSetChanged();
    }
}
