/*
 * Backs an expandable calendar list in which each group is a month header and each child row is
 * one laid-out line of a day's thumbnails. The month header shows a background image, the month
 * name and an item count. All data comes from a CalendarItemResolver: the adapter reads cached
 * state and shows placeholder bitmaps while something is missing. It posts fetch requests only
 * while the list is not scrolling, and redraws when the resolver calls back through
 * CalendarItemChangeListener. A month's rows are built by CalendarDayViewData once every day
 * digest is ready, CalendarDayViewState records which days are expanded, and redraws asked for
 * during a scroll wait until it goes idle. The resolver must be set before the list asks for
 * counts, and the footer is resized to fill the space under the last month.
 */
package com.draratro.pmo.pmoa.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratro.pmo.pmoa.application.exception.FetchFailedException;
import com.draratro.pmo.pmoa.application.exception.NotReadyException;
import com.draratro.pmo.pmoa.application.exception.PendingException;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.calendar.CalendarItemResolver.CalendarItemChangeListener;
import com.draratro.pmo.pmoa.calendar.dto.CalendarDayDto;
import com.draratro.pmo.pmoa.calendar.dto.CalendarMonthDto;
import com.draratro.pmo.pmoa.calendar.pmo.RequestMonthImageResult;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchFileResult.FetchStatus;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailResult;
import com.draratro.pmo.pmoa.util.BitmapUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.draratro.tablet.PersonalSpace.R;

public class CalendarListAdapter extends BaseExpandableListAdapter implements OnScrollListener, OnClickListener, OnLongClickListener, CalendarItemChangeListener {

    private static final String TAG = "CalendarListAdapter";

    private static final boolean CALL_FIND_VIEW_WITH_TAG = false;

    /**
     * Upper bound on the thumbnail, cover and check-icon views each day holder creates.
     * arrangeThumbnailImageViews stops placing items once this many are used in one row, counting
     * across all of the row's lines.
     */
    private static final int MAX_THUMBNAIL_IMAGEVIEW_COUNT = 30;

    /**
     * Keys for View.setTag(int, Object): the holder on each row view, the PosInfo on clickable
     * views, the check icon on each item cover, and the spinner on the hidden-items text button.
     */
    private static final int TAG_VIEW_HOLDER = R.id.calendar_tag_view_holder;

    private static final int TAG_VIEW_POS = R.id.calendar_tag_view_position;

    private static final int TAG_CHECK_ICON = R.id.calendar_tag_check_icon;

    private static final int TAG_LOADING_SPINNER = R.id.calendar_tag_loading_spinner;

    /**
     * Cached child views of one month header. baseWidth is the list width when the holder was
     * built, and a recycled view whose baseWidth differs from the current width is rebuilt rather
     * than reused.
     */
    static class MonthViewHolder {
        ImageView monthImage = null;
        TextView monthYearText = null;
        TextView monthItemsText = null;
        FrameLayout monthDivider = null;
        ProgressBar loadingSpinner = null;
        int baseWidth = 0;
    }

    /**
     * Cached views of one day row. The thumbnails, checkIcons and itemCovers lists are parallel,
     * so index i of each belongs to the i-th item placed in the row. textButton and loadingSpinner
     * are created in code and added into inlineLayout only when a row has hidden items.
     */
    class DayViewHolder {
        FrameLayout baseLayout = null;
        ImageView firstDayBack = null;
        FrameLayout inlineLayout = null;
        ArrayList<ImageView> thumbnails = null;
        ArrayList<ImageView> checkIcons = null;
        ArrayList<FrameLayout> itemCovers = null;
        TextView dateText = null;
        EllipsizeTextView textButton = null;
        ProgressBar loadingSpinner = null;
        FrameLayout bottomSpacer = null;
        FrameLayout monthDivider = null;
        int baseWidth = 0;
    }

    /**
     * Pixel heights measured while binding the last month: its header height, one entry per child
     * row, and whether it was expanded. updateFooterView subtracts them from the list height.
     */
    private static class LastViewHeight {
        int monthViewHeight = 0;
        int[] dayViewHeightArray = null;
        boolean isExpanded = false;
    }

    private Context mContext = null;

    private CalendarListView mListView = null;

    private FrameLayout mFooterView = null;

    private LayoutInflater mLayoutInflater = null;

    private CalendarSize mSizeCal = null;

    private LastViewHeight mLastViewHeight = null;

    /**
     * True while the list is touch-scrolling or flinging. While it is set, the binding methods
     * skip posting fetch requests and notifyDataSetChanged is deferred.
     */
    private boolean mIsScrolling = false;

    /**
     * Set when notifyDataSetChanged is called during a scroll. onScrollStateChanged performs the
     * held redraw once when scrolling stops and clears this flag.
     */
    private boolean mIsDataSetChangedInScrolling = false;

    /**
     * When true, the next getGroupCount reports zero months and uninitializes mDayViewData. It
     * starts true, so the very first count query also takes this path.
     */
    private boolean mRefreshMonthList = true;

    /**
     * Per-month flag that getChildrenCount reads with a default of true. A missing entry means the
     * month's day list must be requested again, and false means it has already been requested.
     * refreshCalendar clears every entry, and a failed day-list fetch deletes the month's entry.
     */
    private SparseBooleanArray mRefreshDayMap = new SparseBooleanArray();

    private boolean mIsSelectionMode = false;

    /**
     * Items chosen in selection mode, keyed by content id so that a second tap on the same item
     * toggles it off.
     */
    private HashMap<String, ContentDto> mSelectedItems = new HashMap<String, ContentDto>();

    /**
     * Month-by-month row layout built from the day lists; every query passes the current
     * orientation.
     */
    private CalendarDayViewData mDayViewData = new CalendarDayViewData();

    /**
     * Which (month index, day index) pairs are expanded to show all of a day's items instead of
     * the digest.
     */
    private CalendarDayViewState mDayViewState = new CalendarDayViewState();

    private CalendarItemResolver mCalendarItemResolver = null;

    private OnSelectedItemCountChangeListener mSelectedItemCountChangeListener = null;

    private OnClickItemListener mClickItemListener = null;

    private CalendarChangeListener mCalendarListener = null;

    /**
     * One decoded check-icon bitmap shared by the check icons of every day holder; it is decoded
     * lazily in createDayViewHolder.
     */
    private Bitmap mCheckIconBmp = null;

    /**
     * List width at the last setViewSize call, used to detect a width change.
     */
    private int mLastViewWidth = 0;

    public interface OnSelectedItemCountChangeListener {
        void onSelectedItemCountChanged(int itemCount);
    }

    /**
     * Receives taps on items outside selection mode, and is told before a long-pressed item is
     * handled as a tap.
     */
    public interface OnClickItemListener {
        void onItemClicked(int groupPosition, int dayIndex, String itemId);

        boolean onItemLongClicked();
    }

    /**
     * Outer observer to which the resolver callbacks further down are forwarded, each after the
     * adapter's own handling.
     */
    public interface CalendarChangeListener {
        void onMonthListFetched(ResponseStatus response, int totalMonthCount);

        void onMonthDigestItemsFetched(ResponseStatus response);

        void onMonthDigestItemFetched(ResponseStatus response);

        void onDayListFetched(ResponseStatus response);

        void onDayDigestItemsFetched(ResponseStatus response);

        void onDayAllItemsFetched(ResponseStatus response);

        void onItemsDeleted(ResponseStatus response, List<String> succeededIdList, HashMap<String, ContentDto> failedItemList);

        void onImageFetched(FetchStatus fetchStatus, ResponseStatus response);

        void onItemsAddedToAlbum(ResponseStatus response, String albumName);
    }

    // ===============================================================================================
    // Constructor
    // ===============================================================================================

    public CalendarListAdapter(Context context, DisplayMetrics metrics, CalendarListView listView) throws IllegalArgumentException {
        // Each argument is required, and a null throws IllegalArgumentException before any field
        // is set. metrics is only checked here and not stored.
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }

        if (metrics == null) {
            throw new IllegalArgumentException("displayMetrics == null");
        }

        if (listView == null) {
            throw new IllegalArgumentException("listView == null");
        }

        mContext = context;
        mListView = listView;

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mSizeCal = new CalendarSize();

        mLastViewHeight = new LastViewHeight();

