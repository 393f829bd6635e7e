/*
 * Fills a list view with one row per guest, each showing a participant's name and avatar. The
 * caller supplies the list through setGuestList instead of the ArrayAdapter's own storage, so
 * getCount and getView read that list. Filling each row is handed to PmoImageUtil with this
 * adapter as its DataSetChangeListener. When that listener fires, the adapter calls
 * notifyDataSetChanged and the list redraws.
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

class SsEditMemberListAdapter extends ArrayAdapter<SsParticipant> implements PmoImageUtil.DataSetChangeListener {
    
    private Context                     mContext;
    /**
     * Holds the caller's list by reference, not a copy, so changes the caller makes show up on the
     * next redraw.
     */
    private ArrayList<SsParticipant>    mGuestList;
    private LayoutInflater              mInflater;
    private int                         mResourceId;
    private int                         mAvatarSize;    
    private PmoSsConnect                mPmoSsConnect;
    
    /**
     * Keeps a row's two child views, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView  nameTextView;  
        ImageView avatarImageView;  
    }

    public SsEditMemberListAdapter(Context context, int resource, PmoSsConnect pmoSsConnect, int avatarSize) {
        super(context, resource);
        mContext = context;
        mResourceId = resource;
        mPmoSsConnect = pmoSsConnect;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAvatarSize = avatarSize;
    }
    
    public void setGuestList(ArrayList<SsParticipant> guests) {
        mGuestList = guests;
    }    
    
    @Override
    public int getCount() {
        // A null list counts as zero rows, so the adapter can be attached before setGuestList is
        // called.
        return (mGuestList == null) ? 0 : mGuestList.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (mGuestList == null) {
            return null;
        }
        
        SsParticipant partitipant = mGuestList.get(position);
        
        ViewHolder holder = null;
        // A recycled view already carries its holder in its tag; only new rows are inflated.
        if (view == null) {
            view = mInflater.inflate(mResourceId, null);
            ImageView avator = (ImageView) view.findViewById(R.id.edit_member_avatar);
            TextView name = (TextView) view.findViewById(R.id.edit_member_name);
            
            holder = new ViewHolder();
            holder.avatarImageView = avator;
            holder.nameTextView = name;
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        
        // Name and avatar are both set through PmoImageUtil; passing this adapter as listener
        // routes its change notices to onDataSetChanged.
        PmoImageUtil.getUserImageAndName(mContext, 
                                         partitipant,                       
                                         mAvatarSize, 
                                         holder.nameTextView, 
                                         holder.avatarImageView,
                                         mPmoSsConnect,
                                         this);

        return view;
    }

    @Override
    public void onDataSetChanged() {
        notifyDataSetChanged();
    }
}
