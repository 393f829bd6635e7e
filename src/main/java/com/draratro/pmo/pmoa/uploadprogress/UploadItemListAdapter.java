/*
 * Feeds a list view with one row per upload queue item, reading the count and each item from
 * UploadModelHelper on every call rather than keeping its own copy, so the rows follow the
 * helper's current state. getView inflates or reuses a row and fills in the file name, a status
 * label or progress bar, and a square thumbnail asked of LocalImageFetcher. When a thumbnail is
 * fetched in the background, the fetcher calls back here and the whole list is redrawn, which asks
 * the fetcher again. The owning activity must forward onResume and onPause so the fetcher is
 * started and stopped with it.
 */
package com.draratro.pmo.pmoa.uploadprogress;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratro.pmo.pmoa.localgallery.imagefetcher.LocalImageFetcher;
import com.draratro.pmo.pmoa.localgallery.imagefetcher.ThumbnailImageRequest;
import com.draratro.pmo.pmoa.localgallery.imagefetcher.ThumbnailImageResult;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.upload.model.UploadItemDto;
import com.draratro.pmo.pmoa.upload.model.UploadModelHelper;
import com.draratro.pmo.pmoa.view.HorizontalProgressBar;

import java.io.File;

import jp.co.draratro.tablet.PersonalSpace.R;

/*
 *  UploadItemListAdapter
 */
class UploadItemListAdapter extends ArrayAdapter<UploadItemDto> implements LocalImageFetcher.OnFetchThumbnailImageListener
{
    private static final String             TAG = UploadItemListAdapter.class.getSimpleName();

    /**
     * Width and height, in pixels, of the square thumbnail requested for each row.
     */
    private static final int                THUMB_IMG_SIZE = 200;

    /**
     * One fetcher per adapter, built from the application; every row's thumbnail lookup and
     * background request goes through it, and its start and stop follow the activity through
     * onActivityResume and onActivityPause.
     */
    private final LocalImageFetcher         mLocalImageFetcher;
    private final LayoutInflater            mInflater;

    /**
     * The resource id goes to ArrayAdapter, but rows are inflated from upload_item_list_item in
     * getView, and the count and items come from UploadModelHelper rather than from the adapter's
     * own array.
     */
    public UploadItemListAdapter(Context context, Application application, int resource)
    {
        super(context, resource);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mLocalImageFetcher = new LocalImageFetcher(application);
    }

    /**
     * Takes the first value of the pair from UploadModelHelper as the row count. If the lookup
     * throws, it is logged and 0 is returned, so the list shows no rows rather than failing.
     */
    @Override
    public int getCount()
    {
        int count = 0;
        
        try
        {
            Pair<Integer, Integer> pairCountInfo = UploadModelHelper.getUploadItemCount(getContext());
            
            count = pairCountInfo.first;
        }
        catch (Exception e)
        {
            PmoLog.e(TAG, e);
        }
        
        return count;
    }

    /**
     * Looks the item up by position in the helper on every call. A negative position or any
     * failure in the lookup is logged and gives null, which getView treats as an error.
     */
    @Override
    public UploadItemDto getItem(int position)
    {
        UploadItemDto item = null;
        
        try
        {
            if (position < 0)
            {
                throw new IllegalStateException("position < 0");
            }
            
            item = UploadModelHelper.getManualUploadItemByIndex(getContext(), position);
        }
        catch (Exception e)
        {
            PmoLog.e(TAG, e);
        }
            
        return item;
    }
    
    private boolean isAutoUploadItem(int position) throws IllegalStateException
    {
        return false;
    }

    /**
     * Reuses the recycled row and its holder when given one; otherwise it inflates a new row and
     * tags it with a fresh holder. Any failure, such as a missing holder or a null item, is logged
     * and the row is returned as it stands, or a blank View when there was none, so the list never
     * receives null.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        View viewRet = null;
        
        try
        {
            UploadViewHolder holder = null;

            if (view == null)
            {
                view = mInflater.inflate(R.layout.upload_item_list_item, parent, false);
                holder = createNewHolder(view);
                view.setTag(holder);
            }
            else
            {
                // A row not created here may carry no holder; that case is caught just below.
                holder = (UploadViewHolder)view.getTag();
            }
            
            if (holder == null)
            {
                throw new IllegalStateException("holder is null.");
            }
            
            UploadItemDto uploadItem = getItem(position);
            
            if (uploadItem == null)
            {
                throw new IllegalStateException("uploadItem is null. position = " + position); 
            }
            
            updateHolder(holder, uploadItem, position);
            
            viewRet = view;
        }
        catch (Exception e)
        {
            PmoLog.e(TAG, e);
            viewRet = (view != null) ? view : new View(getContext());
        }
            
        return viewRet;
    }
    
    /**
     * 
     * it is called from the onResume of the activity.
     *
     */
    public void onActivityResume()
    {
        if (mLocalImageFetcher != null)
        {
            mLocalImageFetcher.start();
        }
    }
    
