/*
 * Binds one shared collection into a fixed-ratio list row: a cover thumbnail, host and guest
 * avatars, the title, a shortcut badge and a plural item count. bindView sizes the row from the
 * given base width and clears the previous contents. It then hands the cover and avatars to static
 * helpers, which show cached or placeholder bitmaps right away and start fetches for anything
 * missing. Each successful fetch calls the DataSetChangeListener so the caller can bind again and
 * pick up the new data. Exceptions are logged, while NotFoundException and NotReadyException only
 * cut a helper short and are swallowed without logging.
 */
package com.draratro.pmo.pmoa.sscollection.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratro.pmo.pmoa.application.exception.NotFoundException;
import com.draratro.pmo.pmoa.application.exception.NotReadyException;
import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager;
import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.pmo.pmoa.pmowebimagecache.FetchImageListener;
import com.draratro.pmo.pmoa.pmowebimagecache.PmoImageUtil;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailRequest;
import com.draratro.pmo.pmoa.pmowebimagecache.request.RectThumbnailResult;
import com.draratro.pmo.pmoa.sscollection.model.SsCollection;
import com.draratro.pmo.pmoa.sscollection.model.SsParticipant;
import com.draratro.pmo.pmoa.sscollection.pmo.PmoSsConnect;
import com.draratro.pmo.pmoa.sscollection.shortcut.SsShortcutSettings;

import java.util.ArrayList;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * A recyclable row: every bindView call overwrites images, texts, size and the click handler, so
 * nothing from an earlier collection survives a rebind.
 */
class SsCollectionListItemView extends FrameLayout {

    // -------- interface.
    public interface OnSelectCollecitonListener {
        /**
         * Called with the bound collection when the cover area is clicked.
         */
        void onCollectionSelected(SsCollection collection);
    }

    // -------- private constants.
    private static final String TAG = "SsCollectionListItemView";

    // -------- member variables.
    private View mCollectionCover;
    private ImageView mCollectionImage;
    private ImageView mHostAvatarImage;
    /**
     * Four guest slots, filled in order from index 0 by updateAvatarList.
     */
    private ImageView mGuestAvatarImageList[];
    private TextView mGuestRemainText;
    private TextView mTitleText;
    private TextView mShortcutEnabledText;
    private TextView mItemCountText;
    /**
     * Width passed to the latest bindView; it stays 0 until the first bind.
     */
    private int mBaseWidth;

    // -------- constructors.
    public SsCollectionListItemView(Context context) {
        this(context, null);
    }

