/*
 * Decodes a GIF from a file, a byte array or a URL on a background thread, then plays it by
 * drawing per-frame bitmaps fetched from a shared GifImageCache, scaled to fit the display.
 * Decoding yields the frame delays and image size, also saved on disk per content version; onDraw
 * then polls the image cache for each frame and asks it to restore or prefetch frames. Calls
 * depend on order: init supplies the cache, updateLayout the display size, a decode method the
 * data, and play starts the redraw loop. mDecoding, mGifDelays and the image size are written by
 * the decode thread and read by onDraw on the UI thread.
 */
package com.draratro.pmo.pmoa.contentviewer.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.draratro.pmo.pmoa.application.diskcache.DiskCacheController;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class GifView extends View {

    private static final String TAG = "GifView";

    /**
     * Callbacks run on the thread that started the decode, through a Handler created there;
     * onLoadFailed gets the decoder's nonzero status or 1.
     */
    public interface OnDecodeListener {
        public void onLoadFailed(int status);
        public void onPrepared();
        public void onUpdateProgress(int percentage);
    }


    private ContentDto mContent                 = null;
    private DisplayMetrics mDisplayMetrics      = null;

    /**
     * Replaced by every decode; volatile so a decode thread's cleanup compares against the newest
     * one.
     */
    private volatile GifDecoder mGifDecoder     = null;
    private GifImageCache mImageCache           = null;
    /**
     * Set from the start of decodeGifStream until the newest decode's thread finishes; onDraw
     * draws nothing meanwhile.
     */
    private boolean mDecoding                   = false;
    /**
     * One delay per frame, used by onDraw as milliseconds, so its size is the frame count.
     */
    private ArrayList<Integer> mGifDelays       = null;
    private int mImageWidth                     = 0;
    private int mImageHeight                    = 0;
    /**
     * Null until updateViewSize succeeds, which keeps onDraw from drawing.
     */
    private Matrix mScaleMatrix                 = null;

    private boolean mPlayFlag                   = false;
    private long mLastTime                      = 0;
    private int mFrameIndex                     = 0;
    /**
     * Redrawn on every pass until the current frame's delay has passed.
     */
    private Bitmap mLastGifFrame                = null;


    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    //--------------------------------------------------------------------
    // 初期化処理

    public void init(GifImageCache imageCache) {
        // Must run before any decode, which otherwise throws IllegalStateException; each decode
        // then swaps in its own decoder on the same cache.
        mImageCache = imageCache;
        mGifDecoder = new GifDecoder(mImageCache);
    }

    /**
     * Rewinds to frame 0 and cancels the current decoder; decodeGifStream calls this to stop the
     * previous decode before creating a new decoder.
     */
    public void release() {
        stop();
        if (mGifDecoder != null) {
            mGifDecoder.cancel();
        }
    }

    /**
     * Needed before a decode finishes and before play: updateViewSize builds the scale from these
     * metrics, and play reads their width and height directly. Calling it again rescales an image
     * whose size is already known.
     */
    public void updateLayout(DisplayMetrics displayMetrics) {
        mDisplayMetrics = displayMetrics;
        if (mImageWidth > 0 && mImageHeight > 0) {
            // 表示幅・表示高さをViewとScaleMatrixに設定
            updateViewSize(mImageWidth, mImageHeight);
        }
    }


    //--------------------------------------------------------------------
    // GIFデータ設定

    public void decodeGifFile(ContentDto content, File gifFile, final OnDecodeListener listener) throws IllegalArgumentException, IllegalStateException {
        // mContent is replaced before any check. A null or non-regular file throws
        // IllegalArgumentException; a file that can't be opened gives a null stream, which
        // decodeGifStream rejects. The file length is the progress total.
        PmoLog.v(TAG);

        mContent = content;

        // GIFデータストリームの取得
        InputStream inputStream = getGifStreamFromFile(gifFile);

        // 非同期処理でGIFデータをデコード
        decodeGifStream(content, gifFile.length(), inputStream, listener, null);
    }

    /**
     * The array length is the progress total; a null or empty array throws
     * IllegalArgumentException before decoding starts.
     */
    public void decodeGifBinary(ContentDto content, byte[] gifBinary, final OnDecodeListener listener) throws IllegalArgumentException, IllegalStateException {
        PmoLog.v(TAG);

        mContent = content;

        // GIFデータストリームの取得
        InputStream inputStream = getGifStreamFromBinary(gifBinary);

        // 非同期処理でGIFデータをデコード
        decodeGifStream(content, gifBinary.length, inputStream, listener, null);
    }

    /**
     * Progress is measured against content.mFileSize, and decodeGifStream rejects a value of zero
     * or less. A failed connection leaves a null stream, which decodeGifStream also rejects.
     */
    public void decodeGifUrl(ContentDto content, String gifUrl, final OnDecodeListener listener) throws IllegalArgumentException, IllegalStateException {
        PmoLog.v(TAG);

        mContent = content;

        // GIFデータストリームの取得
        Pair<HttpURLConnection, InputStream> stream = getGifStreamFromUrl(gifUrl);
        if (stream == null) {
            throw new IllegalStateException("stream == null");
        }

        // 非同期処理でGIFデータをデコード
        decodeGifStream(content, content.mFileSize, stream.second, listener, stream.first);
    }


    //--------------------------------------------------------------------
    // GIFデータストリーム取得

    private static InputStream getGifStreamFromFile(File gifFile) throws IllegalArgumentException {
        PmoLog.v(TAG);

        InputStream gifInputStream = null;
        if (gifFile == null || !gifFile.isFile()) {
            throw new IllegalArgumentException("invalid gifFile");
        }

        try {
            FileInputStream fileInputStream = new FileInputStream(gifFile);
            gifInputStream = new BufferedInputStream(fileInputStream);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return gifInputStream;
    }

    // デバイス内にバイト配列でダウンロード済みの場合
    private static InputStream getGifStreamFromBinary(byte[] gifBinary) throws IllegalArgumentException {
        PmoLog.v(TAG);

        InputStream gifInputStream = null;
        if (gifBinary == null || gifBinary.length <= 0) {
            throw new IllegalArgumentException("invalid gifBinary");
        }

        try {
            gifInputStream = new ByteArrayInputStream(gifBinary);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return gifInputStream;
    }

    // URLから読み込む場合
    private static Pair<HttpURLConnection, InputStream> getGifStreamFromUrl(String gifUrl) throws IllegalArgumentException {
        // Errors after the URL check are only logged, giving a Pair whose stream is null.
        PmoLog.v(TAG);

        HttpURLConnection httpConnection = null;
        InputStream gifInputStream = null;
        if (TextUtils.isEmpty(gifUrl)) {
            throw new IllegalArgumentException("gifUrl == empty");
        }

        try {
            URL url = new URL(gifUrl);
            httpConnection = (HttpURLConnection) url.openConnection();
            if (httpConnection == null) {
                throw new IllegalStateException("httpConnection == null");
            }
            httpConnection.setDoInput(true);
            httpConnection.connect();

            InputStream inputStream = httpConnection.getInputStream();
            if (inputStream == null) {
                throw new IllegalStateException("inputStream == null");
            }
            gifInputStream = new BufferedInputStream(inputStream);
        } catch (IOException e) {
            PmoLog.e(TAG, e);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        // デコードが終わるまでHttpURLConnectionの開放は呼元に任せる
        return new Pair<HttpURLConnection, InputStream>(httpConnection, gifInputStream);
    }


    //--------------------------------------------------------------------
    // GIFデータのデコード

    private void decodeGifStream(final ContentDto content, final long streamSize, final InputStream inputStream, final OnDecodeListener listener, final HttpURLConnection httpConnection) throws IllegalArgumentException {
        // The Handler binds to the calling thread, which therefore needs a Looper and receives
        // every listener callback and the resize. mDecoding is raised before release() so the
        // redraw that stop() requests draws nothing. The worker prefers the GIF info saved for
        // this content version and decodes the stream only on a miss; either way it checks delays
        // and size, then posts the resize and onPrepared, or onLoadFailed on any throwable.
        PmoLog.v(TAG);

        if (streamSize <= 0) {
            throw new IllegalArgumentException("invalid streamSize: " + streamSize);
        }
        if (inputStream == null) {
            throw new IllegalStateException("inputStream == null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        if (mGifDecoder == null) {
            throw new IllegalStateException("mGifDecoder == null");
        }

        final Handler handler = new Handler();

        // デコード開始前にフラグを立てる
        mDecoding = true;

        // 描画をリセットする
        release();

        // Each decode gets its own decoder, so a previous decode thread that is still running
        // (the viewer resumed mid-decode) neither shares nor releases this one's state.
        final GifDecoder gifDecoder = new GifDecoder(mImageCache);
        mGifDecoder = gifDecoder;

        // デコード処理を非同期にする
        new Thread() {
            public void run() {
                // 0: デコード成功
                int status = 0;
                try {
                    // 同一コンテンツのデータがキャッシュにあれば使う
                    GifInfoCache gifInfo = restoreGifInfo(content);
                    // A cache hit skips decoding, so no progress is reported and the stream is
                    // only closed in cleanup.
                    if (gifInfo != null) {
                        // キャッシュのGIF情報を設定
                        mGifDelays = gifInfo.mGifDelays;
                        mImageWidth = gifInfo.mImageWidth;
                        mImageHeight = gifInfo.mImageHeight;

                    } else {
                        // GIFデータをデコード
                        status = gifDecoder.decode(content, inputStream, new GifDecoder.OnDecodeListener() {
                            public void onUpdateProgress(final long readSize) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        // 読み込み中
                                        if (listener != null) {
                                            // Computed in long before the int cast: 512000 of
                                            // 1024000 bytes gives 51200000 / 1024000 = 50.
                                            listener.onUpdateProgress((int) (readSize * 100 / streamSize));
                                        }
                                    }
                                });
                            }
                        });
                        if (status != 0) {
                            throw new IllegalStateException("status: " + status);
                        }

                        // デコード結果を復元
                        mGifDelays = gifDecoder.getGifDelays();
                        mImageWidth = gifDecoder.getImageWidth();
                        mImageHeight = gifDecoder.getImageHeight();
                    }
                    if (mGifDelays == null) {
                        throw new IllegalStateException("mGifDelays == null");
                    }
                    if (mImageWidth <= 0) {
                        throw new IllegalStateException("mImageWidth == " + mImageWidth);
                    }
                    if (mImageHeight <= 0) {
                        throw new IllegalStateException("mImageHeight == " + mImageHeight);
                    }
                    // Saved only after the checks above pass and only for freshly decoded values,
                    // so a result failing those checks is never written.
                    if (gifInfo == null) {
                        // 取得したGIF情報をシリアライズしてディスクキャッシュに保存
                        saveGifInfo(mContent, new GifInfoCache(mImageWidth, mImageHeight, mGifDelays));
                    }

                    // 非同期処理が完了したらUIスレッドでViewのサイズを変更する
                    handler.post(new Runnable() {
                        public void run() {
                            // 表示幅・表示高さをViewとScaleMatrixに設定
                            updateViewSize(mImageWidth, mImageHeight);
                            // デコード完了通知
                            if (listener != null) {
                                listener.onPrepared();
                            }
                        }
                    });

                } catch (Throwable e) {
                    PmoLog.e(TAG, e);

                    // Failures without a decoder status are reported as 1: a decoder status of 3
                    // reaches the listener as 3, but cached info with width 0 becomes 1.
                    if (status == 0) {
                        // キャッシュ処理失敗を考慮
                        status = 1;
                    }

                    // UIスレッドで読み込みに失敗したことをリスナを呼んで通知
                    final int failedStatus = status;
                    handler.post(new Runnable() {
                        public void run() {
                            if (listener != null) {
                                listener.onLoadFailed(failedStatus);
                            }
                        }
                    });

                } finally {
                    // 処理結果に関わらず後始末を行う
                    // Cleanup runs on this worker thread, so the final redraw uses
                    // postInvalidate rather than invalidate.
                    gifDecoder.release();

                    // 入力ストリームを閉じる
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            PmoLog.e(TAG, e);
                        }
                    }

                    // Closed here, after the stream, because the decoder read from this connection
                    // until now.
                    if (httpConnection != null) {
                        // 接続切断
                        httpConnection.disconnect();
                    }

                    // デコード終了 (a newer decode keeps its flag raised)
                    if (mGifDecoder == gifDecoder) {
                        mDecoding = false;
                    }

                    // View再描画
                    postInvalidate();
                }
            }
        }.start();
    }


    //--------------------------------------------------------------------
    // GIF情報の保存・復帰

    private static void saveGifInfo(ContentDto content, GifInfoCache gifInfo) {
        // Failures are only logged; playback doesn't depend on the saved file.
        try {
            String cacheFileName = getCacheFileName(content);
            DiskCacheController.saveDataToDiskCache(DiskCacheController.DirId.GIF, cacheFileName, gifInfo);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Null when the restore fails or yields another type, which makes the caller decode the
     * stream.
     */
    private static GifInfoCache restoreGifInfo(ContentDto content) {
        GifInfoCache gifInfo = null;
        try {
            String cacheFileName = getCacheFileName(content);
            Serializable object = DiskCacheController.restoreDataFromDiskCache(DiskCacheController.DirId.GIF, cacheFileName);
            if (object instanceof GifInfoCache) {
                gifInfo = (GifInfoCache) object;
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
        return gifInfo;
    }

    /**
     * Keyed by id and modification date only, so a new modification date forces a fresh decode.
     * Example: id 42 and date value 1000 give "gif::42::1000", stored as "gif__42__1000.ser"
     * beside the frame files.
     */
    private static String getCacheFileName(ContentDto content) {
        String keyString = "gif::" + content.mId + "::" + content.mModifiedDate;
        return keyString.replace('-', '_').replace(':', '_').replace('.', '_').replace(' ', '_') + ".ser";
    }


    //--------------------------------------------------------------------
    // Viewサイズ変更

    private void updateViewSize(int imageWidth, int imageHeight) {
        // Fits the image inside the display keeping its aspect ratio: 200x100 on 1080x1920 gives
        // min(5.4, 19.2) = 5.4, a 1080x540 layout and a matrix scaling by 5.4. A bad size or
        // missing metrics is logged and leaves the matrix unchanged.
        try {
            if (imageWidth <= 0) {
                throw new IllegalArgumentException("width: " + imageWidth);
            }
            if (imageHeight <= 0) {
                throw new IllegalArgumentException("height: " + imageHeight);
            }
            if (mDisplayMetrics == null) {
                throw new IllegalStateException("mDisplayMetrics == null");
            }

            float scale = Math.min((float) mDisplayMetrics.widthPixels / imageWidth, (float) mDisplayMetrics.heightPixels / imageHeight);

            mScaleMatrix = new Matrix();
            mScaleMatrix.preScale(scale, scale);
            ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
            layoutParams.width  = (int) (imageWidth * scale);
            layoutParams.height = (int) (imageHeight * scale);

        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }


    //--------------------------------------------------------------------
    // 再生制御

    public void play() {
        // Starts the delay timer now and asks the cache to restore frame 0; it dereferences
        // mDisplayMetrics and mImageCache, so updateLayout and init must have run.
        mPlayFlag = true;
        mLastTime = System.currentTimeMillis();
        // ImageCacheの非同期処理に最初のコマを依頼する
        postFirstGifFrameImageRequest();
        invalidate();
    }

    /**
     * Keeps mFrameIndex, so play continues from the same frame, unlike stop.
     */
    public void pause() {
        mPlayFlag = false;
        invalidate();
    }

    public void stop() {
        mPlayFlag = false;
        mFrameIndex = 0;
        invalidate();
    }


    //--------------------------------------------------------------------
    // GIFデコード済みのデータを使って描画する

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws only while playing, after decoding, with a cache, scale and delays present. When
        // the current delay has passed it advances one frame with wraparound and takes it from the
        // memory cache; a miss restores the index, posts a restore and retries in 100 ms. Each
        // playing pass of a multi-frame GIF schedules the next redraw after the current delay;
        // nothing is drawn while paused or stopped.
        super.onDraw(canvas);
        try {
            if (mDecoding) {
                // デコード処理中は描画キャンセル
                throw new IllegalStateException("mDecoding == true");
            }
            if (mImageCache == null) {
                // 画像キャッシュが未初期化の場合は描画キャンセル
                throw new IllegalStateException("mImageCache == null");
            }
            if (mGifDelays == null || mGifDelays.isEmpty()) {
                // GIF情報が未設定の場合は描画キャンセル
                throw new IllegalStateException("mGifDelays == empty");
            }
            if (mScaleMatrix == null) {
                // スケールが未設定の場合は描画キャンセル
                throw new IllegalStateException("mScaleMatrix == null");
            }

            if (mFrameIndex >= mGifDelays.size() || mFrameIndex < 0) {
                // フレーム番号異常の場合は最初に戻す
                mFrameIndex = 0;
            }

            Integer delay = mGifDelays.get(mFrameIndex);
            if (delay == null) {
                throw new IllegalStateException("delay == null");
            }

            if (mPlayFlag) {
                Bitmap image = mLastGifFrame;

                long currentTime = System.currentTimeMillis();
                // With mLastTime 1000 and a 100 ms delay, a redraw at 1150 advances because 1100 <
                // 1150, while one at 1080 redraws the previous bitmap.
                if (mLastTime + delay.intValue() < currentTime) {
                    // 次のフレームの描画を行う
                    mLastTime = currentTime;
                    int lastIndex = mFrameIndex;
                    // 次のフレームに進める
                    mFrameIndex++;
                    if (mFrameIndex >= mGifDelays.size()) {
                        mFrameIndex = 0;
                    }

                    // 次のコマを表示する
                    GifFrameImageRequest request = new GifFrameImageRequest(mContent, mFrameIndex, mImageWidth, mImageHeight, mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels, null);
                    GifFrameImageResult result = mImageCache.getGifImage(request);
                    if (result != null && result.image != null) {
                        image = result.image;
                        mLastGifFrame = result.image;
                        // あとで表示できるように次のコマを読込させる
                        postNextGifFrameImageRequest(request);
                        // Each call moves request.frameIndex forward by one, so both calls
                        // together prefetch the next two frames: with 5 frames and frame 4 shown,
                        // frames 0 and 1.
                        postNextGifFrameImageRequest(request);
                    } else {
                        // 非同期処理は未要求の場合、非同期処理での読み込みが完了していない場合
                        // フレーム番号をもとに戻す
                        mFrameIndex = lastIndex;
                        // 非同期処理にデータ復帰を依頼する
                        boolean cacheFound = mImageCache.postGifFrameImageRequest(request);
                        // A hit here means the frame arrived between the two lookups; no retry is
                        // queued, and the timed redraw below picks it up.
                        if (!cacheFound) {
                            // 非同期処理でコマの復帰を待つため、0.1秒後にdraw(invalidate)を呼び出す
                            postInvalidateDelayed(100);
                        }
                    }
                }

                if (image != null) {
                    canvas.drawBitmap(image, mScaleMatrix, null);
                }
                // A single-frame GIF gets no timed redraw.
                if (mGifDelays.size() > 1) {
                    // 次のコマ描画
                    postInvalidateDelayed(delay.intValue());
                }
            }
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }
    }

    /**
     * Built with the same arguments as onDraw's requests, so its key matches the one onDraw looks
     * up for frame 0.
     */
    private void postFirstGifFrameImageRequest() {
        GifFrameImageRequest request = new GifFrameImageRequest(mContent, 0, mImageWidth, mImageHeight, mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels, null);
        mImageCache.postGifFrameImageRequest(request);
    }

    /**
     * Advances the caller's request object in place, wrapping to 0, before posting it.
     */
    private void postNextGifFrameImageRequest(GifFrameImageRequest request) {
        request.frameIndex++;
        if (request.frameIndex >= mGifDelays.size()) {
            request.frameIndex  = 0;
        }
        mImageCache.postGifFrameImageRequest(request);
    }
}