    /**
     * 
     * it is called from the onPause of the activity.
     *
     */
    public void onActivityPause()
    {
        if (mLocalImageFetcher != null)
        {
            mLocalImageFetcher.stop();
        }
        
        // Runs on every pause, after the fetcher is stopped, asking the helper to refresh its
        // upload queue.
        UploadModelHelper.refreshUploadQueue(getContext());
    }
    
    /**
     * Looks up each child view once per inflated row, so getView's reuse path can skip
     * findViewById.
     */
    private UploadViewHolder createNewHolder(View view)
    {
        UploadViewHolder holder = new UploadViewHolder();
        
        holder.mBaseLayout = (LinearLayout) view.findViewById(R.id.uploadItemList_item_base);
        holder.mThumbImage = (ImageView) view.findViewById(R.id.uploadItemList_item_thumbImage);
        holder.mFileNameText = (TextView) view.findViewById(R.id.uploadItemList_item_fileName);
        holder.mStatusText = (TextView) view.findViewById(R.id.uploadItemList_item_status);
        holder.mProgressBar = (HorizontalProgressBar) view.findViewById(R.id.uploadItemList_item_progressBar);

        return holder;
    }
    
    /**
     * Throws when the item has no source path. Otherwise it shows only the last path segment: for
     * example, a path ending in /DCIM/a.jpg is shown as a.jpg. It then sets the status and the
     * thumbnail.
     */
    private void updateHolder(UploadViewHolder holder, UploadItemDto uploadItem, int listPos) throws IllegalStateException
    {
        if (TextUtils.isEmpty(uploadItem.mSrcPath))
        {
            throw new IllegalStateException("uploadItem.mSrcPath is empty.");
        }
        
        File file = new File(uploadItem.mSrcPath);
        String fileName = file.getName();
        
        holder.mFileNameText.setText(fileName);

        updateHolderByStatus(holder, uploadItem);

        Bitmap thumbBitmap = getThumbImageBitmap(uploadItem, listPos);
        
        if (thumbBitmap != null)
        {
            holder.mThumbImage.setImageBitmap(thumbBitmap);
        }
        else
        {
            // Clears the image so a recycled row does not keep the previous item's thumbnail while
            // this one has none.
            holder.mThumbImage.setImageDrawable(null);
        }
    }
    
    /**
     * Both status and result must be non-null even when the status is not FINISHED, or the row
     * fails in getView.
     */
    private void updateHolderByStatus(UploadViewHolder holder, UploadItemDto uploadItem) throws IllegalStateException
    {
        if (uploadItem.mStatus == null) 
        {
            throw new IllegalStateException("uploadItem.mStatus is null.");
        }
        
        if (uploadItem.mResult == null)
        {
            throw new IllegalStateException("uploadItem.mResult is null.");
        }
        
        // Hides both widgets first so a recycled row starts clean; each case then shows only the
        // one it needs. For example, a row reused from an UPLOADING item for a NONE item hides its
        // progress bar and shows only the waiting text.
        holder.mStatusText.setVisibility(View.INVISIBLE);
        holder.mProgressBar.setVisibility(View.INVISIBLE);

        switch (uploadItem.mStatus)
        {
            case NONE:
                holder.mStatusText.setVisibility(View.VISIBLE);
                holder.mStatusText.setText(R.string.str_status_waiting);
                break;
            case UPLOADING:
                holder.mProgressBar.setVisibility(View.VISIBLE);
                holder.mProgressBar.setProgress(uploadItem.mProgress);
                break;
            case FINISHED:
                // Only a finished item looks at its result. SUCCEEDED, the three skip reasons and
                // FILE_NOT_FOUND get their own text, and every other listed result shares the
                // failed text.
                switch (uploadItem.mResult)
                {
                    case SUCCEEDED:
                        holder.mStatusText.setVisibility(View.VISIBLE);
                        holder.mStatusText.setText(R.string.str_status_uploaded);
                        break;
                    case SKIPPED_BY_CONFLICT:
                        holder.mStatusText.setVisibility(View.VISIBLE);
                        holder.mStatusText.setText("Conflicted");
                        break;
                    case SKIPPED_BY_SERVER_BUSY:
                        holder.mStatusText.setVisibility(View.VISIBLE);
                        holder.mStatusText.setText("Sever Busy");
                        break;
                    case SKIPPED_BY_IGNORE_DB:
                        holder.mStatusText.setVisibility(View.VISIBLE);
                        holder.mStatusText.setText("Ignore Item");
                        break;
                    case FILE_NOT_FOUND:
                        holder.mStatusText.setVisibility(View.VISIBLE);
                        holder.mStatusText.setText(R.string.str_error_general_nomediafiles);
                        break;
                    case NONE:
                    case CANCELLED:
                    case FORMAT_NOT_SUPPORTED:
                    case RESIZE_IMAGE_FAILED:
                    case CREATE_HASH_FAILED:
                    case LIBRARY_NOT_FOUND:
                    case CONNECTION_ERROR:
                    case CLIENT_ERROR:
                    case STORAGE_FULL:
                    case SERVER_ERROR:
                    case BAD_GATEWAY:
                    case SERVICE_UNAVAILABLE:
                    case TOKEN_EXPIRED:
                    case OPEN_ALBUM_NOT_FOUND:
                    case OPEN_ALBUM_ITEM_FULL:
                    case UNKNOWN_ERROR:
                        // All other results are shown as a failure.
                        holder.mStatusText.setVisibility(View.VISIBLE);
                        holder.mStatusText.setText(R.string.str_status_failed);
                        break;
                    // A result not listed above is only logged, leaving the status text hidden.
                    default:
                        PmoLog.e(TAG, "not impl result.");
                        
                        break;
                }
                break;
            // Any other status is logged, and the row shows neither label nor progress bar.
            default:
                PmoLog.e(TAG, "not imple status.");
                
                break;
        }
    }
    