    public SsCollectionListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * If inflation or a lookup fails, the error is only logged and some view fields stay null,
     * which is why clearViews null-checks each one.
     */
    public SsCollectionListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        try {
            LayoutInflater.from(context).inflate(R.layout.ss_collection_list_item, this, true);

            mCollectionCover = findViewById(R.id.collection_cover);
            mCollectionImage = (ImageView) findViewById(R.id.collection_image);
            mHostAvatarImage = (ImageView) findViewById(R.id.collection_avatar_host);
            mGuestAvatarImageList = new ImageView[] {
                (ImageView) findViewById(R.id.collection_avatar_guest_1),
                (ImageView) findViewById(R.id.collection_avatar_guest_2),
                (ImageView) findViewById(R.id.collection_avatar_guest_3),
                (ImageView) findViewById(R.id.collection_avatar_guest_4),
            };
            mGuestRemainText = (TextView) findViewById(R.id.collection_avatars_remain);
            mTitleText = (TextView) findViewById(R.id.collection_title);
            mShortcutEnabledText = (TextView) findViewById(R.id.collection_shortcut_enabled);
            mItemCountText = (TextView) findViewById(R.id.collection_items);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    // -------- public methods.
    public int getBaseWidth() {
        return mBaseWidth;
    }

    // -------- private methods.
    private void clearViews() {
        if (mCollectionImage != null) {
            mCollectionImage.setImageDrawable(null);
        }
        if (mHostAvatarImage != null) {
            mHostAvatarImage.setImageDrawable(null);
        }
        if (mGuestAvatarImageList != null) {
            for (ImageView imageView : mGuestAvatarImageList) {
                if (imageView != null) {
                    imageView.setImageDrawable(null);
                }
            }
        }
        if (mGuestRemainText != null) {
            mGuestRemainText.setText(null);
        }
        if (mTitleText != null) {
            mTitleText.setText(null);
        }
        if (mItemCountText != null) {
            mItemCountText.setText(null);
        }
    }

    // -------- public methods.
    public void bindView(final SsCollection collection, int baseWidth, final boolean hasLoaded,
                         final PmoSsConnect pmoSsConnect,
                         final OnSelectCollecitonListener selectListener,
                         final PmoImageUtil.DataSetChangeListener changeListener) {
        // Any exception, including the null check below, is logged and ends the bind early, so the
        // row can stay cleared or only partly filled.
        try {
            if (collection == null) {
                throw new IllegalStateException("collection == null");
            }

            final Context context = getContext();

            mBaseWidth = baseWidth;

            final int pxWidth = baseWidth;
            // Integer division truncates: a width of 500 gives 260, and 301 gives 3913 / 25 = 156.
            final int pxHeight = baseWidth * 13 / 25; // height is 52% of the width.

            clearViews();

            {
                // The view must already have layout params from its parent; otherwise this throws
                // and the catch logs it before anything below is bound.
                final ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.width = pxWidth;
                layoutParams.height = pxHeight;
            }

            updateCoverImage(collection, pmoSsConnect, pxWidth, pxHeight, mCollectionImage, changeListener);

            updateAvatarList(context, collection, hasLoaded, pmoSsConnect, mHostAvatarImage,
                             mGuestAvatarImageList, mGuestRemainText, changeListener);

            mTitleText.setText(collection.getTitle());

            final SsShortcutSettings shortcutSettings = SsShortcutSettings.getInstance(context);
            if (shortcutSettings.isShortcutEnabled(collection.getCollectionId())) {
                mShortcutEnabledText.setVisibility(VISIBLE);
            } else {
                mShortcutEnabledText.setVisibility(GONE);
            }

            // A null item count counts as 0, which selects the zero/other plural form; the number
            // itself is formatted for the current locale.
            final int count = collection.getItemCount() == null ? 0 : collection.getItemCount();
            final String formatedText = context.getResources().getQuantityString(R.plurals.str_format_plurals_items, count,
                                                                                 LocaleUtil.formatIntString(context, count));
            mItemCountText.setText(formatedText);

            // The handler is replaced on each bind, so a recycled row always reports the
            // collection it currently shows.
            mCollectionCover.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selectListener != null) {
                        selectListener.onCollectionSelected(collection);
                    }
                }
            });
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    // -------- private methods.
    private static void updateCoverImage(final SsCollection collection, final PmoSsConnect pmoSsConnect,
                                         int pxWidth, int pxHeight, ImageView imageView,
                                         final PmoImageUtil.DataSetChangeListener changeListener) {
        // Three outcomes: an unknown-image placeholder when the collection has no items, a loading
        // placeholder while cover data is missing, or a thumbnail request once the cover content
        // is known.
        try {
            if (collection == null) {
                throw new IllegalStateException("collection == null");
            }
            if (imageView == null) {
                throw new IllegalStateException("imageView == null");
            }
            if (pxWidth <= 0) {
                throw new IllegalStateException("illegal pxWidth: " + pxWidth);
            }
            if (pxHeight <= 0) {
                throw new IllegalStateException("illegal pxHeight: " + pxHeight);
            }

            ContentDto content;

            final String itemId = collection.getCoverItemId();
            // A collection with no cover id and no items (for example a null or 0 count) will
            // never get a cover, so it shows the unknown image and stops.
            if (TextUtils.isEmpty(itemId)) {
                final int itemCount = collection.getItemCount() == null ? 0 : collection.getItemCount();
                if (itemCount <= 0) {
                    final Bitmap bitmap = pmoSsConnect.getRectUnknownImage(pxWidth, pxHeight);
                    imageView.setImageBitmap(bitmap);
                    throw new NotFoundException("itemId == empty");
                }
                // Items exist but no cover id is known yet, so a refresh is started; on success
                // the listener asks for a rebind, and this pass falls through to the loading
                // image.
                collection.refreshCoverItem(pmoSsConnect, new SsCollection.RefreshCoverItemListener() {
                    @Override
                    public void onCoverItemRefreshed(WebRequestManager.ResponseStatus result) {
                        if (changeListener != null) {
                            if (result == WebRequestManager.ResponseStatus.SUCCEEDED) {
                                changeListener.onDataSetChanged();
                            }
                        }
                    }
                });
                content = null;
            } else {
                // Returns the cover content if it is available now, otherwise null, with the
                // listener reporting when a fetch finishes.
                content = collection.getCoverItem(pmoSsConnect, new SsCollection.CoverItemListener() {
                    @Override
                    public void onCoverItemFetched(WebRequestManager.ResponseStatus result) {
                        if (changeListener != null) {
                            if (result == WebRequestManager.ResponseStatus.SUCCEEDED) {
                                changeListener.onDataSetChanged();
                            }
                        }
                    }
                });
            }

            // Shared by both branches above: any pass without content shows the loading image and
            // exits quietly.
            if (content == null) {
                final Bitmap bitmap = pmoSsConnect.getRectLoadingImage(pxWidth, pxHeight);
                imageView.setImageBitmap(bitmap);
                throw new NotFoundException("content == null");
            }

            final String collectionId = collection.getCollectionId();
            if (TextUtils.isEmpty(collectionId)) {
                throw new IllegalStateException("collectionId == empty");
            }

            // Runs only with a non-null content and a non-empty collection id.
            requestCoverBitmap(collectionId, content, pmoSsConnect, pxWidth, pxHeight, imageView, changeListener);
        } catch (NotFoundException e) {
            // ignore.
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    private static void requestCoverBitmap(final String collectionId, ContentDto content, PmoSsConnect pmoSsConnect,
                                           int pxWidth, int pxHeight, ImageView imageView,
                                           final PmoImageUtil.DataSetChangeListener changeListener) {
        // collection ID をタグにする.
        final String tag = collectionId;
        // Tags the image view with the collection it is now showing.
        imageView.setTag(tag);

        final Object userData = null;
        final RectThumbnailRequest request = new RectThumbnailRequest(content, pxWidth, pxHeight, userData);
        final FetchImageListener.OnFetchRectThumbnailListener fetchListener = new FetchImageListener.OnFetchRectThumbnailListener() {
            @Override
            public void onRectThumbnailFetched(RectThumbnailResult result) {
                if (changeListener != null) {
                    changeListener.onDataSetChanged();
                }
            }
        };
        // Sets whatever bitmap comes back right away, whether cached or not; a later fetch only
        // takes effect through the rebind triggered by the listener.
        final Bitmap bitmap = pmoSsConnect.requestRectThumbnailImageIfNotCached(request, fetchListener, 24);
        imageView.setImageBitmap(bitmap);
    }

    private static void updateAvatarList(final Context context, final SsCollection collection, final boolean hasLoaded,
                                         final PmoSsConnect pmoSsConnect, final ImageView hostImageView,
                                         ImageView guestImageViewList[], final TextView guestRemainText,
                                         final PmoImageUtil.DataSetChangeListener changeListener) {
        try {
            // One pixel size is used for both the host and the guest avatars.
            final int size = context.getResources().getDimensionPixelSize(R.dimen.collection_list_avatar_size);

            // Returns the participants if they are available now, otherwise null, with the
            // listener requesting a rebind after a successful fetch.
            final ArrayList<SsParticipant> participantList = collection.getParticipantList(pmoSsConnect,
                    collection.getModifiedDate(),
                    new SsCollection.ParticipantListListener() {
                        @Override
                        public void onParticipantListFetched(WebRequestManager.ResponseStatus result) {
                            if (changeListener != null) {
                                if (result == WebRequestManager.ResponseStatus.SUCCEEDED) {
                                    changeListener.onDataSetChanged();
                                }
                            }
                        }
                    });

            // Without a list, only the host's own avatar can be shown, and only for a collection
            // the user hosts; the rest of the method is skipped.
            if (participantList == null) {
                if (collection.isHostCollection()) {
                    PmoImageUtil.getMyImage(context, pmoSsConnect, size, hostImageView, changeListener);
                }
                throw new NotReadyException();
            }

            // When hasLoaded is false, a fresh list is requested while this pass still draws the
            // list already at hand.
            if (!hasLoaded) {
                collection.requestParticipantList(pmoSsConnect, new SsCollection.ParticipantListListener() {
                    @Override
                    public void onParticipantListFetched(WebRequestManager.ResponseStatus result) {
                        if (changeListener != null) {
                            if (result == WebRequestManager.ResponseStatus.SUCCEEDED) {
                                changeListener.onDataSetChanged();
                            }
                        }
                    }
                });
            }

            // one participant is the host; with exactly five guests only three avatars are shown.
            final int participantCount = participantList.size();
            final int guestCount = participantCount - 1;
            // Traced values: 6 guests show 4 avatars with "+2", 5 guests show 3 with "+2", and 4
            // guests show 4 with nothing extra. An empty list gives guestCount -1 and a remainder
            // of -5, so the extra text is hidden.
            final int maxGuestImageCount = (guestCount == 5) ? 3 : 4;
            final int remainGuestImageCount = guestCount - maxGuestImageCount;

            int index = 0;
            for (SsParticipant participant : participantList) {
                // A skipped entry takes no guest slot, but it is still counted in participantCount
                // and so in the remainder.
                if (participant == null) {
                    PmoLog.e(TAG, "participant == null");
                    continue;
                }
                if (TextUtils.isEmpty(participant.getUserId())) {
                    PmoLog.e(TAG, "userId == empty");
                    continue;
                }

                // Type 1 goes to the host view; every other type fills the next free guest slot
                // until maxGuestImageCount is reached. Slots left unfilled keep the empty image
                // set by clearViews.
                if (participant.getParticipantType() == 1) {
                    PmoImageUtil.getUserImage(participant, pmoSsConnect, size, hostImageView, changeListener);
                } else {
                    if (index < maxGuestImageCount) {
                        PmoImageUtil.getUserImage(participant, pmoSsConnect, size, guestImageViewList[index++], changeListener);
                    }
                }
            }

            // ゲストの残り人数を設定する.
            if (remainGuestImageCount > 0) {
                // For example, 7 participants means 6 guests, 4 of them shown, and the text "+2".
                guestRemainText.setText("+" + remainGuestImageCount);
                guestRemainText.setVisibility(VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the text's space, so the row layout does not
                // shift between collections.
                guestRemainText.setVisibility(INVISIBLE);
            }
        } catch (NotReadyException e) {
            // ignore.
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }
}
