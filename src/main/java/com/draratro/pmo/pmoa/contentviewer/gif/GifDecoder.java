/*
 * Turns a GIF byte stream into full-screen ARGB bitmaps, one per image block, stored in
 * GifImageCache, and builds a matching list of delays. decode() resets the per-run state, reads
 * the header and global palette, then loops over block type bytes. Extensions update the pending
 * graphic control values. Each image is LZW-decoded and drawn onto a persistent int canvas after
 * the previous frame's disposal is applied, then it is cached. Cancellation is a volatile flag
 * polled between blocks and between sub-blocks, and errors come back as status codes rather than
 * exceptions.
 */
package com.draratro.pmo.pmoa.contentviewer.gif;

import android.graphics.Bitmap;

import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Decodes a GIF87a/GIF89a stream frame by frame. Each frame is composited onto the logical screen
 * (honouring the previous frame's disposal method and the transparent colour) and the full-size
 * result is handed to GifImageCache under (content, frame index, screen width, screen height).
 * After a successful decode getGifDelays holds one delay in milliseconds per frame.
 */
class GifDecoder {

    private static final String TAG = "GifDecoder";

    /** decode() results. Any non-zero value is a failure; STATUS_CANCELED follows cancel(). */
    public static final int STATUS_OK           = 0;
    public static final int STATUS_FORMAT_ERROR = 1;
    public static final int STATUS_READ_ERROR   = 2;
    public static final int STATUS_CANCELED     = 3;

    // Delays this short are shown at 100 ms, as browsers do, so a 0 delay does not spin the view.
    private static final int MIN_DELAY_MS       = 20;
    private static final int DEFAULT_DELAY_MS   = 100;

    /**
     * GIF codes are at most 12 bits wide, so the LZW tables never need more than 4096 entries.
     */
    private static final int MAX_LZW_CODES      = 4096;

    public interface OnDecodeListener {
        /**
         * Called after each decoded image with the total number of stream bytes consumed so far,
         * headers and skipped extensions included.
         */
        public void onUpdateProgress(long readSize);
    }

    private final GifImageCache mImageCache;
    /**
     * Volatile so that a cancel() from another thread is seen by the polling in decode(),
     * readPixels() and skipBlocks().
     */
    private volatile boolean mCanceled          = false;

    private InputStream mInputStream            = null;
    /**
     * readByte adds one byte per call, readBlock adds the sub-block payload, and decode adds the
     * block type bytes it reads directly.
     */
    private long mReadSize                      = 0;
    /**
     * Holds the current data sub-block. 256 bytes fit any sub-block because its length is a single
     * byte, at most 255.
     */
    private byte[] mBlock                       = new byte[256];

    private ArrayList<Integer> mGifDelays       = null;
    private int mImageWidth                     = 0;
    private int mImageHeight                    = 0;
    private int[] mGlobalColorTable             = null;
    /**
     * Logical screen as ARGB ints, row-major with stride mImageWidth. It starts all zero
     * (transparent) and keeps every frame's drawing, so later frames composite over it.
     */
    private int[] mCanvas                       = null;
    /**
     * Snapshot taken before drawing a frame with disposal 3. It is allocated on first need, reused
     * afterwards, and copied back before the next frame.
     */
    private int[] mSavedCanvas                  = null;

    // Graphic Control Extension of the next image
    private int mDispose                        = 0;
    private boolean mTransparency               = false;
    private int mTransIndex                     = 0;
    /**
     * Milliseconds, already converted from the hundredths of a second stored in the file.
     */
    private int mDelay                          = 0;


    public GifDecoder(GifImageCache imageCache) {
        mImageCache = imageCache;
    }

    public ArrayList<Integer> getGifDelays() {
        return mGifDelays;
    }

    public int getImageWidth() {
        return mImageWidth;
    }

    public int getImageHeight() {
        return mImageHeight;
    }

    /**
     * Stops a running decode; decode() then returns STATUS_CANCELED. A decode started later runs
     * normally.
     */
    public void cancel() {
        mCanceled = true;
    }

    /**
     * Drops the work buffers. The delays and the size stay readable.
     */
    public void release() {
        mInputStream = null;
        mGlobalColorTable = null;
        mCanvas = null;
        mSavedCanvas = null;
    }


    //--------------------------------------------------------------------
    // デコード

    public int decode(ContentDto content, InputStream inputStream, OnDecodeListener listener) {
        // Every run starts from fresh state, so the same decoder can run again. mTransIndex is
        // left as it is because it only counts while mTransparency is set.
        mCanceled = false;
        mInputStream = inputStream;
        mReadSize = 0;
        mGifDelays = new ArrayList<Integer>();
        mImageWidth = 0;
        mImageHeight = 0;
        mDispose = 0;
        mTransparency = false;
        mDelay = 0;

        int status = STATUS_OK;
        try {
            // The check sits inside the try, so null arguments come back as STATUS_FORMAT_ERROR
            // rather than as a thrown exception.
            if (content == null || inputStream == null || mImageCache == null) {
                throw new IllegalArgumentException("content, inputStream or cache == null");
            }
            readHeader();

            // Disposal method and clipped rectangle of the previous image, applied just before the
            // next image is drawn; 0 and null mean there is nothing to undo.
            int lastDispose = 0;
            int[] lastRect = null;
            boolean done = false;
            while (!done) {
                if (mCanceled) {
                    return STATUS_CANCELED;
                }
                // Read directly rather than through readByte, which would throw at end of stream,
                // so mReadSize is bumped by hand below.
                int code = mInputStream.read();
                if (code < 0) {
                    // 終端ブロックが無くても、読めたフレームまでで終了する
                    break;
                }
                mReadSize++;
                switch (code) {
                case 0x2C:
                    // イメージブロック
                    int[] rect = readImage(content, lastDispose, lastRect);
                    // null only when readPixels stopped because of cancel().
                    if (rect == null) {
                        return STATUS_CANCELED;
                    }
                    lastDispose = mDispose;
                    lastRect = rect;
                    // GCE は直後の1イメージにのみ有効
                    mDispose = 0;
                    mTransparency = false;
                    mDelay = 0;
                    if (listener != null) {
                        listener.onUpdateProgress(mReadSize);
                    }
                    break;
                // Only the Graphic Control Extension is interpreted; every other extension label
                // is skipped whole.
                case 0x21:
                    readExtension();
                    break;
                case 0x3B:
                    // トレーラ
                    done = true;
                    break;
                case 0x00:
                    // 余分な埋め草
                    break;
                default:
                    // Any other byte means the stream is out of step, which ends the decode as
                    // STATUS_FORMAT_ERROR.
                    throw new IllegalStateException("unknown block: " + code);
                }
            }
            // A stream that reaches the trailer or its end before any image still fails, with no
            // read error involved.
            if (mGifDelays.isEmpty()) {
                throw new IllegalStateException("no frame");
            }
        } catch (IOException e) {
            PmoLog.e(TAG, e);
            status = STATUS_READ_ERROR;
        } catch (Exception e) {
            PmoLog.e(TAG, e);
            status = STATUS_FORMAT_ERROR;
        } catch (OutOfMemoryError e) {
            PmoLog.e(TAG, e);
            status = STATUS_FORMAT_ERROR;
        }
        // Any failure once cancel() has been called is reported as STATUS_CANCELED rather than as
        // a read or format error.
        if (status != STATUS_OK && mCanceled) {
            status = STATUS_CANCELED;
        }
        return status;
    }

    private void readHeader() throws IOException {
        StringBuilder signature = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            signature.append((char) readByte());
        }
        // Only the three-byte GIF prefix is checked, so 87a, 89a and any other version bytes are
        // accepted.
        if (!signature.toString().startsWith("GIF")) {
            throw new IllegalStateException("not a GIF: " + signature);
        }
        // Logical Screen Descriptor
        mImageWidth = readShort();
        mImageHeight = readShort();
        int packed = readByte();
        readByte(); // background color index: disposed areas become transparent, as in browsers
        readByte(); // pixel aspect ratio
        if (mImageWidth <= 0 || mImageHeight <= 0) {
            throw new IllegalStateException("invalid size: " + mImageWidth + "x" + mImageHeight);
        }
        // Packed bit 7 flags a global palette, and the low three bits n give 2 << n entries: n = 0
        // gives 2 entries, n = 7 gives 256. Without a global palette, every image must carry its
        // own.
        mGlobalColorTable = ((packed & 0x80) != 0) ? readColorTable(2 << (packed & 0x07)) : null;
        mCanvas = new int[mImageWidth * mImageHeight];
        mSavedCanvas = null;
    }

    private void readExtension() throws IOException {
        int label = readByte();
        if (label == 0xF9) {
            // Graphic Control Extension
            int size = readByte();
            int packed = readByte();
            // Bits 2 to 4 of the packed byte hold the disposal method and bit 0 the
            // transparent-colour flag.
            mDispose = (packed >> 2) & 0x07;
            mTransparency = (packed & 0x01) != 0;
            // For example a stored 5 becomes 50 ms, while a stored 1 becomes 10 ms, which the
            // minimum rule later raises to 100 ms.
            mDelay = readShort() * 10;
            mTransIndex = readByte();
            // The block size is normally 4, so any extra bytes are skipped; a smaller size skips
            // nothing.
            skipBytes(size - 4);
        }
        // Consumes the remaining sub-blocks through the zero terminator, which also skips every
        // other extension type whole.
        skipBlocks();
    }

    /**
     * Reads one image, composites it and stores the frame. Returns the image rectangle
     * {x, y, w, h} clipped to the screen, or null when canceled.
     */
    private int[] readImage(ContentDto content, int lastDispose, int[] lastRect) throws IOException {
        int ix = readShort();
        int iy = readShort();
        int iw = readShort();
        int ih = readShort();
        int packed = readByte();
        boolean interlace = (packed & 0x40) != 0;
        // A local palette, flagged by bit 7, replaces the global one for this image only, sized as
        // 2 << n like the header's.
        int[] colorTable = ((packed & 0x80) != 0) ? readColorTable(2 << (packed & 0x07)) : mGlobalColorTable;
        if (colorTable == null) {
            throw new IllegalStateException("no color table");
        }

        // All pixel indexes are decoded before any drawing, so disposal and the snapshot for
        // disposal 3 happen after the image data is read.
        byte[] pixels = new byte[iw * ih];
        int count = readPixels(pixels);
        if (mCanceled) {
            return null;
        }

        // 前フレームの廃棄処理
        if (lastDispose == 2 && lastRect != null) {
            // The rectangle was clipped to the screen, so each fill stays inside its own canvas
            // row.
            for (int y = lastRect[1]; y < lastRect[1] + lastRect[3]; y++) {
                int start = y * mImageWidth + lastRect[0];
                Arrays.fill(mCanvas, start, start + lastRect[2], 0);
            }
        } else if (lastDispose == 3 && mSavedCanvas != null) {
            System.arraycopy(mSavedCanvas, 0, mCanvas, 0, mCanvas.length);
        }
        // このフレームが「前の状態に戻す」なら描画前の状態を保存する
        if (mDispose == 3) {
            if (mSavedCanvas == null) {
                mSavedCanvas = new int[mCanvas.length];
            }
            System.arraycopy(mCanvas, 0, mSavedCanvas, 0, mCanvas.length);
        }

        // 描画（インターレースは 8行毎・8行毎(4〜)・4行毎(2〜)・2行毎(1〜) の4パス）
        int pass = 0;
        int step = interlace ? 8 : 1;
        int row = 0;
        for (int line = 0; line < ih; line++) {
            // Moves to the next interlace pass once the row runs past the image. For ih = 10 the
            // rows visited are 0, 8, then 4, then 2, 6, then 1, 3, 5, 7, 9, so the ten decoded
            // lines fill all ten rows.
            while (interlace && row >= ih && pass < 3) {
                pass++;
                row = (pass == 1) ? 4 : (pass == 2) ? 2 : 1;
                step = (pass == 1) ? 8 : (pass == 2) ? 4 : 2;
            }
            int y = iy + row;
            // The row advances before the bounds check, so a skipped row does not shift the
            // interlace sequence.
            row += step;
            if (y >= mImageHeight) {
                continue;
            }
            for (int x = 0; x < iw; x++) {
                int src = line * iw + x;
                // Lines past a short LZW result keep whatever the canvas already held.
                if (src >= count) {
                    break;
                }
                int index = pixels[src] & 0xFF;
                // Transparent pixels are not written, so the canvas underneath shows through;
                // columns past the right edge are dropped.
                if ((mTransparency && index == mTransIndex) || ix + x >= mImageWidth) {
                    continue;
                }
                // An index beyond a palette with fewer than 256 entries gives transparent black.
                mCanvas[y * mImageWidth + ix + x] = (index < colorTable.length) ? colorTable[index] : 0;
            }
        }

        Bitmap frame = Bitmap.createBitmap(mCanvas, mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
        // The frame index is the number of delays stored so far, so frames are keyed 0, 1, 2 in
        // stream order, and the decode size equals the screen size.
        GifFrameImageRequest request = new GifFrameImageRequest(content, mGifDelays.size(),
                mImageWidth, mImageHeight, mImageWidth, mImageHeight, null);
        mImageCache.addBitmapToCache(request, frame);
        // The delay is added only after the frame is cached, so the list's size matches the number
        // of frames cached.
        mGifDelays.add((mDelay < MIN_DELAY_MS) ? DEFAULT_DELAY_MS : mDelay);

        // Clipping for the next frame's disposal: on a 100-wide screen, ix = 90 and iw = 20 give
        // x0 = 90 and width 10, and an ix past the edge gives width 0.
        int x0 = Math.min(ix, mImageWidth);
        int y0 = Math.min(iy, mImageHeight);
        return new int[] {x0, y0, Math.min(iw, mImageWidth - x0), Math.min(ih, mImageHeight - y0)};
    }

    /**
     * LZW-decodes the image data sub-blocks into pixels (color indexes). Returns the number of
     * pixels decoded; a short count leaves the rest of the image untouched.
     */
    private int readPixels(byte[] pixels) throws IOException {
        int minCodeSize = readByte();
        // 12 would put the clear code at 4096, past the end of the tables.
        if (minCodeSize < 1 || minCodeSize > 11) {
            throw new IllegalStateException("invalid LZW code size: " + minCodeSize);
        }
        // For minCodeSize 8, clear is 256, end is 257 and the first free code is 258; codes start
        // 9 bits wide with mask 511.
        int clear = 1 << minCodeSize;
        int endOfInfo = clear + 1;
        short[] prefix = new short[MAX_LZW_CODES];
        byte[] suffix = new byte[MAX_LZW_CODES];
        // One extra slot, because a chain can reach every table entry and the code == available
        // case pushes one more byte.
        byte[] stack = new byte[MAX_LZW_CODES + 1];
        for (int code = 0; code < clear; code++) {
            // Codes below clear stand for themselves, each a one-byte string.
            suffix[code] = (byte) code;
        }

        int codeSize = minCodeSize + 1;
        int codeMask = (1 << codeSize) - 1;
        int available = clear + 2;
        int oldCode = -1;
        int first = 0;
        int datum = 0;
        int bits = 0;
        int blockSize = 0;
        int blockPos = 0;
        boolean blocksEnded = false;
        int count = 0;

        while (count < pixels.length) {
            if (bits < codeSize) {
                if (blockPos >= blockSize) {
                    // Cancel is polled once per sub-block, so at most 255 bytes apart.
                    if (mCanceled) {
                        return count;
                    }
                    blockSize = readBlock();
                    blockPos = 0;
                    // A zero-length sub-block is the image data terminator, already consumed, so
                    // nothing is left to skip.
                    if (blockSize == 0) {
                        blocksEnded = true;
                        break;
                    }
                }
                // New bytes go above the bits still held, because GIF packs codes least
                // significant bit first.
                datum |= (mBlock[blockPos++] & 0xFF) << bits;
                bits += 8;
                continue;
            }
            int code = datum & codeMask;
            datum >>= codeSize;
            bits -= codeSize;

            if (code == clear) {
                codeSize = minCodeSize + 1;
                codeMask = (1 << codeSize) - 1;
                available = clear + 2;
                oldCode = -1;
                continue;
            }
            // End of information, or a code that is neither defined nor the one being defined,
            // stops decoding with count short.
            if (code == endOfInfo || code > available) {
                break;
            }
            // The first code after a clear has no predecessor, so it must be a root and is written
            // out directly.
            if (oldCode == -1) {
                if (code >= clear) {
                    break;
                }
                pixels[count++] = suffix[code];
                oldCode = code;
                first = code;
                continue;
            }

            int inCode = code;
            int top = 0;
            // The code being defined is the previous string plus its own first byte, so that byte
            // is pushed first and the walk starts from oldCode.
            if (code == available) {
                stack[top++] = (byte) first;
                code = oldCode;
            }
            // Pushes suffixes in reverse until a root below clear remains; the clear and end codes
            // never enter a chain.
            while (code > endOfInfo) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xFF;
            stack[top++] = (byte) first;

            // The new entry is the previous string plus the first byte of this one. When available
            // reaches 512 with 9-bit codes, the width grows to 10 and the mask becomes 511 + 512 =
            // 1023. At 4096 the table is full and the width stays at 12.
            if (available < MAX_LZW_CODES) {
                prefix[available] = (short) oldCode;
                suffix[available] = (byte) first;
                available++;
                if ((available & codeMask) == 0 && available < MAX_LZW_CODES) {
                    codeSize++;
                    codeMask += available;
                }
            }
            oldCode = inCode;

            // Pops the reversed bytes into the output, stopping at the end of the pixel buffer
            // even when the string is longer.
            while (top > 0 && count < pixels.length) {
                pixels[count++] = stack[--top];
            }
        }

        // After an early stop, the image's remaining sub-blocks are read off so the stream sits at
        // the next block.
        if (!blocksEnded) {
            skipBlocks();
        }
        return count;
    }


    //--------------------------------------------------------------------
    // 読み込み

    private int[] readColorTable(int entries) throws IOException {
        int[] table = new int[entries];
        for (int i = 0; i < entries; i++) {
            int r = readByte();
            int g = readByte();
            int b = readByte();
            // Every palette entry is fully opaque; transparency comes only from the graphic
            // control index.
            table[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return table;
    }

    private int readByte() throws IOException {
        int value = mInputStream.read();
        if (value < 0) {
            throw new IOException("unexpected end of stream");
        }
        mReadSize++;
        return value;
    }

    private int readShort() throws IOException {
        int low = readByte();
        // Little-endian: the bytes 0x40 then 0x01 give 0x0140, which is 320.
        return low | (readByte() << 8);
    }

    private void skipBytes(int size) throws IOException {
        for (int i = 0; i < size; i++) {
            readByte();
        }
    }

    /** Reads one data sub-block into mBlock and returns its size (0 for the terminator). */
    private int readBlock() throws IOException {
        int size = readByte();
        int read = 0;
        while (read < size) {
            // InputStream.read may return fewer bytes than asked for, so the loop runs until the
            // whole sub-block is in mBlock.
            int n = mInputStream.read(mBlock, read, size - read);
            if (n < 0) {
                throw new IOException("unexpected end of stream");
            }
            read += n;
        }
        // readByte already counted the length byte; this adds the payload.
        mReadSize += size;
        return size;
    }

    private void skipBlocks() throws IOException {
        while (readBlock() > 0) {
            if (mCanceled) {
                return;
            }
        }
    }
}