        // Inflated with the list as parent but not attached, so the footer gets layout params
        // generated by the list. updateFooterView needs those params to be present in order to set
        // the footer's height.
        mFooterView = (FrameLayout) mLayoutInflater.inflate(R.layout.calendar_footer_view, mListView, false);
    }

    // ===============================================================================================
    // View
    // ===============================================================================================

    public View getFooterView() {
        // Returns the same footer instance whose height updateFooterView keeps in step with the
        // last month.
        return mFooterView;
    }

    // ===============================================================================================
    // CalendarChangeListener
    // ===============================================================================================

    public void setCalendarChangeListener(CalendarChangeListener listener) {
        mCalendarListener = listener;
    }

    // ===============================================================================================
    // CalendarItemResolver
    // ===============================================================================================

    public void setCalendarItemResolver(CalendarItemResolver resolver) {
        // Must be set before the list asks for group or child counts, because those methods call
        // the resolver without a null check.
        mCalendarItemResolver = resolver;
    }

    // ===============================================================================================
    // Listener
    // ===============================================================================================

    public void setOnClickItemListener(OnClickItemListener l) {
        mClickItemListener = l;
    }

    /**
     * Marks the month list and every month's day list as stale, asks the resolver to refresh, then
     * redraws. The next getGroupCount returns zero once and drops the day layout, and later calls
     * rebuild it from the resolver's month count.
     */
    public void refreshCalendar() {
        mRefreshMonthList = true;
        mRefreshDayMap.clear();
        mCalendarItemResolver.refresh();
        notifyDataSetChanged();
    }

    /**
     * Starts selection mode with an empty selection. The listener receives the new count after
     * each toggle in onClick.
     */
    public void startSelectionMode(OnSelectedItemCountChangeListener listener) {
        mIsSelectionMode = true;
        mSelectedItems.clear();

        mSelectedItemCountChangeListener = listener;
    }

    /**
     * Leaves selection mode and forgets the selection. Covers return to their button background on
     * the next bind.
     */
    public void endSelectionMode() {
        mIsSelectionMode = false;
        mSelectedItems.clear();

        mSelectedItemCountChangeListener = null;
    }

    /**
     * Returns the field itself, so later toggles and endSelectionMode change the map the caller
     * holds.
     */
    public HashMap<String, ContentDto> getSelectedItems() {
        return mSelectedItems;
    }

    /**
     * Drops only the shared check-icon reference; a day holder created afterwards decodes the
     * bitmap again.
     */
    public void release() {
        mCheckIconBmp = null;
    }

    /**
     * Passes the new width to CalendarSize. On a width change it discards the recorded heights and
     * invalidates the list, and holders built for the old width are rebuilt because their
     * baseWidth no longer matches. The height argument is not used.
     */
    public void setViewSize(DisplayMetrics metrics, int width, int height) {
        mSizeCal.setViewSize(metrics, width);

        if (mLastViewWidth != width) {
            mLastViewHeight = new LastViewHeight();
            notifyDataSetInvalidated();
        }
        mLastViewWidth = width;
        updateFooterView();
    }

    /**
     * Sizes the footer to the list height minus the last month's header height and, when that
     * month is expanded, minus its child rows, clamped at zero. Example: list 1000 px, header 200,
     * rows 300 and 250 gives 250 when expanded and 800 when collapsed. Only the height field of
     * the existing params is changed.
     */
    private void updateFooterView() {
        if (mFooterView == null) {
            return;
        }

        if (mListView == null) {
            return;
        }

        if (mSizeCal == null) {
            return;
        }

        ViewGroup.LayoutParams param = mFooterView.getLayoutParams();
        if (param == null) {
            return;
        }

        int totalHeight = mListView.getHeight() - mLastViewHeight.monthViewHeight;
        if (mLastViewHeight.isExpanded && mLastViewHeight.dayViewHeightArray != null) {
            for (Integer height : mLastViewHeight.dayViewHeightArray) {
                if (height != null) {
                    totalHeight -= height;
                }
            }
        }

        if (totalHeight < 0) {
            totalHeight = 0;
        }

        param.height = totalHeight;
    }

    // ===============================================================================================
    // BaseExpandableListAdapter
    // ===============================================================================================

    @Override
    public Object getGroup(int groupPosition) {
        // Groups carry no data object; views are bound from the resolver by position instead.
        return null;
    }

    @Override
    public int getGroupCount() {
        int monthCount = mCalendarItemResolver.getMonthCount();

        // BrokenViewを考慮して初期化する順序
        // 1. monthCount
        // 2. mDayViewData
        if (mRefreshMonthList) {
            // On a refresh the day layout is discarded and zero months are reported for this one
            // call. The flag is cleared, so the next call takes the else branch and initializes
            // mDayViewData for the current month count.
            mDayViewData.uninitialize();
            mRefreshMonthList = false;
            monthCount = 0;
        } else if (monthCount > 0 && !mDayViewData.isInitialized()) {
            mDayViewData.initialize(monthCount);
        }

        // A negative count from the resolver is reported as zero.
        if (monthCount <= 0) {
            monthCount = 0;
        }

        return monthCount;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // getGroupView relies on this identity and uses the position it receives directly as the
        // month index.
        return groupPosition;
    }

    @Override
    public View getGroupView(int rawMonthPos, boolean isExpanded, View convertView, ViewGroup parent) {

        // Only the month image height is counted; it is stored as the header height when this is
        // the last month.
        int viewHeight = 0;

        try {
            MonthViewHolder holder = null;

            int wholeViewWidth = mSizeCal.getViewWidth();
            int imageWidth = mSizeCal.getPixelSize(CalendarSize.MONTH_WIDTH);
            int imageHeight = mSizeCal.getPixelSize(CalendarSize.MONTH_HEIGHT);
            boolean isPortrait = mSizeCal.isPortrait();

            viewHeight += imageHeight;

            // public long getGroupId(int groupPosition)で定義しているIDは
            // このメソッド内に渡されるgroupPositionと一致している
            int monthIndex = rawMonthPos;

            // ViewHolder設定
            if (convertView == null || convertView.getTag(TAG_VIEW_HOLDER) == null
                    || ((MonthViewHolder) convertView.getTag(TAG_VIEW_HOLDER)).baseWidth != wholeViewWidth) {

                // convertViewが無い or
                // 前回のViewがbaseWidthと違う -> 縦横切り替えなのでbaseWidthを新たに設定する
                Pair<MonthViewHolder, View> viewHolder = createMonthViewHolder(wholeViewWidth);
                holder = viewHolder.first;
                convertView = viewHolder.second;

                convertView.setTag(TAG_VIEW_HOLDER, holder);
            } else {
                holder = (MonthViewHolder) convertView.getTag(TAG_VIEW_HOLDER);
            }

            // A reused header may still show another month's image and spinner, so both are
            // cleared before binding.
            holder.monthImage.setImageDrawable(null);
            holder.loadingSpinner.setVisibility(View.GONE);

            // The spinner carries the month index as its plain tag. getChildView finds it with
            // findViewWithTag(groupPosition) and hides it once that month's inline rows show.
            holder.loadingSpinner.setTag(monthIndex);

            // The same PosInfo travels with the background fetch requests below and is stored on
            // the year text.
            PosInfo pos = new PosInfo(monthIndex, -1, -1, 0, -1, null);
            holder.monthYearText.setTag(TAG_VIEW_POS, pos);

            // Background image
            Bitmap bmp = null;
            // Each failing branch throws, and the catches turn the exception type into a
            // placeholder. NotReadyException gives the loading image, PendingException the pending
            // image, and anything else the broken image, unless a bitmap was already taken from
            // the cache result.
            try {
                Pair<ContentDto, Integer> itemStatus = mCalendarItemResolver.getMonthDigestItemsStatus(monthIndex);

                if (itemStatus == null) {
                    throw new IllegalStateException("itemStatus == null");
                }

                if (itemStatus.second == null) {
                    throw new IllegalStateException("itemStatus.second == null");
                }

                int fetchStatus = itemStatus.second;
                switch (fetchStatus) {
                // Status 4 posts no request and shows the loading placeholder.
                case 4:
                    throw new NotReadyException("FETCH_STATUS_LOADING");

                // Statuses 5 and 2 request the digest item when not scrolling and show the loading
                // placeholder.
                case 5:
                case 2:
                    if (!mIsScrolling) {
                        mCalendarItemResolver.postMonthDigestItemRequest(monthIndex, pos);
                    }

                    throw new NotReadyException("FETCH_STATUS_NOT_CACHED");

                // Status 1 with a usable digest item moves on to the month image cache. A null or
                // id-less item is requested again and shows the broken image.
                case 1:
                    ContentDto monthDigestItem = itemStatus.first;

                    // monthDigestItemが正常に設定されていない場合は
                    // FetchStatus.FAILEDの場合と同じ処理にする
                    if (monthDigestItem == null || TextUtils.isEmpty(monthDigestItem.mId)) {
                        if (!mIsScrolling) {
                            mCalendarItemResolver.postMonthDigestItemRequest(monthIndex, pos);
                        }

                        throw new FetchFailedException("invalid monthDigestItem");
                    }

                    RequestMonthImageResult cacheStatus = mCalendarItemResolver.getCachedMonthBackImage(monthDigestItem, imageWidth,
                            imageHeight);

                    if (cacheStatus == null) {
                        throw new IllegalStateException("cacheStatus == null");
                    }

                    FetchStatus fileStatus = cacheStatus.result;
                    // A missing or failed image is requested again unless the list is scrolling.
                    // bmp is still taken from the result, so any image the cache returned stays
                    // visible instead of a placeholder.
                    if (fileStatus == FetchStatus.NOT_CACHED || fileStatus == FetchStatus.FAILED) {
                        if (!mIsScrolling) {
                            mCalendarItemResolver.postMonthImageRequest(mSizeCal, monthDigestItem, imageWidth, imageHeight,
                                    1, pos);
                        }
                    }
                    bmp = cacheStatus.image;

                    // Only SUCCEEDED leaves the try normally; every other file state picks a
                    // placeholder through the catches.
                    switch (fileStatus) {
                    case SUCCEEDED:
                        break;

                    case NOT_CACHED:
                        throw new NotReadyException("FetchStatus: NOT_CACHED");

                    case LOADING:
                        throw new NotReadyException("FetchStatus: LOADING");

                    case PENDING:
                        throw new PendingException("FetchStatus: PENDING");

                    default:
                        throw new FetchFailedException("FetchStatus: " + fileStatus);
                    }
                    break;

                // Any other digest status shows the broken image without posting a new request.
                default:
                    throw new FetchFailedException("status: " + fetchStatus);
                }
            } catch (NotReadyException ex) {
                if (bmp == null) {
                    bmp = mCalendarItemResolver.getRectLoadingImage(imageWidth, imageHeight, mContext.getResources().getColor(
                            R.color.calendar_month_background));
                }
            } catch (PendingException ex) {
                if (bmp == null) {
                    bmp = mCalendarItemResolver.getRectPendingImage(imageWidth, imageHeight, mContext.getResources().getColor(
                            R.color.calendar_month_background));
                }
            } catch (Exception ex) {
                if (bmp == null) {
                    bmp = mCalendarItemResolver.getRectBrokenImage(imageWidth, imageHeight, mContext.getResources().getColor(
                            R.color.calendar_month_background));
                }
            }
            holder.monthImage.setImageBitmap(bmp);

            // The title is the localized month name, a space and the year. The count line uses the
            // plural form chosen by mTotalCountInMonth, with the number formatted for the locale.
            CalendarMonthDto monthDto = mCalendarItemResolver.getMonthInfo(monthIndex);

            if (monthDto != null) {
                StringBuilder strbuf = new StringBuilder();

                strbuf.append(LocaleUtil.getMonthText(mContext, monthDto.mMonthNumber));

                strbuf.append(" ");
                strbuf.append(monthDto.mYearNumber);

                holder.monthYearText.setText(strbuf.toString());

                holder.monthItemsText.setText(mContext.getResources().getQuantityString(R.plurals.str_format_plurals_items,
                        monthDto.mTotalCountInMonth, LocaleUtil.formatIntString(mContext, monthDto.mTotalCountInMonth)));
            }

            // When the month is expanded, the divider moves to its last child row. The spinner
            // shows until both the first-day background and the day list are ready.
            if (isExpanded) {
                holder.monthDivider.setVisibility(View.GONE);

                boolean isFirstDayReady = mDayViewData.isFirstDayReady(monthIndex, isPortrait);

                if (!isFirstDayReady || !mCalendarItemResolver.hasDayList(monthIndex)) {
                    holder.loadingSpinner.setVisibility(View.VISIBLE);
                }
            } else {
                holder.monthDivider.setVisibility(View.VISIBLE);
            }

        } catch (Exception ex) {
            PmoLog.e(TAG, "monthPosition:" + rawMonthPos + " isExpanded:" + isExpanded + " Exception: " + ex);

        } catch (Error err) {
            PmoLog.e(TAG, "monthPosition:" + rawMonthPos + " isExpanded:" + isExpanded + " Error: " + err);
        }

        // Only the last month's header height and expansion state are recorded, then the footer is
        // resized.
        if (rawMonthPos == (getGroupCount() - 1)) {
            mLastViewHeight.monthViewHeight = viewHeight;
            mLastViewHeight.isExpanded = isExpanded;
            updateFooterView();
        }

        return convertView;
    }

    /**
     * Inflates the phone or tablet header layout. It sizes the image to full width and the
     * configured month height, makes the spinner a square, and records the width the holder was
     * built for.
     */
    private Pair<MonthViewHolder, View> createMonthViewHolder(int wholeViewWidth) {
        MonthViewHolder holder = new MonthViewHolder();

        int layoutResourceId = R.layout.calendar_month_view_phone;

        if (mSizeCal.isTablet()) {
            layoutResourceId = R.layout.calendar_month_view_tablet;
        }

        View convertView = mLayoutInflater.inflate(layoutResourceId, null);

        holder.monthImage = (ImageView) convertView.findViewById(R.id.calendar_month_image);

        // The params objects are changed in place without setLayoutParams; the new sizes take
        // effect when the fresh view is first measured.
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.monthImage.getLayoutParams();
        param.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        param.height = mSizeCal.getPixelSize(CalendarSize.MONTH_HEIGHT);

        holder.monthImage.setBackgroundColor(mContext.getResources().getColor(R.color.calendar_month_background));

        holder.monthYearText = (TextView) convertView.findViewById(R.id.calendar_month_year);

        holder.monthItemsText = (TextView) convertView.findViewById(R.id.calendar_month_items);

        holder.monthDivider = (FrameLayout) convertView.findViewById(R.id.calendar_month_divider);

        holder.loadingSpinner = (ProgressBar) convertView.findViewById(R.id.calendar_month_spinner);

        param = (RelativeLayout.LayoutParams) holder.loadingSpinner.getLayoutParams();
        param.width = mSizeCal.getPixelSize(CalendarSize.MONTH_SPINNER_SIZE);
        param.height = param.width;

        holder.baseWidth = wholeViewWidth;

        return new Pair<CalendarListAdapter.MonthViewHolder, View>(holder, convertView);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are not selectable as list items. Taps are handled by the thumbnails, covers and
        // text button, whose click listener is this adapter.
        return false;
    }

    // ===============================================================================================
    // CalendarDayView
    // ===============================================================================================

    private Pair<DayViewHolder, View> createDayViewHolder(int baseWidth) {
        DayViewHolder holder = new DayViewHolder();

        int layoutId = (mSizeCal.isTablet()) ? R.layout.calendar_day_view_tablet : R.layout.calendar_day_view_phone;
        View convertView = mLayoutInflater.inflate(layoutId, null);

        //
        // 背景
        //
        holder.baseLayout = (FrameLayout) convertView.findViewById(R.id.calendar_day_base_layout);
        holder.firstDayBack = (ImageView) convertView.findViewById(R.id.calendar_first_day_background);
        holder.dateText = (TextView) convertView.findViewById(R.id.calendar_day_date_text);

        //
        // DayDigestまたは、DayAll
        //
        holder.inlineLayout = (FrameLayout) convertView.findViewById(R.id.calendar_day_inline_layout);
        LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) holder.inlineLayout.getLayoutParams();
        layoutParam.gravity = Gravity.LEFT | Gravity.TOP;
        // The inline area has the fixed inline-table width; its height is set on each bind by
        // arrangeThumbnailImageViews.
        layoutParam.width = mSizeCal.getPixelSize(CalendarSize.DAY_INLINE_TABLE_WIDTH);
        layoutParam.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        holder.inlineLayout.setLayoutParams(layoutParam);

        if (mCheckIconBmp == null) {
            Resources res = mContext.getApplicationContext().getResources();
            mCheckIconBmp = BitmapUtil.decodeResource(res, R.drawable.img_thm_selected);
        }

        holder.thumbnails = new ArrayList<ImageView>(MAX_THUMBNAIL_IMAGEVIEW_COUNT);
        holder.itemCovers = new ArrayList<FrameLayout>(MAX_THUMBNAIL_IMAGEVIEW_COUNT);
        holder.checkIcons = new ArrayList<ImageView>(MAX_THUMBNAIL_IMAGEVIEW_COUNT);

        // Each pool slot gets a thumbnail, an item cover and a check icon. Thumbnails receive
        // clicks, covers receive clicks and long clicks, and check icons take no input.
        for (int i = 0; i < MAX_THUMBNAIL_IMAGEVIEW_COUNT; i++) {
            // イメージ
            ImageView img = new ImageView(mContext);
            img.setScaleType(ScaleType.CENTER);
            img.setBackgroundColor(Color.TRANSPARENT);
            img.setOnClickListener(this);
            holder.thumbnails.add(img);

            // 選択用ボタン
            FrameLayout itemCover = new FrameLayout(mContext);
            itemCover.setOnClickListener(this);
            itemCover.setOnLongClickListener(this);
            holder.itemCovers.add(itemCover);

            // チェックアイコン
            ImageView checkIcon = new ImageView(mContext);
            checkIcon.setImageBitmap(mCheckIconBmp);
            checkIcon.setScaleType(ScaleType.FIT_CENTER);
            holder.checkIcons.add(checkIcon);
        }

        // テキストボタン
        holder.textButton = new EllipsizeTextView(mContext, null, R.attr.calendarTextButtonStyle);
        holder.textButton.setOnClickListener(this);
        holder.textButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(R.dimen.common_text_2L));

        // テキストボタン上にくるprogress
        holder.loadingSpinner = new ProgressBar(mContext);

        //
        // 下部のスペーサーとデバイダ
        //
        holder.bottomSpacer = (FrameLayout) convertView.findViewById(R.id.calendar_day_bottom_spacer);
        holder.monthDivider = (FrameLayout) convertView.findViewById(R.id.calendar_day_month_divider);

        holder.baseWidth = baseWidth;

        return new Pair<DayViewHolder, View>(holder, convertView);
    }

    /**
     * Clears images and detaches every view from the inline area so the pooled views can be added
     * again, since addView throws for a view that still has a parent. Visibility is reset to
     * visible before getChildView decides what to hide.
     */
    private void resetDayView(DayViewHolder holder) {
        int imageViewCount = holder.thumbnails.size();
        for (int i = 0; i < imageViewCount; i++) {
            ImageView imageView = holder.thumbnails.get(i);

            if (imageView == null) {
                continue;
            }

            imageView.setImageDrawable(null);
        }

        if (holder.inlineLayout != null) {
            holder.inlineLayout.removeAllViews();
            holder.inlineLayout.setVisibility(View.VISIBLE);
        }

        holder.baseLayout.setVisibility(View.VISIBLE);

        holder.firstDayBack.setImageDrawable(null);
    }

    /**
     * Positions pooled views for each line of the chosen list inside inlineLayout, sets
     * inlineLayout's height, and returns the pool index of the last view placed. The chosen list
     * is all items when expanded and the digest otherwise. childCount runs across lines, so pool
     * slots are used in order through the whole row.
     */
    private int arrangeThumbnailImageViews(boolean isDayAllMode, DayViewHolder holder, CalendarDayViewLine dayViewInfo, int groupPosition,
            int childPosition) {

        holder.baseLayout.setVisibility(View.VISIBLE);

        int childCount = 0;
        ArrayList<InlineItemList> itemList = null;
        if (isDayAllMode) {
            itemList = dayViewInfo.dayAllItemList;
        } else {
            itemList = dayViewInfo.dayDigestItemList;
        }

        final int checkIconSize = mSizeCal.getPixelSize(CalendarSize.DAY_CHECK_ICON_SIZE);
        final int checkIconMargin = mSizeCal.getPixelSize(CalendarSize.DAY_CHECK_ICON_PADDING);
        final int baseItemInterval = mSizeCal.getPixelSize(CalendarSize.DAY_INLINE_INTERVAL);
        final int inlineTableWidth = mSizeCal.getPixelSize(CalendarSize.DAY_INLINE_TABLE_AVAILABLE_WIDTH);

        int baseIntervalWidth = 0;
        // Top margin of the current line. A row whose viewType has bit 1 set starts flush at 0;
        // otherwise it starts one interval down.
        int inlineLineHeight = baseItemInterval;
        if ((dayViewInfo.viewType & 1) > 0) {
            inlineLineHeight = 0;
        }

        int inlineItemLineCount = 0;
        if (itemList != null) {
            inlineItemLineCount = itemList.size();
        }

        for (int currentLine = 0; currentLine < inlineItemLineCount; currentLine++) {
            InlineItemList lineItem = itemList.get(currentLine);
            ArrayList<InlineItem> list = lineItem.mInlineItems;

            int listSize = list.size();
            ArrayList<Pair<Integer, Integer>> imageSizeList = new ArrayList<Pair<Integer, Integer>>(listSize);

            // Sizes from the inline-table model are scaled to pixels by CalendarSize. The last
            // line keeps its own scaled interval instead of justified gaps.
            baseIntervalWidth = mSizeCal.getInlineTableRealSize(lineItem.mIntervalWidth);
            int addedIntervalWidth = 0;
            int sumImageWidth = 0;
            for (int i = 0; i < listSize; i++) {
                InlineItem item = list.get(i);

                int realWidth = mSizeCal.getInlineTableRealSize(item.mAdaptedWidth);
                int realHeight = mSizeCal.getInlineTableRealSize(item.mAdaptedHeight);
                Pair<Integer, Integer> imageSize = new Pair<Integer, Integer>(realWidth, realHeight);
                imageSizeList.add(imageSize);

                sumImageWidth += realWidth;
            }

            // 最終行以外は余白を均等に割り振る
            if (!lineItem.mIsLastLine) {
                // Example: a 300 px table holding images 80, 80 and 81 wide leaves 59 px over two
                // gaps, giving base 29 and remainder 1. The first gap is then 30 and the second
                // 29, and the last image is right-aligned at 300 − 81 = 219.
                baseIntervalWidth = (inlineTableWidth - sumImageWidth) / (listSize - 1);
                addedIntervalWidth = (inlineTableWidth - sumImageWidth) % (listSize - 1);
            }

            int leftMargin = 0;

            for (int i = 0; (i < listSize) && (childCount < MAX_THUMBNAIL_IMAGEVIEW_COUNT); i++) {
                InlineItem item = list.get(i);
                int realWidth = imageSizeList.get(i).first;
                int realHeight = imageSizeList.get(i).second;

                // 左詰め
                int gravity = Gravity.LEFT | Gravity.TOP;
                // On a justified line the last item is pinned to the right edge, absorbing any
                // rounding left over from the gap arithmetic.
                if (!lineItem.mIsLastLine && (i == (listSize - 1))) {
                    // Right Align
                    leftMargin = inlineTableWidth - realWidth;
                }

                // Content whose mType equals 268435458 becomes the collapse button. It gets
                // resource images, no cover or check icon, and a type-4 PosInfo that onClick
                // treats as collapse.
                if (item.mContent.mType == 268435458) {
                    ImageView imageView = holder.thumbnails.get(childCount);

                    if (imageView != null) {
                        FrameLayout.LayoutParams viewParam = new FrameLayout.LayoutParams(realWidth, realHeight);
                        viewParam.gravity = gravity;
                        viewParam.leftMargin = leftMargin;
                        viewParam.topMargin = inlineLineHeight;
                        imageView.setLayoutParams(viewParam);

                        imageView.setBackgroundResource(R.drawable.calendar_collapse_button);
                        imageView.setImageResource(R.drawable.img_btn_expand_up);
                        imageView.setScaleType(ScaleType.CENTER);

                        PosInfo pos = new PosInfo(groupPosition, childPosition, childCount, 4, dayViewInfo.dayIndex, null);
                        imageView.setTag(TAG_VIEW_POS, pos);

                        holder.inlineLayout.addView(imageView);
                    }
                } else {
                    // サムネイル&選択ボタン&チェックアイコン設定
                    PosInfo pos = new PosInfo(groupPosition, childPosition, childCount, 1, dayViewInfo.dayIndex, item.mContent);
                    Bitmap bitmap = null;
                    RectThumbnailResult cacheStatus = mCalendarItemResolver.getCachedThumbnailImage(item.mContent, realWidth, realHeight);

                    // A thumbnail is requested only when the cache has no entry or reports
                    // NOT_CACHED, and not during a scroll. Any other state shows its cached image
                    // or a temporary image chosen by that state.
                    if (cacheStatus == null || cacheStatus.result == FetchStatus.NOT_CACHED) {
                        if (!mIsScrolling) {
                            mCalendarItemResolver.postThumbnailImageRequest(item.mContent, realWidth, realHeight, pos);
                        }
                    }

                    if (cacheStatus != null) {
                        bitmap = cacheStatus.image;
                    }

                    if (bitmap == null) {
                        bitmap = mCalendarItemResolver.getRectTempImage(cacheStatus != null ? cacheStatus.result : FetchStatus.NOT_CACHED,
                                realWidth, realHeight);
                    }

                    // サムネイル設定
                    ImageView imageView = holder.thumbnails.get(childCount);

                    if (imageView != null) {
                        imageView.setImageBitmap(bitmap);
                        imageView.setTag(TAG_VIEW_POS, pos);
                        FrameLayout.LayoutParams viewParam = new FrameLayout.LayoutParams(realWidth, realHeight);
                        viewParam.gravity = gravity;
                        viewParam.leftMargin = leftMargin;
                        viewParam.topMargin = inlineLineHeight;
                        imageView.setLayoutParams(viewParam);

                        holder.inlineLayout.addView(imageView);

                        // 選択ボタン設定
                        PosInfo itemCoverPos = new PosInfo(groupPosition, childPosition, childCount, 2, dayViewInfo.dayIndex,
                                item.mContent);

                        FrameLayout itemCoverView = holder.itemCovers.get(childCount);

                        if (itemCoverView != null) {
                            // In selection mode the cover is transparent or the check-cover color,
                            // depending on whether the item's id is selected. Outside selection
                            // mode the cover uses the pressable button drawable.
                            if (mIsSelectionMode) {
                                int selectedColor = 0;
                                if (mSelectedItems.containsKey(item.mContent.mId)) {
                                    selectedColor = mContext.getResources().getColor(R.color.calendar_check_cover);
                                }
                                itemCoverView.setBackgroundColor(selectedColor);

                            } else {
                                itemCoverView.setBackgroundResource(R.drawable.calendar_item_button);
                            }

                            FrameLayout.LayoutParams coverParam = new FrameLayout.LayoutParams(realWidth, realHeight);
                            coverParam.gravity = gravity;
                            coverParam.leftMargin = leftMargin;
                            coverParam.topMargin = inlineLineHeight;
                            itemCoverView.setLayoutParams(coverParam);

                            itemCoverView.setTag(TAG_VIEW_POS, itemCoverPos);

                            holder.inlineLayout.addView(itemCoverView);
                        }

                        // チェックアイコン設定
                        ImageView checkIcon = holder.checkIcons.get(childCount);

                        if (checkIcon != null) {
                            int visibility = View.GONE;
                            if (mIsSelectionMode && mSelectedItems.containsKey(item.mContent.mId)) {
                                visibility = View.VISIBLE;
                            }
                            checkIcon.setVisibility(visibility);

                            FrameLayout.LayoutParams checkParam = new FrameLayout.LayoutParams(checkIconSize, checkIconSize);
                            checkParam.gravity = gravity;
                            // The check icon sits in the item's bottom-right corner, inset by
                            // twice the padding. Example: left 0, width 100, icon 24, padding 4
                            // gives left 100 − 24 − 8 = 68.
                            checkParam.leftMargin = leftMargin + realWidth - checkIconSize - (checkIconMargin * 2);
                            checkParam.topMargin = inlineLineHeight + realHeight - checkIconSize - (checkIconMargin * 2);
                            checkIcon.setLayoutParams(checkParam);

                            holder.inlineLayout.addView(checkIcon);

                            // The cover keeps a reference to its check icon, so
                            // setImageViewSelected can toggle the icon on tap without a rebind.
                            itemCoverView.setTag(TAG_CHECK_ICON, checkIcon);
                        }
                    }
                }

                // 割り切れずに余った余白を順に補填する
                int addWidth = baseIntervalWidth;
                if (addedIntervalWidth > 0) {
                    addWidth++;
                    addedIntervalWidth--;
                }

                leftMargin += (realWidth + addWidth);
                childCount++;
            }

            // The next line starts below this line's scaled height plus one interval.
            inlineLineHeight += mSizeCal.getInlineTableRealSize(lineItem.mInlineHeight) + baseItemInterval;
        }

        LinearLayout.LayoutParams inlineParam = (LinearLayout.LayoutParams) holder.inlineLayout.getLayoutParams();

        int inlineHeight = inlineLineHeight - baseItemInterval;

        inlineParam.height = inlineHeight;

        // An empty row and a one-item row both return 0.
        if (childCount < 1) {
            return 0;
        }

        return childCount - 1;
    }

    /**
     * Shows the month's first-day background if cached and returns whether the first row may be
     * shown. It returns true for SUCCEEDED, FAILED and PENDING, and false for NOT_CACHED, LOADING,
     * a missing digest item or any exception. Only SUCCEEDED sets a bitmap; otherwise the view
     * keeps the empty image resetDayView left.
     */
    private boolean setFirstDayBackground(int groupPosition, ImageView firstDayBackgroundImage) {

        boolean isReady = false;

        int imageWidth = mSizeCal.getPixelSize(CalendarSize.MONTH_WIDTH);
        int imageHeight = mSizeCal.getPixelSize(CalendarSize.MONTH_HEIGHT);

        ContentDto monthDigestItem = mCalendarItemResolver.getMonthDigestItem(groupPosition);

        // 画像
        Bitmap bmp = null;

        try {
            // monthDigestItemが正常に設定されていない場合はフェッチを開始しない
            if (monthDigestItem == null || TextUtils.isEmpty(monthDigestItem.mId)) {
                throw new NotReadyException();
            }

            // This type-5 PosInfo is stored on the view and passed with the image request.
            PosInfo firstDayPos = new PosInfo(groupPosition, 0, -1, 5, 0, null);
            firstDayBackgroundImage.setTag(TAG_VIEW_POS, firstDayPos);

            RequestMonthImageResult requestResult = mCalendarItemResolver.getCachedFirstDayBackImage(monthDigestItem, imageWidth,
                    imageHeight);

            if (requestResult == null) {
                throw new IllegalStateException("cacheStatus == null");
            }

            FetchStatus result = requestResult.result;

            // Missing or failed images are requested again unless the list is scrolling. The call
            // matches the month header's request except for the argument 2 and the position info.
            if (result == FetchStatus.NOT_CACHED || result == FetchStatus.FAILED) {
                if (!mIsScrolling) {
                    mCalendarItemResolver.postMonthImageRequest(mSizeCal, monthDigestItem, imageWidth, imageHeight,
                            2, firstDayPos);
                }
            }

            bmp = requestResult.image;

            switch (result) {
            case SUCCEEDED:
                isReady = true;
                firstDayBackgroundImage.setImageBitmap(bmp);

                break;

            case NOT_CACHED:
                throw new NotReadyException("FetchStatus: NOT_CACHED");

            case LOADING:
                throw new NotReadyException("FetchStatus: LOADING");

            case FAILED:
                isReady = true;
                throw new PendingException("FetchStatus: FAILED");

            case PENDING:
                isReady = true;
                throw new PendingException("FetchStatus: PENDING");

            default:
                throw new FetchFailedException("FetchStatus: " + result);
            }
        } catch (Exception ex) {
            // 準備状態はisReadyで返す
        }
        return isReady;
    }

    /**
     * Binds one row of an expanded month. Until the month's rows are built, it shows at most the
     * first-day background on row 0 and retries getChildrenCount. After that it lays out
     * thumbnails, the hidden-items button, date, spacer and divider, and sums the row's pixel
     * height for the footer.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        int totalViewHeight = 0;

        try {
            boolean isPortrait = mSizeCal.isPortrait();
            int wholeViewWidth = mSizeCal.getViewWidth();

            // ViewHolder作成
            DayViewHolder holder = null;

            if (convertView == null || convertView.getTag(TAG_VIEW_HOLDER) == null
                    || ((DayViewHolder) convertView.getTag(TAG_VIEW_HOLDER)).baseWidth != wholeViewWidth) {

                // convertViewが無い or
                // 前回のViewがbaseWidthと違う -> 縦横切り替えなのでbaseWidthを新たに設定する
                Pair<DayViewHolder, View> viewHolder = createDayViewHolder(wholeViewWidth);
                holder = viewHolder.first;
                convertView = viewHolder.second;

                convertView.setTag(TAG_VIEW_HOLDER, holder);
            } else {
                holder = (DayViewHolder) convertView.getTag(TAG_VIEW_HOLDER);
            }

            // convertViewを流用するために中身をリセットしておく
            resetDayView(holder);

            // Without a built layout the list has been given one placeholder child, so only row 0
            // shows anything.
            if (!mDayViewData.hasDayList(groupPosition, isPortrait)) {
                if (childPosition == 0) {
                    // FirstDayの画像だけは表示を許可
                    boolean isFirstDayReady = setFirstDayBackground(groupPosition, holder.firstDayBack);

                    int visibility = isFirstDayReady ? View.VISIBLE : View.GONE;
                    holder.baseLayout.setVisibility(visibility);

                    holder.inlineLayout.setVisibility(visibility);

                    holder.firstDayBack.setVisibility(visibility);

                    holder.dateText.setVisibility(View.GONE);

                    holder.monthDivider.setVisibility(View.GONE);

                    if (isFirstDayReady) {
                        int firstDayBackHeight = mSizeCal.getPixelSize(CalendarSize.MONTH_EXPAND_HEIGHT);
                        int monthImageHeight = mSizeCal.getPixelSize(CalendarSize.MONTH_HEIGHT);
                        int noneDateTextHeight = mSizeCal.getPixelSize(CalendarSize.DAY_INLINE_TABLE_HEIGHT);
                        // The placeholder height is the part of the expanded background below the
                        // header, capped at the inline-table height. Example: expanded 500, header
                        // 300 and table 180 give min(200, 180) = 180.
                        totalViewHeight += Math.min((firstDayBackHeight - monthImageHeight), noneDateTextHeight);
                    }
                }

                // 再取得するためにchildrenCount取得を再実行
                getChildrenCount(groupPosition);
                throw new NotReadyException();
            }

            CalendarDayViewLine dayViewInfo = mDayViewData.getDayViewLine(groupPosition, childPosition, isPortrait);

            if (dayViewInfo == null) {
                throw new NotReadyException();
            }

            int groupIndex = dayViewInfo.monthIndex;
            int childIndex = dayViewInfo.dayIndex;

            // FirstDayImage
            if (childPosition == 0) {
                // FirstDayの画像だけは表示を許可
                boolean isFirstDayReady = setFirstDayBackground(groupPosition, holder.firstDayBack);
                // The result is saved on the layout line as well as used for this view's
                // visibility.
                dayViewInfo.isFirstDayReady = isFirstDayReady;

                if (isFirstDayReady) {
                    holder.firstDayBack.setVisibility(View.VISIBLE);
                }
            }

            // 日詳細のスタイルを決める
            boolean isDayExpandedMode = mDayViewState.isExpanded(groupIndex, childIndex);
            // An expanded day whose all-items layout is not built yet tries to build it now. If
            // the items are not ready, the row falls back to digest mode for this bind.
            if (isDayExpandedMode && !dayViewInfo.isDayAllLayouted) {
                expandDayViewLine(groupPosition, childPosition);
            }

            boolean isDayAllMode = false;
            if (isDayExpandedMode && dayViewInfo.isDayAllLayouted) {
                isDayAllMode = true;
            }

            boolean isFirstDayReady = mDayViewData.isFirstDayReady(groupPosition, isPortrait);
            boolean isDayListReady = mCalendarItemResolver.hasDayList(groupIndex);

            boolean isDayDigestBody = false;

            // ThumbnailImage
            if (isFirstDayReady || isDayListReady) {
                if (isDayAllMode) {
                    arrangeThumbnailImageViews(isDayAllMode, holder, dayViewInfo, groupPosition, childPosition);

                } else if ((dayViewInfo.viewType & 1) > 0) {
                    int dragPosition = arrangeThumbnailImageViews(isDayAllMode, holder, dayViewInfo, groupPosition, childPosition);

                    // The hidden-items button covers the last placed thumbnail. Collapsed, it
                    // reads the remaining count plus one and a plus sign, so 5 remaining gives
                    // "6+". Expanded, it has no text and shows the spinner instead.
                    if (dayViewInfo.dayDigestRemainItemCount > 0) {
                        int textButtonGroup = groupPosition;
                        int textButtonChild = childPosition;
                        View dragView = holder.thumbnails.get(dragPosition);

                        // Copying the thumbnail's size and margins lines the button up exactly
                        // over it.
                        FrameLayout.LayoutParams dragParam = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) dragView.getLayoutParams());
                        dragParam.gravity = Gravity.LEFT | Gravity.TOP;

                        holder.textButton.setLayoutParams(dragParam);

                        String dragHintMsg = null;
                        if (!isDayExpandedMode) {
                            dragHintMsg = String.valueOf(dayViewInfo.dayDigestRemainItemCount + 1) + "+";
                        }

                        holder.textButton.setText(dragHintMsg);
                        holder.textButton.setEllipsize(TextUtils.TruncateAt.START);

                        PosInfo pos = new PosInfo(textButtonGroup, textButtonChild, dragPosition, 3, dayViewInfo.dayIndex, null);
                        holder.textButton.setTag(TAG_VIEW_POS, pos);

                        holder.inlineLayout.addView(holder.textButton);

                        // スピナーを別枠で作ってテキストボタンの上に配置する
                        FrameLayout.LayoutParams spinnerParam = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) dragParam);

                        // width: dragImageWidth, height: dragImageHeightの矩形の中央に1/3のサイズで設定する
                        int base = Math.min(dragView.getWidth(), dragView.getHeight());
                        int denominator = 3;
                        int numerator = 1;
                        int spinner = (base * numerator) / denominator;

                        spinnerParam.gravity = Gravity.LEFT | Gravity.TOP;
                        spinnerParam.leftMargin += (dragParam.width - spinner) / 2;
                        spinnerParam.topMargin += (dragParam.height - spinner) / 2;
                        spinnerParam.height = spinner;
                        spinnerParam.width = spinner;

                        holder.loadingSpinner.setLayoutParams(spinnerParam);

                        int progressVisibility = View.GONE;
                        if (isDayExpandedMode) {
                            progressVisibility = View.VISIBLE;
                        }
                        holder.loadingSpinner.setVisibility(progressVisibility);

                        // onClick reads this tag to show the spinner as soon as the button is
                        // tapped.
                        holder.textButton.setTag(TAG_LOADING_SPINNER, holder.loadingSpinner);
                        holder.inlineLayout.addView(holder.loadingSpinner);

                        //
                        // DayAll読み込みの開始
                        //
                        if (isDayExpandedMode) {
                            Pair<ArrayList<ContentDto>, Integer> dayDigestItemsStatus = mCalendarItemResolver.getDayAllItemsStatus(groupIndex,
                                    childIndex);

                            if (dayDigestItemsStatus == null || dayDigestItemsStatus.second == null) {
                                PmoLog.e("itemStatus == null || itemStatus.second == null");
                            } else {
                                int status = dayDigestItemsStatus.second;

                                if (status != 4 && status != 1) {
                                    if (!mIsScrolling) {
                                        mCalendarItemResolver.postDayAllItemsRequest(groupIndex, childIndex);
                                    }
                                }
                            }
                        }

                    }
                } else {
                    // DayDigestBody
                    isDayDigestBody = true;

                    holder.baseLayout.setVisibility(View.GONE);
                }
            }

            // ViewHolderのDateText設定
            if (isFirstDayReady && isDayListReady && ((dayViewInfo.viewType & 1) > 0)) {
                CalendarDayDto dayDto = mCalendarItemResolver.getDayInfo(groupIndex, childIndex);
                if (dayDto != null) {
                    int dateTextHeight = mSizeCal.getPixelSize(CalendarSize.DAY_TEXT_HEIGHT);
                    totalViewHeight += dateTextHeight;

                    holder.dateText.setVisibility(View.VISIBLE);
                    String numeric = LocaleUtil.getMonthDayText(mContext, dayDto.mYearNumber, dayDto.mMonthNumber, dayDto.mDateNumber);
                    holder.dateText.setText(numeric);
                }
            } else {
                holder.dateText.setVisibility(View.GONE);
            }

            // DayDigestBody以外なら、Inlineテーブル設定
            if (!isDayDigestBody && isFirstDayReady) {
                int inlineLayoutHeight = holder.inlineLayout.getLayoutParams().height;
                totalViewHeight += inlineLayoutHeight;

                holder.inlineLayout.setVisibility(View.VISIBLE);

                // インライン表示へ切り替わったので月のProgressを消す
                View progress = mListView.findViewWithTag(groupPosition);
                if (progress != null && progress instanceof ProgressBar) {
                    progress.setVisibility(View.GONE);
                }
            } else {
                holder.inlineLayout.setVisibility(View.GONE);
            }

            // Lines with viewType bit 4 get the bottom spacer, under the same readiness conditions
            // as the date.
            if (isFirstDayReady && isDayListReady && ((dayViewInfo.viewType & 4) > 0)) {
                int spacerHeight = mSizeCal.getPixelSize(CalendarSize.DAY_BOTTOM_SPACER);
                totalViewHeight += spacerHeight;

                holder.bottomSpacer.setVisibility(View.VISIBLE);
            } else {
                holder.bottomSpacer.setVisibility(View.GONE);
            }

            // The month divider moves to the last row, matching the header, which hides its own
            // divider when expanded.
            if (isFirstDayReady && isLastChild) {
                int dividerHeight = mSizeCal.getPixelSize(CalendarSize.DAY_MONTH_DIVIDER);
                totalViewHeight += dividerHeight;

                holder.monthDivider.setVisibility(View.VISIBLE);
            } else {
                holder.monthDivider.setVisibility(View.GONE);
            }

        } catch (NotReadyException e) {
            //
            // ここでロードの開始は行わない
            // ロードはgetChildrenCount()で行う
            //
        } catch (Exception ex) {
            PmoLog.e(TAG, "monthPosition:" + groupPosition + " dayPosition:" + childPosition + " isLastChild:" + isLastChild, ex);

        } catch (Error err) {
            PmoLog.e(TAG, "monthPosition:" + groupPosition + " dayPosition:" + childPosition + " isLastChild:" + isLastChild, err);
        }

        // Only the last month's row heights are kept; the array is sized by getChildrenCount for
        // the same month.
        if (groupPosition == (getGroupCount() - 1)) {
            if (mLastViewHeight.dayViewHeightArray == null) {
                PmoLog.e(TAG, "mLastViewHeight.dayViewHeightArray == null");
            }
            mLastViewHeight.dayViewHeightArray[childPosition] = totalViewHeight;

            updateFooterView();
        }

        return convertView;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Decides how many rows a month has and drives its loading. The first call per month, or the
     * first after a refresh, requests the day list and resets the layout. Later calls build the
     * digest layout once every day's digest is ready. Anything not ready yields one placeholder
     * row.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        PmoLog.v(TAG, "monthPosition:" + groupPosition);

        ArrayList<CalendarDayDto> dayList = null;
        int childrenCount = 0;

        try {
            if (!mDayViewData.isInitialized()) {
                throw new NotReadyException();
            }

            boolean isPortrait = mSizeCal.isPortrait();

            dayList = mCalendarItemResolver.getDayList(groupPosition);

            // A month missing from mRefreshDayMap reads as true, so it is requested once and then
            // marked false; a failed fetch deletes the entry to allow another request.
            boolean deletePool = mRefreshDayMap.get(groupPosition, true);

            if (dayList == null || deletePool) {
                mCalendarItemResolver.postDayListRequest(groupPosition);

                mDayViewData.resetDayList(groupPosition, isPortrait);

                mRefreshDayMap.put(groupPosition, false);

                throw new NotReadyException();
            }

            // A layout is built only when every day's digest status is 1 with a non-empty list.
            // Status 2 or 4 marks the month not ready without a request. A status-1 empty list or
            // any other status also marks it not ready and posts that day's all-items request
            // unless scrolling.
            if (mDayViewData.getDayLineCount(groupPosition, isPortrait) <= 0) {
                // hashMap内に同じListを何度も重複して登録しない
                boolean isInlineReady = true;

                int dayCount = dayList.size();

                for (int i = 0; i < dayCount; i++) {
                    try {
                        Pair<ArrayList<ContentDto>, Integer> dayDigestItemsStatus = mCalendarItemResolver.getDayDigestItemsStatus(
                                groupPosition, i);

                        if (dayDigestItemsStatus == null) {
                            throw new IllegalStateException("itemStatus == null");
                        }

                        if (dayDigestItemsStatus.second == null) {
                            throw new IllegalStateException("itemStatus.second == null");
                        }

                        int fetchStatus = dayDigestItemsStatus.second;

                        switch (fetchStatus) {
                        case 2:
                            throw new FetchFailedException("status: FETCH_STATUS_FAILED");

                        case 4:
                            throw new NotReadyException("status: FETCH_STATUS_LOADING");

                        case 1:
                            ArrayList<ContentDto> dayDigestItemList = dayDigestItemsStatus.first;

                            if (dayDigestItemList == null || dayDigestItemList.isEmpty()) {
                                if (!mIsScrolling) {
                                    mCalendarItemResolver.postDayAllItemsRequest(groupPosition, i);
                                }

                                throw new NotReadyException("status: " + fetchStatus);
                            }
                            break;

                        default:
                            if (!mIsScrolling) {
                                mCalendarItemResolver.postDayAllItemsRequest(groupPosition, i);
                            }

                            throw new NotReadyException("status: " + fetchStatus);
                        }
                    } catch (NotReadyException ex) {
                        isInlineReady = false;
                    } catch (Exception ex) {
                        PmoLog.e(TAG, "Exception: " + ex);
                        isInlineReady = false;
                    }
                }

                if (isInlineReady) {
                    mDayViewData.createDayDigestInlineTable(groupPosition, dayList, mSizeCal);
                }
            } else if (!mDayViewData.hasDayList(groupPosition, isPortrait)) {
                mDayViewData.createDayDigestInlineTable(groupPosition, dayList, mSizeCal);
            }

            childrenCount = mDayViewData.getDayLineCount(groupPosition, isPortrait);

        } catch (NotReadyException e) {
            // 準備ができていない場合は下で1件として扱う
        } catch (Exception ex) {
            PmoLog.e(TAG, "monthPosition:" + groupPosition, ex);
            childrenCount = 0;
        }

        // 日数が0件の場合 = 空の場合も詳細の分のViewを表示させるので1にする
        if (childrenCount == 0) {
            childrenCount = 1;
        }

        // Footer用に最後の月の各行の表示高さを保持する配列を用意
        if (groupPosition == (getGroupCount() - 1)) {
            // The array is replaced only when the row count changes, so recorded heights survive a
            // bind with the same count.
            if (mLastViewHeight.dayViewHeightArray == null || mLastViewHeight.dayViewHeightArray.length != childrenCount) {
                mLastViewHeight.dayViewHeightArray = new int[childrenCount];
            }
        }

        return childrenCount;
    }

    /**
     * Builds the all-items layout for an expanded day whose layout is not built yet, once its
     * all-items list is in status 1 and non-empty. For a status-1 empty list or an unlisted
     * status, it requests the list when not scrolling. Status 2, status 4 and collapsed or
     * already-built lines get no new request.
     */
    private void expandDayViewLine(int groupPosition, int childPosition) {
        try {
            boolean isPortrait = mSizeCal.isPortrait();

            CalendarDayViewLine dayViewInfo = mDayViewData.getDayViewLine(groupPosition, childPosition, isPortrait);

            if (dayViewInfo == null) {
                throw new IllegalStateException("invalid dayPosition: " + childPosition);
            }

            int groupIndex = dayViewInfo.monthIndex;
            int childIndex = dayViewInfo.dayIndex;
            boolean isDayExpandedMode = mDayViewState.isExpanded(groupIndex, childIndex);
            if (isDayExpandedMode && !dayViewInfo.isDayAllLayouted) {
                Pair<ArrayList<ContentDto>, Integer> dayAllItemsStatus = mCalendarItemResolver.getDayAllItemsStatus(groupIndex, childIndex);

                if (dayAllItemsStatus == null) {
                    throw new IllegalStateException("itemStatus == null");
                }

                if (dayAllItemsStatus.second == null) {
                    throw new IllegalStateException("itemStatus.second == null");
                }

                int fetchStatus = dayAllItemsStatus.second;

                switch (fetchStatus) {
                case 2:
                    throw new FetchFailedException("status: FETCH_STATUS_FAILED");

                case 4:
                    throw new NotReadyException("status: FETCH_STATUS_LOADING");

                case 1:
                    ArrayList<ContentDto> dayAllItemList = dayAllItemsStatus.first;

                    if (dayAllItemList == null || dayAllItemList.isEmpty()) {
                        if (!mIsScrolling) {
                            mCalendarItemResolver.postDayAllItemsRequest(groupIndex, childIndex);
                        }

                        throw new NotReadyException("status: " + fetchStatus);
                    }
                    // The table is keyed by list position (group, child), while the status above
                    // is keyed by month index and day index.
                    mDayViewData.createDayAllInlineTable(groupPosition, childPosition, dayAllItemList, mSizeCal);
                    break;

                default:
                    if (!mIsScrolling) {
                        mCalendarItemResolver.postDayAllItemsRequest(groupIndex, childIndex);
                    }

                    throw new NotReadyException("status: " + fetchStatus);
                }
            }

        } catch (IllegalStateException e) {
            PmoLog.e(TAG, "group:" + groupPosition + " child:" + childPosition + " Exception:" + e);

        } catch (NotReadyException e) {
            PmoLog.e(TAG, "group:" + groupPosition + " child:" + childPosition + " Exception:" + e);

        } catch (Exception ex) {
            PmoLog.e(TAG, "group:" + groupPosition + " child:" + childPosition, ex);
        }
    }

    /**
     * Dispatches taps by PosInfo type: 3 (hidden-items button) expands the day, 4 (collapse image)
     * collapses it, and 2 (item cover) toggles selection or reports the item. Any other type, or a
     * cover without a content id, returns early without a redraw. Every other path, including the
     * caught exceptions, ends in notifyDataSetChanged.
     */
    @Override
    public void onClick(View v) {
        try {
            if (v == null) {
                throw new IllegalStateException("view == null");
            }

            if (!(v instanceof FrameLayout) && !(v instanceof ImageView) && !(v instanceof TextView)) {
                throw new IllegalStateException("invalid view: " + v);
            }

            Object object = v.getTag(TAG_VIEW_POS);

            if (object == null || !(object instanceof PosInfo)) {
                throw new IllegalStateException("invalid object: " + object);
            }

            PosInfo pos = (PosInfo) object;
            boolean isPortrait = mSizeCal.isPortrait();

            int clickedGroupPos = pos.group;
            int clickedChildPos;

            // One day can span several lines, so every line whose dayIndex matches is marked
            // expanded. The first such line is the one whose layout is built.
            if (pos.type == 3) {
                // 同じ日が複数の行にまたがるので、日でiterateする
                ArrayList<CalendarDayViewLine> childItems = mDayViewData.getDayList(clickedGroupPos, isPortrait);

                if (childItems == null) {
                    throw new IllegalStateException("childItems == null");
                }

                int childItemsCount = 0;
                if (childItems != null) {
                    childItemsCount = childItems.size();
                }
                CalendarDayViewLine clickedDisplayDate = null;
                clickedChildPos = -1;

                for (int i = 0; i < childItemsCount; i++) {
                    CalendarDayViewLine displayDate = childItems.get(i);
                    if (displayDate.dayIndex == pos.dayIndex) {
                        // 伸長対象となるのは最初の一つのみ
                        if (clickedDisplayDate == null) {
                            clickedDisplayDate = displayDate;
                            clickedChildPos = i;
                        }
                        mDayViewState.setExpanded(clickedDisplayDate.monthIndex, clickedDisplayDate.dayIndex, true);
                    }
                }

                if (clickedDisplayDate == null || clickedChildPos == -1) {
                    throw new IllegalStateException("invalid expand button group:" + clickedGroupPos + " child:" + pos.child);
                }

                // The button is blanked and its spinner shown right away, ahead of the redraw.
                if (v instanceof TextView) {
                    TextView button = (TextView) v;
                    button.setText(null);
                }

                Object spinner = v.getTag(TAG_LOADING_SPINNER);
                if (spinner instanceof ProgressBar) {
                    ProgressBar progress = (ProgressBar) spinner;
                    progress.setVisibility(View.VISIBLE);
                }

                // If the all-items list is already cached, the layout is built now. Otherwise the
                // request goes out and onDayAllItemsFetched finishes the layout.
                expandDayViewLine(clickedGroupPos, clickedChildPos);

            } else if (pos.type == 4) {
                // 同じ日の行をすべて伸長解除する
                clickedChildPos = pos.child;

                ArrayList<CalendarDayViewLine> childItems = mDayViewData.getDayList(clickedGroupPos, isPortrait);

                if (childItems == null) {
                    throw new IllegalStateException("childItems == null");
                }

                CalendarDayViewLine clickedDisplayDate = mDayViewData.getDayViewLine(clickedGroupPos, clickedChildPos, isPortrait);

                if (clickedDisplayDate == null) {
                    throw new IllegalStateException("clickedDay == null");
                }

                int childItemsCount = childItems.size();
                // Collapse needs no layout change: getChildView uses digest mode for any day
                // marked not expanded.
                for (int i = 0; i < childItemsCount; i++) {
                    CalendarDayViewLine displayDate = childItems.get(i);
                    if (clickedDisplayDate.dayIndex == displayDate.dayIndex) {
                        childItems.set(i, displayDate);
                        mDayViewState.setExpanded(clickedDisplayDate.monthIndex, clickedDisplayDate.dayIndex, false);
                    }
                }

            } else if (pos.type == 2) {
                if ((pos.content == null) || TextUtils.isEmpty(pos.content.mId)) {
                    PmoLog.e(TAG, "invalid pos type:" + pos.type);
                    return;
                }

                // In selection mode the tap toggles the id in mSelectedItems and updates the cover
                // and check icon at once. The count listener set by startSelectionMode then
                // receives the new size.
                if (mIsSelectionMode) {
                    if (mSelectedItems.containsKey(pos.content.mId)) {
                        mSelectedItems.remove(pos.content.mId);

                        setImageViewSelected(v, false);
                    } else {
                        mSelectedItems.put(pos.content.mId, pos.content);

                        setImageViewSelected(v, true);
                    }
                    mSelectedItemCountChangeListener.onSelectedItemCountChanged(mSelectedItems.size());
                } else {
                    if (mClickItemListener != null) {
                        mClickItemListener.onItemClicked(pos.group, pos.dayIndex, pos.content.mId);
                    }
                }

            } else {
                PmoLog.e(TAG, "invalid pos type:" + pos.type);
                return;
            }

        } catch (IllegalStateException ex) {
            PmoLog.d(TAG, "IllegalStateException: " + ex.getMessage());

        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
        }

        notifyDataSetChanged();
    }

    /**
     * Acts only on item covers, meaning a FrameLayout with a type-2 PosInfo, and needs an item
     * listener. The listener is told first, then the press is handled as a tap, so if the listener
     * enters selection mode the item is selected at once. It returns true only on that path;
     * returning false lets the ordinary click follow.
     */
    @Override
    public boolean onLongClick(View v) {
        try {
            if (mClickItemListener == null) {
                throw new IllegalStateException("mClickItemListener == null");
            }

            if (v == null) {
                throw new IllegalStateException("view == null");
            }

            if (!(v instanceof FrameLayout)) {
                throw new IllegalStateException("invalid view: " + v);
            }

            Object object = v.getTag(TAG_VIEW_POS);

            if (object == null || !(object instanceof PosInfo)) {
                throw new IllegalStateException("invalid object: " + object);
            }

            PosInfo pos = (PosInfo) object;

            if (pos.type == 2) {
                mClickItemListener.onItemLongClicked();
                onClick(v);
                return true;
            }

        } catch (Exception ex) {
            PmoLog.e(TAG, ex);
        }

        return false;
    }

    /**
     * Updates a cover in place: the check-cover color or 0 (transparent) as background, and the
     * check icon stored under TAG_CHECK_ICON shown or hidden. A view that is not a FrameLayout is
     * logged and ignored.
     */
    private void setImageViewSelected(View view, boolean isSelected) {

        if ((view == null) || !(view instanceof FrameLayout)) {
            PmoLog.e(TAG, "invalid view");
            return;
        }

        int selectedColor = 0;
        if (isSelected) {
            selectedColor = mContext.getResources().getColor(R.color.calendar_check_cover);
        }
        view.setBackgroundColor(selectedColor);

        Object checkIconObject = view.getTag(TAG_CHECK_ICON);

        if (checkIconObject != null && checkIconObject instanceof ImageView) {
            ImageView checkIcon = (ImageView) checkIconObject;
            int checkIconVisibility = View.GONE;
            if (isSelected) {
                checkIconVisibility = View.VISIBLE;
            }

            checkIcon.setVisibility(checkIconVisibility);
        }
    }

    // ===============================================================================================
    // for CalendarItemChangeListener
    // ===============================================================================================

    @Override
    public void onMonthListFetched(ResponseStatus status, int totalMonthCount) {
        // Redraws whatever the status, then forwards the callback.
        notifyDataSetChanged();

        if (mCalendarListener != null) {
            mCalendarListener.onMonthListFetched(status, totalMonthCount);
        }
    }

    @Override
    public void onMonthDigestItemFetched(ResponseStatus status) {
        // Redraws only on success and forwards the callback either way.
        if (status == ResponseStatus.SUCCEEDED) {
            notifyDataSetChanged();
        }

        if (mCalendarListener != null) {
            mCalendarListener.onMonthDigestItemFetched(status);
        }
    }

    @Override
    public void onDayListFetched(int groupPosition, ResponseStatus status) {
        if (status == ResponseStatus.SUCCEEDED) {
            ArrayList<CalendarDayDto> dayList = mCalendarItemResolver.getDayList(groupPosition);

            if (dayList != null) {
                int dayCount = dayList.size();
                for (int i = 0; i < dayCount; i++) {
                    mDayViewState.setExpanded(groupPosition, i, false);
                }
            }

            notifyDataSetChanged();

        } else {
            mRefreshDayMap.delete(groupPosition);
        }

        if (mCalendarListener != null) {
            mCalendarListener.onDayListFetched(status);
        }
    }

    @Override
    public void onDayDigestItemsFetched(ResponseStatus status) {
        if (status == ResponseStatus.SUCCEEDED) {
            notifyDataSetChanged();
        }

        if (mCalendarListener != null) {
            mCalendarListener.onDayDigestItemsFetched(status);
        }
    }

    /**
     * Drops the month's layout for the current orientation, then builds the all-items table before
     * redrawing. The table is placed at the last line showing that day, or at the day index when
     * no line matches. findPrimaryChildPos picks the last matching line, while onClick expands at
     * the first.
     */
    @Override
    public void onDayAllItemsFetched(int groupIndex, int childIndex, ResponseStatus status) {
        if (status == ResponseStatus.SUCCEEDED) {
            mDayViewData.resetDayList(groupIndex, mSizeCal.isPortrait());

            int childPosition = findPrimaryChildPos(groupIndex, childIndex);

            if (childPosition == -1) {
                PmoLog.e(TAG, "child not found");
                childPosition = childIndex;
            }

            expandDayViewLine(groupIndex, childPosition);

            notifyDataSetChanged();
        }

        if (mCalendarListener != null) {
            mCalendarListener.onDayAllItemsFetched(status);
        }
    }

    /**
     * Returns the last row position whose dayIndex equals childIndex, or -1 when the month has no
     * layout or no such row.
     */
    private int findPrimaryChildPos(int groupIndex, int childIndex) {
        int primaryChildPos = -1;

        ArrayList<CalendarDayViewLine> childItems = mDayViewData.getDayList(groupIndex, mSizeCal.isPortrait());

        int childItemsCount = 0;
        if (childItems != null) {
            childItemsCount = childItems.size();
        }

        // 日でiterateし、一致した最後の行の位置を返す
        for (int i = 0; i < childItemsCount; i++) {
            CalendarDayViewLine displayDate = childItems.get(i);
            if (displayDate.dayIndex == childIndex) {
                primaryChildPos = i;
            }
        }

        return primaryChildPos;
    }

    @Override
    public void onItemsDeleted(ResponseStatus status, List<String> succeededIds, HashMap<String, ContentDto> failedList) {
        if (mCalendarListener != null) {
            mCalendarListener.onItemsDeleted(status, succeededIds, failedList);
        }
    }

    @Override
    public void onMonthBackImageFetched(RequestMonthImageResult requestResult) {
        // Redraws only when the image arrived. A failure is logged through the caught
        // FetchFailedException and still forwarded.
        try {
            if (requestResult.result != FetchStatus.SUCCEEDED) {
                PmoLog.e(TAG, "result:" + requestResult.result);
                throw new FetchFailedException();
            }

            notifyDataSetChanged();

        } catch (Exception ex) {
            PmoLog.e(TAG, "Exception:" + ex);
        }

        if (mCalendarListener != null) {
            mCalendarListener.onImageFetched(requestResult.result, requestResult.response);
        }
    }

    @Override
    public void onFirstDayBackImageFetched(RequestMonthImageResult requestResult) {
        // Unlike the month image callback, this one redraws even after a failure.
        // setFirstDayBackground then reports a FAILED image as ready, so the first row is shown.
        try {
            if (requestResult.result != FetchStatus.SUCCEEDED) {
                PmoLog.e(TAG, "result:" + requestResult.result);
                throw new FetchFailedException();
            }

        } catch (Exception ex) {
            PmoLog.e(TAG, "Exception:" + ex);
        }

        notifyDataSetChanged();

        if (mCalendarListener != null) {
            mCalendarListener.onImageFetched(requestResult.result, requestResult.response);
        }
    }

    @Override
    public void onThumbnailImageFetched(RectThumbnailResult requestResult) {
        // Redraws only on success; the result is forwarded in both cases.
        try {
            if (requestResult.result != FetchStatus.SUCCEEDED) {
                PmoLog.e(TAG, "result:" + requestResult.result);
                throw new FetchFailedException();
            }

            notifyDataSetChanged();

        } catch (Exception ex) {
            PmoLog.e(TAG, "Exception:" + ex);
        }

        if (mCalendarListener != null) {
            mCalendarListener.onImageFetched(requestResult.result, requestResult.response);
        }
    }

    @Override
    public void onItemsAddedToAlbum(ResponseStatus status, String albumName) {
        if (mCalendarListener != null) {
            mCalendarListener.onItemsAddedToAlbum(status, albumName);
        }
    }

    /**
     * Last-update dates are not used by this adapter.
     */
    @Override
    public void onLastUpdateDateFetched(ResponseStatus status, String lastUpdateDate) {
    }

    // ===============================================================================================
    // for OnScrollListener
    // ===============================================================================================

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Touch scrolling and flinging set mIsScrolling. Going idle clears it and, if a redraw was
     * deferred, performs it once through the base class.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
        case OnScrollListener.SCROLL_STATE_IDLE:
            mIsScrolling = false;
            if (mIsDataSetChangedInScrolling) {
                super.notifyDataSetChanged();
                mIsDataSetChangedInScrolling = false;
            }
            break;

        case OnScrollListener.SCROLL_STATE_FLING:
            mIsScrolling = true;
            break;

        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            mIsScrolling = true;
            break;

        default:
            break;
        }
    }

    /**
     * While scrolling, redraw requests collapse into one flag, so several callbacks during a fling
     * produce a single redraw when the scroll goes idle.
     */
    @Override
    public void notifyDataSetChanged() {
        // スクロール中のnotifyは保留し、スクロール停止時にまとめて反映する
        if (mIsScrolling) {
            mIsDataSetChangedInScrolling = true;
        } else {
            super.notifyDataSetChanged();
        }
    }
}
