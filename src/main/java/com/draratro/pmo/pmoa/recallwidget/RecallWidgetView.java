/*
 * Builds the RemoteViews for a recall home-screen widget: a loading view, an error view, a summary
 * view of one or a grid of thumbnails, and one frame of an intro animation. It also works out how
 * many thumbnails to fetch and at what size. drawAnimation asks RecallWidgetModel how long the
 * animation has been running, maps that time onto a fixed timeline of phases, and hands the time
 * left inside the current phase to a builder for that phase. Each builder sets alpha values on
 * either the slideshow layout or the summary layout. No state is kept here: thumbnails, counts and
 * texts all come from RecallWidgetModel, and every tap is sent to RecallWidgetControlService
 * through PendingIntents.
 */
package com.draratro.pmo.pmoa.recallwidget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.widget.RemoteViews;

import com.draratro.pmo.pmoa.application.locale.LocaleUtil;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.util.PmoLog;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * Stateless helper class; all members are static, and every view is rebuilt from the model on each
 * call.
 */
public class RecallWidgetView {

    private static final String TAG = "RecallWidgetView";

    /**
     * Fallback edge length in pixels, used when no DisplayMetrics are given.
     */
    private static final int THUMB_SIZE_DEFAULT = 300;
    /**
     * Percentage applied to each side of the large thumbnail, so 50 halves both width and height.
     */
    private static final int THUMB_SIZE_SMALL_RATE = 50;
    private static final int CONTENT_COUNT_FOR_SUMMARY_3 = 3;
    private static final int CONTENT_COUNT_FOR_SUMMARY_5 = 5;
    /**
     * Time each of the SLIDESHOW_CONTENT_COUNT slides gets in the crossfade phase, in ms. Three
     * slides give 3 * 3505 = 10515, the value of TIME_STATE_CROSSFADE_IMAGE.
     */
    private static final int SLIDESHOW_ONE_CONTENT_TIME_WITHOUT_FADE = 3505;
    /**
     * A new slide's image fades in over the first 495 ms of its 3505 ms slot.
     */
    private static final int SLIDESHOW_FADE_TIME_ONE_CONTENT_IMAGE = 495;
    /**
     * Length of the text fade-in that starts at SLIDESHOW_OFFSET_TIME_ONE_CONTENT_TEXT, so it ends
     * at 825 + 330 = 1155 ms into a slot.
     */
    private static final int SLIDESHOW_FADE_TIME_ONE_CONTENT_TEXT = 330;
    private static final int SLIDESHOW_FADE_TIME_END = SLIDESHOW_FADE_TIME_ONE_CONTENT_IMAGE;
    private static final int SLIDESHOW_ONE_CONTENT_TIME = SLIDESHOW_ONE_CONTENT_TIME_WITHOUT_FADE
                                                            + SLIDESHOW_FADE_TIME_END;
    /**
     * The loading fade-out phase lasts only 1 ms, so it covers just elapsed time 0.
     */
    private static final int SLIDESHOW_FADE_TIME_FIRST = 1;
    private static final int SLIDESHOW_FADE_TIME_SUMMARY = 1165;
    /**
     * Delay inside each slide slot before the new slide's caption starts to fade in. Until then
     * the previous caption is shown, dimmed.
     */
    private static final int SLIDESHOW_OFFSET_TIME_ONE_CONTENT_TEXT = 825;
    private static final int TIME_STATE_FADEOUT_LOADING = SLIDESHOW_FADE_TIME_FIRST;
    /**
     * Phase lengths in ms. Total for fewer than three thumbnails is 1 + 1165 = 1166; for three or
     * more it is 1 + 10515 + 495 + 1165 = 12176.
     */
    private static final int TIME_STATE_CROSSFADE_IMAGE = 10515;
    private static final int TIME_STATE_FADEOUT_IMAGE = SLIDESHOW_FADE_TIME_END;
    private static final int TIME_STATE_FADEIN_SUMMARY = SLIDESHOW_FADE_TIME_SUMMARY;
    /**
     * Phase ids returned by getAnimationStatusAndStateFrame and dispatched on in drawAnimation.
     */
    private static final int ANIMATION_STATE_FADEOUT_LOADING = 1;
    private static final int ANIMATION_STATE_CROSSFADE_IMAGE = 2;
    private static final int ANIMATION_STATE_FADEOUT_IMAGE   = 3;
    private static final int ANIMATION_STATE_FADEIN_SUMMARY  = 4;
    private static final int ANIMATION_STATE_SHOW_SUMMARY    = 5;
    /**
     * Number of slides in the crossfade phase. It is also the thumbnail count from which the
     * slideshow phases are used at all.
     */
    private static final int SLIDESHOW_CONTENT_COUNT = 3;
    /**
     * Grey level used for the white-out overlay, in each of the R, G and B channels.
     */
    private static final int COLOR_WHITE_OUT = 0xe6; //230