    /**
     * Asks the fetcher for the current state of this item's thumbnail request, built from path,
     * size, content type, sound-photo flag and list position. Returns the bitmap the fetcher
     * holds, or null when there is none or the status is not handled.
     */
    private Bitmap getThumbImageBitmap(UploadItemDto uploadItem, int listPos)
    {
        Bitmap thumbBitmap = null;

        ThumbnailImageRequest request = new ThumbnailImageRequest(
                uploadItem.mSrcPath,
                UploadItemListAdapter.THUMB_IMG_SIZE, UploadItemListAdapter.THUMB_IMG_SIZE,
                uploadItem.mContentType,
                uploadItem.mIsSoundPhoto,
                listPos
                );
        
        ThumbnailImageResult result = mLocalImageFetcher.getRequestStatus(
                this.getContext().getApplicationContext(), request);
        
        if (result == null)
        {
            PmoLog.e(TAG, "getThumbImageBitmap() : result is null.");
        }
        else
        {
            switch (result.status)
            {
                // For these statuses the held bitmap, possibly null, is used without posting a new
                // request.
                case 1:
                case 2:
                case 3:
                    thumbBitmap = result.thumbnail;
                    break;
                case 4:
                    // request the thumbnail and show the current one meanwhile
                    mLocalImageFetcher.postSquareThumbnailImageRequest(
                            request, this, getContext().getApplicationContext());
                    thumbBitmap = result.thumbnail;
                    break;
                // An unhandled status is logged and null is returned, so the row's image is
                // cleared.
                default:
                    PmoLog.e(TAG, "onRequestThumbnail() : not impl.");
                    break;
            }
        }
        
        return thumbBitmap;
    }

    /**
     * Called by the fetcher when a posted request finishes. A result with no request, or whose
     * user data is not an Integer, is only logged.
     */
    @Override
    public void onThumbnailImageFetched(ThumbnailImageResult result)
    {
        if (result == null || result.request == null)
        {
            PmoLog.e(TAG, "onImageFetched() : result or result.request is null.");
            return;
        }
        
        Object obj = result.request.userData;
        
        if (obj == null || !(obj instanceof Integer))
        {
            PmoLog.e(TAG, "onThumbnailImageFetched() : obj is null or invalid.");
        }
        else
        {
            // Redraws every visible row rather than just the one at the stored position; getView
            // then asks the fetcher again for each row's bitmap.
            this.notifyDataSetChanged();
        }
    }

    /**
     * Child views of one row, found once in createNewHolder and stored as the row's tag.
     */
    static class UploadViewHolder
    {
        LinearLayout        mBaseLayout;
        ImageView            mThumbImage;
        TextView            mFileNameText;
        TextView            mStatusText;
        HorizontalProgressBar mProgressBar;
    }
}
