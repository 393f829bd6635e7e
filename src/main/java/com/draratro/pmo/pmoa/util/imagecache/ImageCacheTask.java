/*
 * Runs maintenance work on an ImageCache (opening its disk cache, clearing, flushing, closing,
 * cleaning) off the calling thread and reports completion back. Each start method records a
 * listener, then calls execute, which submits the work to one executor shared by every instance,
 * so operations run one at a time in submission order. After the cache call returns, a second
 * runnable is posted to the Handler created in the constructor. There onPostExecute notifies the
 * listener on that Handler's thread.
 */
package com.draratro.pmo.pmoa.util.imagecache;

import android.os.Handler;

import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageCacheTask {

	private static final String TAG = "ImageCacheTask";

	private static final int TASK_OPEN = 0;
	private static final int TASK_CLEAR = 1;
	private static final int TASK_FLUSH = 2;
	private static final int TASK_CLOSE = 3;
	private static final int TASK_CLEAN = 4;

	private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
	
	private ImageCache mImageCache;
	/**
	 * Every start call replaces this, and it is read only when a task finishes, so with two tasks
	 * in flight on one instance the later listener is called for both.
	 */
	private CacheTaskListener mListener;
	private Handler mHandler;

	public interface CacheTaskListener {
        void onTaskFinished();
    }

	public ImageCacheTask(ImageCache imageCache) {
		mImageCache = imageCache;
		// The no-argument Handler binds to the Looper of the constructing thread, so this must be
		// constructed on a thread that has one, such as the main thread; completion callbacks run
		// there.
		mHandler = new Handler();
	}

	public void startOpenCacheTask(CacheTaskListener listener) {
		PmoLog.v(TAG);
		mListener = listener;
		execute(TASK_OPEN);
	}

    public void startClearCacheTask(CacheTaskListener listener) {
    	PmoLog.v(TAG);
        mListener = listener;
    	execute(TASK_CLEAR);
    }

    public void startFlushCacheTask(CacheTaskListener listener) {
    	PmoLog.v(TAG);
        mListener = listener;
    	execute(TASK_FLUSH);
    }

    public void startCloseCacheTask(CacheTaskListener listener) {
    	PmoLog.v(TAG);
        mListener = listener;
    	execute(TASK_CLOSE);
    }

    public void startCleanCacheTask(CacheTaskListener listener) {
    	PmoLog.v(TAG);
        mListener = listener;
    	execute(TASK_CLEAN);
    }

    private void execute(final int taskId) {
    	sExecutor.submit(new Runnable() {
    		@Override
    		public void run() {
    			doInBackground(taskId);
    			
    			// This is reached only when doInBackground returns normally; if the cache call
    			// throws, the exception stays in the discarded Future and no listener is called.
    			mHandler.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(taskId);
					}
				});
    		}
    	});
    }

    public void doInBackground(int taskId) {
        switch (taskId) {
            case TASK_OPEN:
            	PmoLog.v(TAG, "Task: TASK_OPEN");
                mImageCache.initDiskCache();
                break;
            case TASK_CLEAR:
            	PmoLog.v(TAG, "Task: TASK_CLEAR");
                mImageCache.clearCache();
                break;
            case TASK_FLUSH:
            	PmoLog.v(TAG, "Task: TASK_FLUSH");
                mImageCache.flush();
                break;
            case TASK_CLOSE:
            	PmoLog.v(TAG, "Task: TASK_CLOSE");
                mImageCache.close();
                break;
            case TASK_CLEAN:
            	PmoLog.v(TAG, "Task: TASK_CLEAN");
            	mImageCache.clean();
            	break;
            default:
            	break;
        }
    }

    protected void onPostExecute(int result) {
        if (mListener != null) {
        	mListener.onTaskFinished();
        }
    }
}