    /**
     * Maps how many recall items exist to the number of thumbnails to fetch, always 0, 1, 3 or 5,
     * matching the summary layouts. For example 2 items give 1, 4 items give 3, and 9 items give
     * 5.
     */
    public static int getFetchThumbCount(int recallItemCount) {

        int fetchThumbCount = 0;
        // Zero or negative counts are logged and give 0 instead of throwing.
        if (0 >= recallItemCount) {
            fetchThumbCount = 0;
            PmoLog.e(TAG, "recallItemCount <= 0");
        } else if (recallItemCount < CONTENT_COUNT_FOR_SUMMARY_3) {
            fetchThumbCount = 1;
        } else if (recallItemCount < CONTENT_COUNT_FOR_SUMMARY_5) {
            fetchThumbCount = CONTENT_COUNT_FOR_SUMMARY_3;
        } else {
            fetchThumbCount = CONTENT_COUNT_FOR_SUMMARY_5;
        }

        return fetchThumbCount;
    }

    /**
     * Returns the shorter screen side in pixels, so a square thumbnail fits either orientation:
     * 1080x1920 gives 1080. A null metrics object is thrown and caught right here, so the caller
     * gets THUMB_SIZE_DEFAULT (300) rather than an exception.
     */
    public static int getFetchThumbSize(DisplayMetrics metrics) throws IllegalArgumentException
    {
        int thumbSize = 0;
        try {
            if (null == metrics) {
                throw new IllegalStateException("metrics is null.");
            }
            int realWidth = metrics.widthPixels;
            int realHeight = metrics.heightPixels;
            thumbSize = (realWidth < realHeight) ? realWidth : realHeight;

        } catch (Exception e) {
            PmoLog.e(TAG, e);
            thumbSize = THUMB_SIZE_DEFAULT;
        }

        // A negative size is only logged; it is still returned unchanged.
        if (thumbSize < 0) {
            PmoLog.e(TAG, "minSize < 0");
        }

        return thumbSize;
    }

    /**
     * Halves each side of the given bitmap using integer division, so 301x201 gives 150x100.
     * Unlike the other builders, a null bitmap is thrown to the caller, not caught.
     */
    public static Pair<Integer, Integer> getFetchThumbSizeSmall(Bitmap bigThumb) {

        if (null == bigThumb) {
            throw new IllegalStateException("bigThumb is null.");
        }

        int thumbSizeSmallW = 0;
        int thumbSizeSmallH = 0;

        thumbSizeSmallW = bigThumb.getWidth() * THUMB_SIZE_SMALL_RATE / 100;
        thumbSizeSmallH = bigThumb.getHeight() * THUMB_SIZE_SMALL_RATE / 100;

        return new Pair<Integer, Integer>(thumbSizeSmallW, thumbSizeSmallH);
    }

