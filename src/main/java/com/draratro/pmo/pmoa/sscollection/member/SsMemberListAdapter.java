/*
 * Feeds the guest rows of the member list from a list of SsParticipant handed in through
 * setGuestList, instead of ArrayAdapter's own storage, which stays empty. getCount and getView
 * read only that list. Each row keeps its image and text views in a ViewHolder stored as the
 * view's tag. Every bind asks PmoImageUtil for the guest's image and name with this adapter as
 * listener, and onDataSetChanged then redraws the rows.
 */
package com.draratro.pmo.pmoa.sscollection.member;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratro.pmo.pmoa.pmowebimagecache.PmoImageUtil;
import com.draratro.pmo.pmoa.sscollection.model.SsParticipant;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect;

import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

class SsMemberListAdapter extends ArrayAdapter<SsParticipant> implements PmoImageUtil.DataSetChangeListener {

    private Context mContext;
    private int mResourceId;
    private LayoutInflater mInflater;
    private ArrayList<SsParticipant> mGuestList;
    private PmoSsConnect mPmoSsConnect;
    private int mAvatarSize;

    static class ViewHolder {
        ImageView avatorImageView;
        TextView nameText;
    }

    public SsMemberListAdapter(Context context, int resource, PmoSsConnect pmoSsConnect, int avatarSize) {
        // ArrayAdapter gets only the context and layout here; its internal list is never filled,
        // which is why getCount is overridden.
        super(context, resource);

        mContext = context;
        mResourceId = resource;
        mPmoSsConnect = pmoSsConnect;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAvatarSize = avatarSize;
    }

    /**
     * Keeps the caller's list as is; the caller must call notifyDataSetChanged for the rows to
     * update.
     */
    public void setGuestList(ArrayList<SsParticipant> guestList) {
        mGuestList = guestList;
    }

    @Override
    public int getCount() {
        // Reports zero rows until a list has been set.
        return mGuestList == null ? 0 : mGuestList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // Because getCount returns 0 while the list is null, the list view asks for no rows in
        // that case.
        if (mGuestList != null) {
            view = convertView;

            ViewHolder viewHolder;
            SsParticipant guest = mGuestList.get(position);

            if (view == null) {
                // Inflated without a parent, so the row layout's root layout parameters are not
                // applied from a parent.
                view = mInflater.inflate(mResourceId, null);

                ImageView avatorImageView = (ImageView) view.findViewById(R.id.member_guest_avatar);
                TextView txt_memberName = (TextView) view.findViewById(R.id.member_guest_name);

                viewHolder = new ViewHolder();
                viewHolder.avatorImageView = avatorImageView;
                viewHolder.nameText = txt_memberName;
                // The tag carries the holder, so a recycled view skips the findViewById lookups in
                // the branch below.
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // Runs on every bind, new or recycled, so a reused row always gets the image and name
            // of the guest at this position.
            PmoImageUtil.getUserImageAndName(mContext, guest, mAvatarSize, viewHolder.nameText, viewHolder.avatorImageView,
                    mPmoSsConnect, this);
        }

        return view;
    }

    @Override
    public void onDataSetChanged() {
        // Triggered by image loads, this only redraws the rows; the guest list itself stays the
        // same.
        notifyDataSetChanged();
    }
}
