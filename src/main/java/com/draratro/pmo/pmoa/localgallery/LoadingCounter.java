/*
 * Counts loads in flight and tells the listener when the count leaves zero (onLoadStarted) and
 * when it returns to zero (onLoadFinished). Surplus releases are clamped at zero, and reset clears
 * the count without any callback.
 */
package com.draratro.pmo.pmoa.localgallery;

class LoadingCounter {

    private int mCounter = 0;
    private LocalGalleryAdapter.LoadStateListener mLoadStateListener;

    public LoadingCounter(LocalGalleryAdapter.LoadStateListener listener) {
        mLoadStateListener = listener;
    }

    public void reset() {
        mCounter = 0;
    }

    public void addRef() {
        if (mCounter == 0 && mLoadStateListener != null) {
            mLoadStateListener.onLoadStarted();
        }
        mCounter++;
    }

    public void release(int totalItemCount, boolean loadCanceled) {
        mCounter--;
        if (mCounter == 0 && mLoadStateListener != null) {
            mLoadStateListener.onLoadFinished(totalItemCount, loadCanceled);
        }
        if (mCounter < 0) {
            mCounter = 0;
        }
    }
}
