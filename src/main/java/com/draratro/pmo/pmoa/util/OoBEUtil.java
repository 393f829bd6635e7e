/*
 * Builds, shows and hides an OoBE overlay for a screen, choosing its text, images and buttons from
 * one of the KIND_ constants. addOobeView inflates the overlay hidden into the activity's
 * baseLayout and records the kind. show then finds the child views, attaches the stored listeners,
 * sizes images from the display metrics for non-selection kinds, and fills the content through
 * updateOobeData. Listeners live in fields and are applied by show, so they can be set before the
 * first show. hide clears the showing flag, while setDisable only hides the view so that setEnable
 * can show it again.
 */
package com.draratro.pmo.pmoa.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;

import jp.co.draratro.tablet.PersonalSpace.R;

public class OoBEUtil {

    private static final String TAG = "OoBEUtil";

    /**
     * Kinds passed to addOobeView; isSelectionMode splits 1 to 9 into full overlays and
     * selection-mode overlays, and rejects KIND_UNKNOWN, the default.
     */
    public static final int KIND_UNKNOWN = 0;                // 未定義
    public static final int KIND_CALENDAR = 1;                // アップロード
    public static final int KIND_CALENDAR_SELECT_MODE = 2;    // カレンダー画面(選択モード)
    public static final int KIND_ALBUM = 3;                    // マイリスト作成
    public static final int KIND_ALBUM_FROM_EXT_APP = 4;    // 外部アプリコンテンツ取込
    public static final int KIND_ALBUM_FROM_CALENDAR = 5;    // カレンダーから選択モード
    public static final int KIND_ALBUM_FROM_SS = 6;            // スマートセレクション
    public static final int KIND_SHARED_ALBUM = 7;            // 共有アルバム
    public static final int KIND_SS_COLLECTION = 8;            // スマートセレクションコレクション
    public static final int KIND_SS_COLLECTION_SELECT_MODE = 9;   // スマートセレクションコレクション選択モード

    /**
     * Kind recorded by the last successful addOobeView and read by show; it stays KIND_UNKNOWN
     * until then, so calling show first throws IllegalStateException from isSelectionMode.
     */
    private int mOobeKind = KIND_UNKNOWN;
    /**
     * Sentinel meaning no resource was chosen in updateOobeData; Android never assigns 0 as a
     * resource id, so it cannot clash with a real one.
     */
    private final static int UNKNOWN_RESOURCE_ID = 0;
    /**
     * The button listener goes both to the common button and, for non-selection kinds, to the
     * ss_start_btn view.
     */
    private View.OnClickListener mOobeButtonListener;
    private View.OnClickListener mOobeLinkListener;
    private View.OnClickListener mOobeImageListener;
    /**
     * Set by every show and cleared only by hide; setDisable leaves it set so that setEnable knows
     * to redisplay.
     */
    private boolean mIsShowing = false;
    /**
     * Found by show and null until the first show; mOobeImage and mOobeLink are never looked up
     * for selection-mode kinds.
     */
    private Button mOobeButton;
    private TextView mOobeLink;
    private ImageView mOobeImage;
    /**
     * Main image bitmap returned by updateOobeData; replaced on each show and dropped by hide and
     * setDisable.
     */
    private Bitmap mOobeBmp;