    /**
     * Builds the loading layout, where a tap anywhere on the base view goes to the control
     * service. Any failure, including a null context, is logged and gives null, so callers must
     * handle a null result.
     */
    public static RemoteViews getViewLoading(Context context) {
        RemoteViews ret = null;

        try {
            if (null == context) {
                throw new IllegalStateException("context is null.");
            }

            // リモート用Viewを作成.
            ret = new RemoteViews(context.getPackageName(), R.layout.recall_widget_view_loading);

            // Request code 7 always goes with the widget-click action and 8 with the
            // loading-button action. Because these pairs stay the same, PendingIntent.getService
            // with the same code and Intent returns the same PendingIntent on each rebuild.
            setOnClickListener("com.draratro.pmo.pmoa.recallwidget.RecallWidgetControlService.ACTION_CLICKED_RECALL_WIDGET", 7, R.id.recall_widget_info_base, ret, context);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return ret;
    }

    /**
     * Chooses the single-thumbnail layout when fewer than 3 thumbnails were fetched and the grid
     * layout otherwise. It hides the white-out overlay, wires the loading-button and widget taps,
     * and writes the texts of item 0. A null model, a zero or negative fetched count, or a missing
     * DTO cache makes it throw internally; the exception is logged and null is returned.
     * drawAnimation also uses this view for its last two phases, layering alpha changes on top of
     * it.
     */
    public static RemoteViews getViewSummary(Context context, RecallWidgetModel recallWidgetModel) {
        RemoteViews ret = null;
        try {
            if (null == context) {
                throw new IllegalStateException("context is null.");
            }
            int fetchedThumbCount = recallWidgetModel.getFetchedThumbCount();
            if (0 >= fetchedThumbCount) {
                throw new IllegalStateException("fetchedThumbCount <= 0");
            }

            //要素数に応じてリモート用Viewを生成.
            if (fetchedThumbCount < 3) {
                //-単一要素用RemoteViewsを生成.
                ret = new RemoteViews(context.getPackageName(), R.layout.recall_widget_view_summary_single_content);

                //画像
                setSummaryImageSingleContent(ret, recallWidgetModel, context);

                //説明文
                //インフォ部分の背景半透明枠
                ret.setViewVisibility(R.id.recall_widget_single_summary_info_gradiation, View.VISIBLE);

            } else {
                //-複数要素用RemoteViewsを生成.
                ret = new RemoteViews(context.getPackageName(), R.layout.recall_widget_view_summary_some_contents);

                //画像
                setSummaryImageSomeContents(ret, fetchedThumbCount, recallWidgetModel, context);

                //説明文は非表示
            }

            //白抜き用Viewを非表示に.
            ret.setViewVisibility(R.id.recall_widget_white_out_view, View.GONE);

            //読み込み中ボタン処理
            setOnClickListener("com.draratro.pmo.pmoa.recallwidget.RecallWidgetControlService.ACTION_CLICKED_LOADING_BUTTON", 8, R.id.recall_widget_loading_icon, ret, context);

            //Recall Dateの表示.
            setRecallText(0, recallWidgetModel, ret, context);

            //全体処理
            setOnClickListener("com.draratro.pmo.pmoa.recallwidget.RecallWidgetControlService.ACTION_CLICKED_RECALL_WIDGET", 7, R.id.recall_widget_info_base, ret, context);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return ret;
    }

    /**
     * Builds the error layout with a message chosen from lastErr. A null lastErr makes the enum
     * switch in getErrorText throw; that exception is caught here, so null is returned.
     */
    public static RemoteViews getViewError(Context context, RecallWidgetModel.WidgetLastError lastErr) {
        RemoteViews ret = null;

        try {
            if (null == context) {
                throw new IllegalStateException("context is null.");
            }

            // リモート用Viewを作成.
            ret = new RemoteViews(context.getPackageName(), R.layout.recall_widget_view_error);

            //エラー用テキスト
            String errTxt = getErrorText(lastErr, context);
            ret.setTextViewText(R.id.recall_widget_error_text, errTxt);

            //読み込み中ボタン処理
            setOnClickListener("com.draratro.pmo.pmoa.recallwidget.RecallWidgetControlService.ACTION_CLICKED_LOADING_BUTTON", 8, R.id.recall_widget_loading_icon, ret, context);
            //全体処理
            setOnClickListener("com.draratro.pmo.pmoa.recallwidget.RecallWidgetControlService.ACTION_CLICKED_RECALL_WIDGET", 7, R.id.recall_widget_info_base, ret, context);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return ret;
    }

    /**
     * Sums the phase lengths of the timeline that getAnimationStatusAndStateFrame walks, so the
     * two methods must use the same phases for the same thumbnail count.
     */
    private static int getTotalAnimationTime(int showContentCount) {
        int totalAnimeTime; // 総アニメーション時間
        if (showContentCount < SLIDESHOW_CONTENT_COUNT) {
            totalAnimeTime = TIME_STATE_FADEOUT_LOADING + TIME_STATE_FADEIN_SUMMARY;
        } else {
            totalAnimeTime = TIME_STATE_FADEOUT_LOADING + TIME_STATE_CROSSFADE_IMAGE + TIME_STATE_FADEOUT_IMAGE
                          + TIME_STATE_FADEIN_SUMMARY;
        }
        return totalAnimeTime;
    }

    //枚数に応じたアニメーション状態を取得.
    private static Pair<Integer, Long> getAnimationStatusAndStateFrame(long totalElapseTime, int showContentCount) {
        Pair<Integer, Long> ret = null;

        // 0以降でなければサムネイル表示
        if (totalElapseTime < 0) {
            // Negative elapsed time skips the animation and shows the final summary.
            return new Pair<Integer, Long>(ANIMATION_STATE_SHOW_SUMMARY, 0l);
        }

        long stateFrame = totalElapseTime; // 全体から現在の再生時間を取得
        // With fewer than 3 thumbnails the slideshow phases are left out, and only loading
        // fade-out and summary fade-in remain.
        if (showContentCount < SLIDESHOW_CONTENT_COUNT) {
            // 1枚の時
            // loading画像をFadeOut.
            if (stateFrame < TIME_STATE_FADEOUT_LOADING) { // loading→アイコン
                return new Pair<Integer, Long>(ANIMATION_STATE_FADEOUT_LOADING, stateFrame);
            }
            stateFrame -= TIME_STATE_FADEOUT_LOADING;

            // サムネイル表示set
            if (stateFrame < TIME_STATE_FADEIN_SUMMARY) {
                return new Pair<Integer, Long>(ANIMATION_STATE_FADEIN_SUMMARY, stateFrame);
            }
            stateFrame -= TIME_STATE_FADEIN_SUMMARY;

        } else {
            // 3枚以上の時
            // loading画像をFadeOut.
            if (stateFrame < TIME_STATE_FADEOUT_LOADING) { // loading→アイコン
                return new Pair<Integer, Long>(ANIMATION_STATE_FADEOUT_LOADING, stateFrame);
            }
            stateFrame -= TIME_STATE_FADEOUT_LOADING;

            // 画像のCrossFadeAnime.
            if (stateFrame < TIME_STATE_CROSSFADE_IMAGE) { // 画像のCrossFadeAnime
                return new Pair<Integer, Long>(ANIMATION_STATE_CROSSFADE_IMAGE, stateFrame);
            }

            stateFrame -= TIME_STATE_CROSSFADE_IMAGE;
            // 画像が無くなる
            if (stateFrame < TIME_STATE_FADEOUT_IMAGE) { // 画像が無くなる
                return new Pair<Integer, Long>(ANIMATION_STATE_FADEOUT_IMAGE, stateFrame);
            }

            stateFrame -= TIME_STATE_FADEOUT_IMAGE;

            // サムネイル表示set
            if (stateFrame < TIME_STATE_FADEIN_SUMMARY) {
                return new Pair<Integer, Long>(ANIMATION_STATE_FADEIN_SUMMARY, stateFrame);
            }
            stateFrame -= TIME_STATE_FADEIN_SUMMARY;
        }

        // Time beyond the whole timeline lands here, with whatever is left over after the last
        // phase.
        ret = new Pair<Integer, Long>(ANIMATION_STATE_SHOW_SUMMARY, stateFrame);

        return ret;
    }

    /**
     * Builds the widget view for the current moment of the intro animation. The model supplies
     * both the elapsed time and the content for each phase. A count of exactly 0 is rejected here
     * with an exception that is not caught.
     */
    public static RemoteViews drawAnimation(RecallWidgetModel recallWidgetModel, Context context) {
        RemoteViews ret = null;

        int fetchedThumbCount = recallWidgetModel.getFetchedThumbCount();
        if (0 == fetchedThumbCount) {
            throw new IllegalStateException("fetchedThumbCount is 0.");
        }

        // 総アニメーション時間を取得.
        int totalAnimeTime = getTotalAnimationTime(fetchedThumbCount);

        // アニメーションの開始から経過した再生時間を取得.
        long totalElapseTime = recallWidgetModel.getElapseTimeFromStartAnimation(totalAnimeTime);

        //経過時間からアニメーション状態を取得.
        Pair<Integer, Long> animeState = getAnimationStatusAndStateFrame(totalElapseTime, fetchedThumbCount);

        //各アニメーション状態別処理.
        // アニメーションでないviewは通常のviewを流用(上記の関数内でnewしてる).
        switch (animeState.first) {
            // Each phase builder gets only the time inside its own phase, never the total elapsed
            // time.
            case ANIMATION_STATE_FADEOUT_LOADING:
                ret = drawAnimationStatus_FADEOUT_LOADING(animeState.second, context);
                break;
            case ANIMATION_STATE_CROSSFADE_IMAGE:
                ret = drawAnimationStatus_CROSSFADE_IMAGE(animeState.second, recallWidgetModel, context);
                break;
            case ANIMATION_STATE_FADEOUT_IMAGE:
                ret = drawAnimationStatus_FADEOUT_IMAGE(animeState.second, recallWidgetModel, context);
                break;
            case ANIMATION_STATE_FADEIN_SUMMARY:
                ret = drawAnimationStatus_FADEIN_SUMMARY(animeState.second, recallWidgetModel, context);
                break;
            case ANIMATION_STATE_SHOW_SUMMARY:
                // The end state is the plain summary view, with no alpha overrides.
                ret = RecallWidgetView.getViewSummary(context, recallWidgetModel);
                break;
            default:
                //知らない状態.
                throw new IllegalStateException("animeState is unknown.");
        }

        return ret;
    }

    /**
     * Starts the white-out overlay from transparent. Because the phase lasts 1 ms, stateFrame here
     * can only be 0, so alpha is 255 * 0 / 1 = 0.
     */
    private static RemoteViews drawAnimationStatus_FADEOUT_LOADING(long stateFrame, Context context) {
        RemoteViews ret = getAnimationRemoteViews(context);

        int aFadeoutLoading = (int) (255 * stateFrame / TIME_STATE_FADEOUT_LOADING);

        //ホワイトアウト.
        ret.setViewVisibility(R.id.recall_widget_white_out_view, View.VISIBLE);
        ret.setInt(R.id.recall_widget_white_out_view, "setBackgroundColor",
                Color.argb(aFadeoutLoading, COLOR_WHITE_OUT, COLOR_WHITE_OUT, COLOR_WHITE_OUT));

        // Hides the front slide and the caption gradient so that only the base of the slideshow
        // layout is shown before the crossfade starts.
        ret.setViewVisibility(R.id.recall_widget_slide_show_iv_front, View.GONE);
        ret.setViewVisibility(R.id.recall_widget_single_summary_info_gradiation, View.GONE);

        return ret;
    }

    /**
     * Splits the phase time into a slide index and the time inside that slide. For example 4999 ms
     * gives index 4999 / 3505 = 1 and time 1494. Because the phase is 10515 ms long, the index
     * stays within 0 to 2.
     */
    private static RemoteViews drawAnimationStatus_CROSSFADE_IMAGE(long stateFrame, RecallWidgetModel recallWidgetModel,
                                                                   Context context) {
        RemoteViews ret = getAnimationRemoteViews(context);

        // 読み込むコンテンツの番号
        int unitIndex = (int) (stateFrame / SLIDESHOW_ONE_CONTENT_TIME_WITHOUT_FADE);
        // 1コンテンツ内の経過時間
        int unitFrame = (int) (stateFrame % SLIDESHOW_ONE_CONTENT_TIME_WITHOUT_FADE);

        // Image and caption are faded separately because they follow different timings inside the
        // same slot.
        setImageForCrossFade(unitFrame, unitIndex, recallWidgetModel, ret, context);

        setRecallInfoForCrossFade(unitFrame, unitIndex, recallWidgetModel, ret, context);

        //ホワイトアウト.
        ret.setViewVisibility(R.id.recall_widget_white_out_view, View.GONE);

        return ret;
    }

    /**
     * After the last slide, fades its caption and gradient out while the white-out overlay fades
     * in by the same amount. At stateFrame 247, alphaText is 255 - 127 = 128 and the overlay alpha
     * is 127.
     */
    private static RemoteViews drawAnimationStatus_FADEOUT_IMAGE(long stateFrame, RecallWidgetModel recallWidgetModel, Context context) {
        RemoteViews ret = getAnimationRemoteViews(context);

        ret.setViewVisibility(R.id.recall_widget_slide_show_iv_front, View.GONE);

        ret.setViewVisibility(R.id.recall_widget_slide_show_iv_back, View.VISIBLE);
        // Index SLIDESHOW_CONTENT_COUNT - 1 is the last slide of the crossfade, so the picture
        // does not jump between phases. Note it reads the first element of the thumbnail pair,
        // while the crossfade reads the second.
        Bitmap backBitmap = recallWidgetModel.getThumbnail(SLIDESHOW_CONTENT_COUNT - 1).first;
        if (null != backBitmap) {
            ret.setImageViewBitmap(R.id.recall_widget_slide_show_iv_back, backBitmap);
        }

        int alphaText = 255 - (int) (255 * stateFrame / SLIDESHOW_FADE_TIME_END);
        // setRecallText resets both text colours to opaque, so it must run before the setTextColor
        // calls below. RemoteViews applies its actions in the order they are added.
        setRecallText(SLIDESHOW_CONTENT_COUNT - 1, recallWidgetModel, ret, context);
        ret.setViewVisibility(R.id.recall_widget_single_summary_info_gradiation, View.VISIBLE);
        ret.setInt(R.id.recall_widget_single_summary_info_gradiation, "setImageAlpha", alphaText);
        ret.setTextColor(R.id.recall_widget_title, Color.argb(alphaText, 255, 255, 255));
        ret.setTextColor(R.id.recall_widget_date, Color.argb(alphaText, 255, 255, 255));

        ret.setViewVisibility(R.id.recall_widget_white_out_view, View.VISIBLE);
        ret.setInt(R.id.recall_widget_white_out_view, "setBackgroundColor",
                Color.argb(255 - alphaText, COLOR_WHITE_OUT, COLOR_WHITE_OUT, COLOR_WHITE_OUT));

        return ret;
    }

    /**
     * Starts from the full summary view, then overrides alpha for the fade. The text colours set
     * here come after those written by setRecallText inside getViewSummary, so these values are
     * the ones applied.
     */
    private static RemoteViews drawAnimationStatus_FADEIN_SUMMARY(long stateFrame, RecallWidgetModel recallWidgetModel, Context context) {
        RemoteViews ret = RecallWidgetView.getViewSummary(context, recallWidgetModel);

        //要素数が1の場合は白抜きを徐々に消す.
        if (1 == recallWidgetModel.getFetchedThumbCount()) {
            ret.setViewVisibility(R.id.recall_widget_white_out_view, View.GONE);
            // Example: at stateFrame 583, alpha is 255 * 583 / 1165 = 127.
            int alphaImage = (int) (255 * stateFrame / TIME_STATE_FADEIN_SUMMARY);
            ret.setViewVisibility(R.id.recall_widget_single_image, View.VISIBLE);
            ret.setInt(R.id.recall_widget_single_image, "setImageAlpha", alphaImage);
            ret.setViewVisibility(R.id.recall_widget_single_summary_info_gradiation, View.VISIBLE);
            ret.setInt(R.id.recall_widget_single_summary_info_gradiation, "setImageAlpha", alphaImage);
            ret.setTextColor(R.id.recall_widget_title, Color.argb(alphaImage, 255, 255, 255));
            ret.setTextColor(R.id.recall_widget_date, Color.argb(alphaImage, 255, 255, 255));
        } else {
            int aFadeoutLoading = 255 - (int) (255 * stateFrame / TIME_STATE_FADEIN_SUMMARY);
            ret.setViewVisibility(R.id.recall_widget_white_out_view, View.VISIBLE);
            ret.setInt(R.id.recall_widget_white_out_view, "setBackgroundColor",
                    Color.argb(aFadeoutLoading, COLOR_WHITE_OUT, COLOR_WHITE_OUT, COLOR_WHITE_OUT));
        }

        return ret;
    }

    /**
     * Slideshow layout shared by the first three phases. Only the widget-wide tap is wired here,
     * and any failure is logged and gives null.
     */
    private static RemoteViews getAnimationRemoteViews(Context context) {
        RemoteViews ret = null;
        try {
            if (null == context) {
                throw new IllegalStateException("context is null.");
            }
            // リモート用Viewを作成.
            ret = new RemoteViews(context.getPackageName(), R.layout.recall_widget_view_slideshow);

            //全体処理
            setOnClickListener("com.draratro.pmo.pmoa.recallwidget.RecallWidgetControlService.ACTION_CLICKED_RECALL_WIDGET", 7, R.id.recall_widget_info_base, ret, context);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return ret;
    }

    /**
     * Fades the front image from 0 to 255 over the first 495 ms of a slot and gives the back image
     * the remaining 255 - front. For example at unitFrame 200 the front is 255 * 200 / 495 = 103
     * and the back is 152. The front shows slide unitIndex and the back shows unitIndex - 1, the
     * slide before it.
     */
    private static void setImageForCrossFade(int unitFrame, int unitIndex, RecallWidgetModel recallWidgetModel, RemoteViews ret, Context context) {
        // 画像のCrossFade
        int alphaFront = 255;
        if (unitFrame < SLIDESHOW_FADE_TIME_ONE_CONTENT_IMAGE) {
            // 透過度を計算
            alphaFront = 255 * unitFrame / SLIDESHOW_FADE_TIME_ONE_CONTENT_IMAGE;
        }
        // 前面表示(Front)
        ret.setViewVisibility(R.id.recall_widget_slide_show_iv_front, View.VISIBLE);
        ret.setInt(R.id.recall_widget_slide_show_iv_front, "setImageAlpha", alphaFront);

        Bitmap frontBitmap = recallWidgetModel.getThumbnail(unitIndex).second;
        // A null bitmap leaves whatever image the layout already holds, while the alpha values
        // above are still applied.
        if (null != frontBitmap) {
            ret.setImageViewBitmap(R.id.recall_widget_slide_show_iv_front, frontBitmap);
        }

        //背面表示(Back) 透過度は 255-Front.
        ret.setViewVisibility(R.id.recall_widget_slide_show_iv_back, View.VISIBLE);
        ret.setInt(R.id.recall_widget_slide_show_iv_back, "setImageAlpha", 255 - alphaFront);

        Bitmap backBitmap = recallWidgetModel.getThumbnail(unitIndex - 1).second;
        if (null != backBitmap) {
            ret.setImageViewBitmap(R.id.recall_widget_slide_show_iv_back, backBitmap);
        }
    }

    /**
     * Picks which slide's caption to show and its alpha from the time inside the slot. Before 825
     * ms the previous slide's caption is shown dimmed. From 825 to 1155 ms the current caption
     * ramps from 0 to 255. After 1155 ms it is fully opaque.
     */
    private static void setRecallInfoForCrossFade(int unitFrame, int unitIndex, RecallWidgetModel recallWidgetModel, RemoteViews ret, Context context) {
        // テキスト
        int alphaText;
        int contentNo;
        if (unitFrame < SLIDESHOW_OFFSET_TIME_ONE_CONTENT_TEXT) {
            // Back(次の次が表示済 = Front、次のコンテンツ名   = Back)
            // 透過度を計算
            // 255-はアルファ値が1で完全非表示→0(表面)に変化させるため.
            // rangeCount分の範囲にするため分母に追加している.
            int alphaFront = 255 - (255 * unitFrame / SLIDESHOW_OFFSET_TIME_ONE_CONTENT_TEXT);
            // Dividing by 5 caps the previous caption at 51, and anything under 50 becomes 0. So
            // at unitFrame 0 the alpha is 255 / 5 = 51, while at unitFrame 100 it is (255 - 30) /
            // 5 = 45, which is zeroed.
            int rangeCount = 5;
            alphaText = alphaFront / rangeCount;
            if (alphaText < 50) {
                alphaText = 0;
            }
            //前回画像の場合
            contentNo = unitIndex - 1;
        } else if (1155 < unitFrame) {
            // 1155 is SLIDESHOW_OFFSET_TIME_ONE_CONTENT_TEXT +
            // SLIDESHOW_FADE_TIME_ONE_CONTENT_TEXT (825 + 330), the end of the caption fade-in.
            alphaText = 255;
            //現在の画像
            contentNo = unitIndex;
        } else {
            // Front( Gradual appearance)
            alphaText = 255;
            // Linear ramp over 330 ms. At unitFrame 990 the alpha is 255 * 165 / 330 = 127.
            alphaText *= (unitFrame - SLIDESHOW_OFFSET_TIME_ONE_CONTENT_TEXT);
            alphaText /= SLIDESHOW_FADE_TIME_ONE_CONTENT_TEXT;
            //次の画像の場合
            contentNo = unitIndex;
        }

        setRecallText(contentNo, recallWidgetModel, ret, context);
        // For the first slide, contentNo is -1. setRecallText then writes nothing, and the caption
        // gradient is hidden rather than faded.
        if (0 <= contentNo) {
            ret.setViewVisibility(R.id.recall_widget_single_summary_info_gradiation, View.VISIBLE);
            ret.setInt(R.id.recall_widget_single_summary_info_gradiation, "setImageAlpha", alphaText);
            ret.setTextColor(R.id.recall_widget_title,Color.argb(alphaText, 255, 255, 255));
            ret.setTextColor(R.id.recall_widget_date,Color.argb(alphaText, 255, 255, 255));
        } else {
            ret.setViewVisibility(R.id.recall_widget_single_summary_info_gradiation, View.GONE);
        }
    }

    /**
     * Puts the first element of thumbnail pair 0 into the single image view, and makes a tap on it
     * open the widget like a tap on the base.
     */
    private static void setSummaryImageSingleContent(RemoteViews rv, RecallWidgetModel recallWidgetModel, Context context) {
        int useThumbCount = 1;
        int thumbImageViewResId = getThumbImageViewResId(useThumbCount, 0);
        rv.setImageViewBitmap(thumbImageViewResId, recallWidgetModel.getThumbnail(0).first);

        //サムネタップ処理
        setOnClickListener("com.draratro.pmo.pmoa.recallwidget.RecallWidgetControlService.ACTION_CLICKED_RECALL_WIDGET", 7, thumbImageViewResId, rv, context);
    }

    /**
     * Fills 5 grid cells when at least 5 thumbnails were fetched and 3 otherwise, so 4 fetched
     * thumbnails show only 3. Each cell gets the second element of its thumbnail pair and the
     * widget-click PendingIntent.
     */
    private static void setSummaryImageSomeContents(RemoteViews rv, int fetchedThumbCount, RecallWidgetModel recallWidgetModel, Context context) {
        int useThumbCount = CONTENT_COUNT_FOR_SUMMARY_3;
        if (fetchedThumbCount >= CONTENT_COUNT_FOR_SUMMARY_5) {
            useThumbCount = CONTENT_COUNT_FOR_SUMMARY_5;
        }
        for (int i = 0; i < useThumbCount; i++) {
            //サムネ配置.
            int thumbImageViewResId = getThumbImageViewResId(useThumbCount, i);
            // Indexes without a mapped view id are logged and skipped, so the rest of the grid is
            // still filled.
            if (-1 == thumbImageViewResId) {
                PmoLog.e(TAG, "thumbImageViewResId is invalid.");
                continue;
            }
            rv.setViewVisibility(thumbImageViewResId, View.VISIBLE);
            rv.setImageViewBitmap(thumbImageViewResId, recallWidgetModel.getThumbnail(i).second);

            //サムネタップ処理.
            setOnClickListener("com.draratro.pmo.pmoa.recallwidget.RecallWidgetControlService.ACTION_CLICKED_RECALL_WIDGET", 7, thumbImageViewResId, rv, context);
        }
    }

    /**
     * Maps a layout size and slot index to an ImageView id. Any total below 3 gives the single
     * image view regardless of index. An index outside 0 to 2 (for 3 or 4) or 0 to 4 (for 5 or
     * more) leaves -1.
     */
    private static int getThumbImageViewResId(int totalThumbCount, int index) {
        int thumbImageViewResId = -1;
        //サムネ配置.
        if (totalThumbCount < CONTENT_COUNT_FOR_SUMMARY_3) {
            thumbImageViewResId = R.id.recall_widget_single_image;
        } else if (totalThumbCount < CONTENT_COUNT_FOR_SUMMARY_5) {
            switch (index) {
                case 0:
                    thumbImageViewResId = R.id.recall_widget_image_1_1;
                    break;
                case 1:
                    thumbImageViewResId = R.id.recall_widget_image_1_2;
                    break;
                case 2:
                    thumbImageViewResId = R.id.recall_widget_image_2_1;
                    break;
            }
        } else {
            switch (index) {
                case 0:
                    thumbImageViewResId = R.id.recall_widget_image_1_1;
                    break;
                case 1:
                    thumbImageViewResId = R.id.recall_widget_image_1_2;
                    break;
                case 2:
                    thumbImageViewResId = R.id.recall_widget_image_1_3;
                    break;
                case 3:
                    thumbImageViewResId = R.id.recall_widget_image_2_1;
                    break;
                case 4:
                    thumbImageViewResId = R.id.recall_widget_image_2_2;
                    break;
            }
        }
        return thumbImageViewResId;
    }

    /**
     * Writes the DTO's description as the title and the item's date as the second line, then
     * forces both texts to opaque white. Callers that fade text must set their colours after this
     * call. An index outside the item list is ignored without any change, while a missing DTO
     * cache or a null item throws.
     */
    private static void setRecallText(int itemIndex, RecallWidgetModel recallWidgetModel, RemoteViews ret, Context context) {
        RecallWidgetDto recallWidgetDto = recallWidgetModel.getRecallWidgetDtoMemCache();
        if (null == recallWidgetDto) {
            throw new IllegalStateException("widgetDto is null.");
        }
        if (itemIndex >= 0 && itemIndex < recallWidgetDto.mItemList.size()) {

            ContentDto item = recallWidgetDto.mItemList.get(itemIndex);
            if (item == null) {
                throw new IllegalStateException("item is null");
            }

            //メインテキスト、サブテキストの取得・更新.
            String strDate = LocaleUtil.getYearMonthDayText(context,
                                item.mRecordedDate != null ? item.mRecordedDate : item.mUploadedDate);

            //テキストの設定
            ret.setTextViewText(R.id.recall_widget_title, recallWidgetDto.mDescription);
            ret.setTextViewText(R.id.recall_widget_date, strDate);

            //テキスト色の設定
            int alpha = 255;
            ret.setTextColor(R.id.recall_widget_title, Color.argb(alpha, 255, 255, 255));
            ret.setTextColor(R.id.recall_widget_date, Color.argb(alpha, 255, 255, 255));
        }
    }

    /**
     * Points a tap on resId at RecallWidgetControlService with the given action. A null
     * RemoteViews is only logged, so a view that failed to build never throws here.
     */
    private static void setOnClickListener(String setAction, int pendingIntentId, int resId, RemoteViews rv, Context context) {
        if (null == rv) {
            PmoLog.e(TAG, "rv is null.");
            return;
        }
        Intent loadingBtnIntent = new Intent(context, RecallWidgetControlService.class);
        loadingBtnIntent.setAction(setAction);
        PendingIntent pndIntent = PendingIntent.getService(context, pendingIntentId, loadingBtnIntent, 0);
        rv.setOnClickPendingIntent(resId, pndIntent);
    }

    /**
     * Starts from the generic update-failed message and replaces it for the four specific error
     * kinds. OTHER_ERROR, UNKNOWN and any value not listed keep the generic text; the last two are
     * also logged.
     */
    private static String getErrorText(RecallWidgetModel.WidgetLastError lastErr, Context context) {
        int strResId = R.string.str_error_update_failed_and_tap_to_update; //初期値: 汎用エラー文字列.
        switch (lastErr) {
        	case CONNECTION_ERROR:
                strResId = R.string.str_error_no_network_and_tap_to_update;
                break;
        	case ITEM_NOT_FOUND:
                strResId = R.string.str_error_item_not_found_and_tap_to_upload;
                break;
            case AUTH_ERROR:
                strResId = R.string.str_message_tap_to_sing_in;
                break;
            case SERVER_MAINTENANCE:
                strResId = R.string.str_error_server_maintenance_and_tap_to_update;
                break;
            case OTHER_ERROR:
                break;
            case UNKNOWN:
                PmoLog.e(TAG, "unknown err.");
                break;
            default:
                PmoLog.e(TAG, "not impl.");
                break;
        }
        String str = context.getResources().getString(strResId);
        return str;
    }

}