    // Oobe用のViewを作成しRootViewに追加
    public View addOobeView(final Activity activity, final int oobeKind) {
        View oobe = null;
        try {
            // Without a baseLayout the IllegalStateException is caught below and null is returned.
            ViewGroup rootLayout = (ViewGroup) activity.findViewById(R.id.baseLayout);
            if (rootLayout == null) {
                throw new IllegalStateException("baseLayout == null");
            }

            int layoutId;
            // An unknown kind makes isSelectionMode throw, which also ends in the catch and a null
            // return with mOobeKind unchanged.
            if (isSelectionMode(oobeKind)) {
                layoutId = R.layout.oobe_view_select_mode;
            } else {
                layoutId = R.layout.oobe_view;
            }
            // Inflating without a parent ignores the layout root's params; addView below supplies
            // MATCH_PARENT for both dimensions instead.
            oobe = activity.getLayoutInflater().inflate(layoutId, null);
            if (oobe == null) {
                throw new IllegalStateException("oobeView == null");
            }
            // Starts hidden; the caller must call show to fill and display it.
            oobe.setVisibility(View.GONE);

            // Stored only after inflation succeeds, so a failed call keeps the previous kind.
            mOobeKind = oobeKind;

            rootLayout.addView(oobe, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Exception ex) {
            // Every failure, including the IllegalStateExceptions thrown above, is logged and
            // turned into a null return instead of propagating.
            PmoLog.e(TAG, ex);
            oobe = null;
        }
        return oobe;
    }

    /**
     * Attaches at once if show has already found the button, otherwise show attaches it later;
     * ss_start_btn only gets the new listener on the next show.
     */
    public void setOnOobeButtonClickListener(final View.OnClickListener listener) {
        mOobeButtonListener = listener;
        if (mOobeButton != null) {
            mOobeButton.setOnClickListener(mOobeButtonListener);
        }
    }

    /**
     * Attaches at once if show already found the icon; the icon is only looked up for
     * non-selection kinds.
     */
    public void setOnOobeImageClickListener(final View.OnClickListener listener) {
        mOobeImageListener = listener;
        if (mOobeImage != null) {
            mOobeImage.setOnClickListener(mOobeImageListener);
        }
    }

    /**
     * Only stored: updateOobeData captures this listener in the clickable span it builds, so a new
     * listener takes effect on the next show.
     */
    public void setOnOobeLinkClickListener(final View.OnClickListener listener) {
        mOobeLinkListener = listener;
    }

    /**
     * Full-overlay kinds return false and selection-mode kinds return true; any other value,
     * KIND_UNKNOWN included, throws.
     */
    private static boolean isSelectionMode(final int oobeKind) throws IllegalStateException {
        switch (oobeKind) {
            case KIND_CALENDAR:
            case KIND_ALBUM:
            case KIND_SHARED_ALBUM:
            case KIND_SS_COLLECTION:
                return false;

            case KIND_CALENDAR_SELECT_MODE:
            case KIND_ALBUM_FROM_EXT_APP:
            case KIND_ALBUM_FROM_CALENDAR:
            case KIND_ALBUM_FROM_SS:
            case KIND_SS_COLLECTION_SELECT_MODE:
                return true;
        }

        throw new IllegalStateException("invalid oobeKind: " + oobeKind);
    }

    /**
     * 表示されていたらlayoutを変更し、必要に応じて再描画します。
     * 表示されていなければ何もせず渡されたViewをそのまま返します。
     */
    public View updateLayout(final ActionBarActivity activity, final View oldOobe) throws OutOfMemoryError {
        View oobe = oldOobe;
        // Tests the view's own visibility, not mIsShowing, so a view hidden by setDisable comes
        // back untouched; re-running show applies the current display dimensions.
        if (oldOobe != null && oldOobe.getVisibility() == View.VISIBLE) {
            oobe = show(activity, oldOobe);
        }
        return oobe;
    }

    public View show(final ActionBarActivity activity, final View oobe) throws OutOfMemoryError {
        // Expects a view made by addOobeView; both layouts contain oobe_btn, and it gets the
        // stored listener on every show.
        mOobeButton = ((Button) oobe.findViewById(R.id.oobe_btn));
        mOobeButton.setOnClickListener(mOobeButtonListener);

        if (isSelectionMode(mOobeKind)) {
            // 選択モード
            TextView oobeText = (TextView) oobe.findViewById(R.id.oobe_text);
            // The cast requires oobe_text to sit directly in a RelativeLayout; its params are
            // edited in place.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) oobeText.getLayoutParams();
            params.topMargin = activity.getCustomActionBar().getHeight(); // ActionBarの大きさ分オフセット
            
            // Selection layouts have only text and a button, so null is passed for the link,
            // images and start button with sizes 0; updateOobeData then returns null, clearing
            // mOobeBmp.
            mOobeBmp = OoBEUtil.updateOobeData(activity.getResources(), oobeText, null, null, null, null, mOobeButton, null, 0, 0, mOobeKind, mOobeBmp, activity.getLayoutInflater());

        } else {
            // 非選択モード
            mOobeImage = ((ImageView) oobe.findViewById(R.id.oobe_icon));
            mOobeImage.setOnClickListener(mOobeImageListener);

            mOobeLink = (TextView) oobe.findViewById(R.id.oobe_link);
            TextView oobeText = (TextView) oobe.findViewById(R.id.oobe_text);
            ImageView oobeImage = (ImageView) oobe.findViewById(R.id.oobe_image);
            View oobeBlackAlpha = oobe.findViewById(R.id.oobe_image_alpha);
            View oobeGradient = oobe.findViewById(R.id.oobe_gradient_on_image);
            RelativeLayout oobeCommon = (RelativeLayout) oobe.findViewById(R.id.oobe_content_layout);

            // スマートセレクションスタートボタン
            View ssStartBtn = oobe.findViewById(R.id.ss_start_btn);
            // The start button shares the main button listener; updateOobeData decides whether it
            // is visible.
            ssStartBtn.setOnClickListener(mOobeButtonListener);

            // These params are edited in place below rather than replaced through setLayoutParams.
            ViewGroup.LayoutParams paramsImage = oobeImage.getLayoutParams();
            ViewGroup.LayoutParams paramsAlpha = oobeBlackAlpha.getLayoutParams();
            ViewGroup.LayoutParams paramsGradient = oobeGradient.getLayoutParams();
            ViewGroup.LayoutParams paramsCommon = oobeCommon.getLayoutParams();
            ViewGroup.LayoutParams paramsSsStartBtn = ssStartBtn.getLayoutParams();

            // 画面の高さ、横幅を取得します。
            WindowManager mgr = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            Display disp = mgr.getDefaultDisplay();
            final DisplayMetrics metrics = new DisplayMetrics();
            disp.getMetrics(metrics);

            final int width = metrics.widthPixels;
            paramsImage.width = width;
            // The image height keeps a 720:920 ratio to the screen width, e.g. width 1080 gives
            // 1080*720/920 = 845 after integer division; the black alpha layer copies both sizes.
            paramsImage.height = (width * 720) / 920;
            paramsAlpha.width = paramsImage.width;
            paramsAlpha.height = paramsImage.height;
            final int displayHeight = metrics.heightPixels;

            if (DisplayUtil.isPortrait(metrics)) {
                // 縦
                paramsGradient.width = paramsImage.width;
                // Portrait: the gradient is 22% of the image height, e.g. 845*22/100 = 185, and
                // the content area is half the display height, e.g. 1920/2 = 960.
                paramsGradient.height = (paramsImage.height * 22) / 100;
                paramsCommon.height = displayHeight / 2;

                paramsSsStartBtn.width = metrics.widthPixels;                               // スマートセレクションスタートボタン 幅

            } else {
                // 横
                paramsGradient.width = paramsImage.width;
                // Landscape: for a width of 1920 the image is 1502 high and the gradient
                // 1502*13/100 = 195, and the content area is 60% of the display height, e.g.
                // 1080*60/100 = 648.
                paramsGradient.height = (paramsImage.height * 13) / 100;
                paramsCommon.height = (displayHeight * 60) / 100;

                paramsSsStartBtn.width = metrics.heightPixels;                              // スマートセレクションスタートボタン 幅
            }

            // Passing the image size lets both bitmaps be decoded for these dimensions; only the
            // main image comes back and is kept in mOobeBmp.
            mOobeBmp = OoBEUtil.updateOobeData(activity.getResources(), oobeText, mOobeLink, mOobeLinkListener, oobeImage, mOobeImage, mOobeButton, ssStartBtn, paramsImage.width, paramsImage.height, mOobeKind, mOobeBmp, activity.getLayoutInflater());
        }

        oobe.setVisibility(View.VISIBLE);

        // Also set when show runs through setEnable or updateLayout.
        mIsShowing = true;

        return oobe;

    }

    public boolean isVisible() {
        return mIsShowing;
    }

    /**
     * Re-shows only if the overlay was showing, e.g. after setDisable, rebuilding its content and
     * bitmaps.
     */
    public void setEnable(final ActionBarActivity activity, final View oldOobe) {
        if (mIsShowing) {
            show(activity, oldOobe);
        }
    }

    public void setDisable(final View oldOobe) {
        if (oldOobe == null) {
            PmoLog.e(TAG, "oldOobe == null");

        } else {
            // Hides the view and drops the bitmap but keeps mIsShowing true, unlike hide, so
            // setEnable can bring the overlay back; it does nothing when not showing.
            if (mIsShowing) {
                oldOobe.setVisibility(View.GONE);
                releaseOobeImage();
            }
        }
    }

    public void hide(final View oldOobe) {
        if (oldOobe == null) {
            PmoLog.e(TAG, "oldOobe == null");

        } else {
            // Gone
            oldOobe.setVisibility(View.GONE);
            releaseOobeImage();
            mIsShowing = false;
        }
    }

    private void releaseOobeImage() {
        // Drops only this object's reference; the ImageView still holds the bitmap it was given.
        mOobeBmp = null;
    }

    /**
     * Maps the kind to resource ids and visibilities, then applies each to whichever views are
     * non-null, so selection-mode callers can pass null for views they lack. Returns the main
     * image bitmap, or null when there is no main image view or the kind has no image.
     */
    private static Bitmap updateOobeData(final Resources resources, final TextView oobeText, final TextView oobeLink, final View.OnClickListener oobeLinkListener, final ImageView oobeImage, final ImageView oobeIconImage, final Button oobeCommonBtn, final View ssStartBtn, final int imageWidth, final int imageHeight, final int oobeKind, final Bitmap oldBitmap, final LayoutInflater inflater) {

        Bitmap oobeBitmap = null;

        int imageDrawableId = UNKNOWN_RESOURCE_ID;
        int oobeIconImageDrawableId = UNKNOWN_RESOURCE_ID;
        int strId = UNKNOWN_RESOURCE_ID;
        int linkStrId = UNKNOWN_RESOURCE_ID;
        int buttonStrId = UNKNOWN_RESOURCE_ID;
        // The button, link and start button default to GONE and each case turns on only what it
        // uses, so KIND_SHARED_ALBUM shows none of them.
        int oobeButtonVisibility = View.GONE;
        int oobeLinkVisibility = View.GONE;
        int ssStartBtnVisibility = View.GONE;

        switch (oobeKind) {
            // An unknown kind keeps every id at the sentinel: the text is cleared, the icon made
            // invisible and the other optional views gone.
            default:
                // error case
                PmoLog.e(TAG, "unknown kind id.");
                break;
            case KIND_CALENDAR:
                // アップロード
                strId = R.string.str_oobe_all;
                imageDrawableId = R.drawable.img_oobe_all;
                buttonStrId = R.string.str_btn_upload;
                oobeIconImageDrawableId = R.drawable.img_icon_upload;
                oobeButtonVisibility = View.VISIBLE;
                break;
            case KIND_CALENDAR_SELECT_MODE:
                // カレンダー画面(選択モード)
                strId = R.string.str_error_general_nophotosvideos;
                buttonStrId = R.string.str_btn_back;
                oobeButtonVisibility = View.VISIBLE;
                break;
            case KIND_ALBUM:
                // マイリスト一覧
                strId = R.string.str_oobe_mylists;
                imageDrawableId = R.drawable.img_oobe_mylists;
                buttonStrId = R.string.str_action_mylists_create;
                oobeIconImageDrawableId = R.drawable.img_icon_newlist;
                oobeButtonVisibility = View.VISIBLE;
                break;
            case KIND_ALBUM_FROM_EXT_APP:
                // 外部アプリコンテンツ取込
                strId = R.string.str_error_general_noliststoselect;
                buttonStrId = R.string.str_btn_back;
                oobeButtonVisibility = View.VISIBLE;
                break;
            case KIND_ALBUM_FROM_CALENDAR:
                // カレンダーからのマイリスト選択
                strId = R.string.str_error_general_noliststoselect;
                buttonStrId = R.string.str_btn_cancel;
                oobeButtonVisibility = View.VISIBLE;
                break;
            case KIND_ALBUM_FROM_SS:
                // スマートセレクションからのマイリスト選択
                strId = R.string.str_error_general_noliststoselect;
                buttonStrId = R.string.str_btn_cancel;
                oobeButtonVisibility = View.VISIBLE;
                break;
            case KIND_SHARED_ALBUM:
                strId = R.string.str_oobe_friends;
                imageDrawableId = R.drawable.img_oobe_friends;
                break;
            case KIND_SS_COLLECTION:
                // スマートセレクションコレクション一覧
                strId = R.string.str_oobe_ss;
                imageDrawableId = R.drawable.img_oobe_ss;
                linkStrId = R.string.str_hint_usage_scenes;
                oobeLinkVisibility = View.VISIBLE;
                ssStartBtnVisibility = View.VISIBLE;
                break;
            case KIND_SS_COLLECTION_SELECT_MODE:
                // スマートセレクションコレクション選択モード
                strId = R.string.str_error_general_noliststoselect;
                buttonStrId = R.string.str_btn_back;
                oobeButtonVisibility = View.VISIBLE;
                break;
        }

        // text
        if (oobeText != null) {
            if (strId != UNKNOWN_RESOURCE_ID) {
                oobeText.setText(strId);
            } else {
                // Cleared rather than left with the layout's text when no string was chosen.
                oobeText.setText("");
            }
        }

        // link
        // スマートセレクションの説明リンクをタップした時のリスナーを設定します。
        if(oobeLink != null) {
            if(linkStrId != UNKNOWN_RESOURCE_ID) {
                // The whole link string becomes one clickable span that forwards taps to the
                // listener passed in, which may be null.
                final String strLink = resources.getString(linkStrId);
                SpannableStringBuilder strBuilder = new SpannableStringBuilder();

                strBuilder.append(strLink);

                // タップ時のリスナーを設定します。
                strBuilder.setSpan(new ClickableSpan(){
                    @Override
                    public void onClick(View widget) {
                        if (oobeLinkListener != null) {
                            oobeLinkListener.onClick(widget);
                        }
                    }
                }, 0, strLink.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // リンク文字列を設定します。
                oobeLink.setText(strBuilder);
                // このメソッドをタップ時のリスナーとして設定しないと反応しません。
                oobeLink.setMovementMethod(LinkMovementMethod.getInstance());
            }
            else{
                // A kind without a link string clears any earlier text; visibility is applied
                // either way.
                oobeLink.setText("");
            }
            oobeLink.setVisibility(oobeLinkVisibility);
        }

        // image
        if (oobeImage != null) {
            if (imageDrawableId != UNKNOWN_RESOURCE_ID) {
                // Decoded to the given width and height; a kind without a main image leaves the
                // view's previous drawable in place.
                oobeBitmap = BitmapUtil.decodeResource(resources, imageDrawableId, imageWidth, imageHeight);
                oobeImage.setImageBitmap(oobeBitmap);
            }
        }
        if (oobeIconImage != null) {
            if (oobeIconImageDrawableId != UNKNOWN_RESOURCE_ID) {
                // The icon is decoded with the main image's dimensions and is not returned, so
                // only the view holds it.
                final Bitmap iconBmp = BitmapUtil.decodeResource(resources, oobeIconImageDrawableId, imageWidth, imageHeight);
                oobeIconImage.setImageBitmap(iconBmp);

                oobeIconImage.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE, so the icon still takes up its space in the layout.
                oobeIconImage.setVisibility(View.INVISIBLE);
            }
        }
        
        // oobe button.
        if (oobeCommonBtn != null) {
            if (buttonStrId != UNKNOWN_RESOURCE_ID) {
                // Without a chosen string the button keeps its existing text; visibility is
                // applied either way.
                oobeCommonBtn.setText(buttonStrId);
            }
            oobeCommonBtn.setVisibility(oobeButtonVisibility);
        }

        // スマートセレクションスタートボタン
        if (ssStartBtn != null) {
            ssStartBtn.setVisibility(ssStartBtnVisibility);
        }
        
        return oobeBitmap;
    }
}
