/*
 * Adds media files to MediaStore in one of two ways. The first asks MediaScannerConnection to scan
 * only the given paths and reports the resulting content URIs back on the caller's thread. The
 * second inserts a row directly through ContentResolver. Each way derives the MIME type from the
 * file extension through getMimeTypeFromExt and rejects files whose type is unknown.
 */
package com.draratro.pmo.pmoa.util;

import android.app.Application;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.Locale;

public class MediaStoreUtil {

  // ContentProviderへのコンテンツの登録が完了した際に呼び出されるリスナ
  public interface OnRegisterFileCompletedListener {
    // 正常に登録できた場合に呼び出される
    public void onRegisterCompleted(final String filePath, final Uri contentUri);
  }

  // ContentProviderへの複数のコンテンツ登録時に呼び出されるリスナ
  public interface OnRegisterFileListCompletedListener {
    // 正常に登録できた場合に呼び出される
    public void onRegisterFileListCompleted(final ArrayList<String> filePathList, final ArrayList<Uri> contentUriList, final String mimeType);
  }

  // 「MediaScannerConnection」クラスを使ってメディアファイルをMediaStoreへ登録する。
  // ContentProviderへのコンテンツ登録完了を「OnRegisterFileCompletedListener」で通知する。
  // ※本メソッドを使うようにすることで、端末の全メディアファイルをスキャンするのを回避できる ※
  public static void registerContentByScanningFile(Application application, final String filePath, final OnRegisterFileCompletedListener listener)
    throws IllegalArgumentException {

    if (application == null) throw new IllegalArgumentException("application == null");
    if (TextUtils.isEmpty(filePath)) throw new IllegalArgumentException("filePath == empty");
    final String mimeType = getMimeTypeFromExt(filePath);
    if (TextUtils.isEmpty(mimeType)) throw new IllegalArgumentException("mimeType == empty");

    // A Handler made with the no-argument constructor binds to the calling thread's Looper, so
    // these methods must be called from a thread that has one, such as the main thread.
    final Handler handler = new Handler();
    MediaScannerConnection.scanFile(application.getApplicationContext(), new String[]{filePath}, new String[]{mimeType},
        new MediaScannerConnection.OnScanCompletedListener() {
          @Override
          public void onScanCompleted(String path, final Uri contentUri){
            if (listener != null) {
              // 一度呼び出し元のスレッドで処理されるようにする。（複数スレッドから呼ばれる可能性があるため）
              handler.post(new Runnable() { public void run() {
                // The listener receives the caller's original filePath, not the path string the
                // scanner passed back.
                listener.onRegisterCompleted(filePath, contentUri);
              }});
            }
          }
        });

  }

  // 「MediaScannerConnection」クラスを使って複数メディアファイルをMediaStoreへ登録する。
  // ContentProviderへのコンテンツ登録完了を「OnRegisterFileListCompletedListener」で通知する。
  // ※本メソッドを使うようにすることで、端末の全メディアファイルをスキャンするのを回避でき、且つ全ファイルの登録完了を待つことが出来る ※
  public static void registerContentByScanningFileList(Application application, final ArrayList<String> filePathList, final OnRegisterFileListCompletedListener listener)
    throws IllegalArgumentException, IllegalStateException {

    if (application == null) throw new IllegalArgumentException("application == null");
    if (filePathList == null || filePathList.isEmpty()) throw new IllegalArgumentException("filePathList == empty");

    final ArrayList<String> mimeTypeList = new ArrayList<String>(filePathList.size());
    for (String filePath: filePathList){
      final String mimeType = getMimeTypeFromExt(filePath);
      // An unknown extension raises IllegalStateException here, unlike the single-file method,
      // which raises IllegalArgumentException.
      if (TextUtils.isEmpty(mimeType)) throw new IllegalStateException("mimeType == empty");
      mimeTypeList.add(mimeType);
      // All files must share the MIME type of the first, compared without case. For example,
      // "a.jpg" and "b.JPG" both map to image/jpeg and pass, while "a.jpg" with "b.mp4" throws
      // before any scan starts.
      if (!mimeType.equalsIgnoreCase(mimeTypeList.get(0))) throw new IllegalArgumentException("incompatible mime-types");
    }

    // These lists fill in the order the scanner reports completions, and they are the same objects
    // later handed to the listener.
    final ArrayList<String> pathList = new ArrayList<String>(filePathList.size());
    final ArrayList<Uri> uriList = new ArrayList<Uri>(filePathList.size());
    final Handler handler = new Handler();
    MediaScannerConnection.scanFile(application.getApplicationContext(), filePathList.toArray(new String[filePathList.size()]), mimeTypeList.toArray(new String[mimeTypeList.size()]),
        new MediaScannerConnection.OnScanCompletedListener() {
          @Override
          public void onScanCompleted(String path, final Uri contentUri){
            pathList.add(path);
            uriList.add(contentUri);
            // The listener fires once the number of reported files reaches the input size, so for
            // three files only the third completion posts the callback.
            if (pathList.size() >= filePathList.size()) {
              if(listener != null) {
                // 一度呼び出し元のスレッドで処理されるようにする。（複数スレッドから呼ばれる可能性があるため）
                handler.post(new Runnable() { public void run() {
                  listener.onRegisterFileListCompleted(pathList, uriList, mimeTypeList.get(0)); // onRegisterFileListCompletedは必ず１回だけコールされる事になる
                }});
              }
            }
          }
        });

  }

  // 「ContentResolver」クラスを使ってメディアファイルをMediaStoreへ登録する。
  public static Uri registerContentByUsingContentResolver(Application application, final String filePath)
    throws IllegalArgumentException {

    if (application == null) throw new IllegalArgumentException("application == null");
    if (TextUtils.isEmpty(filePath)) throw new IllegalArgumentException("filePath == empty");
    final String mimeType = getMimeTypeFromExt(filePath);
    if (TextUtils.isEmpty(mimeType)) throw new IllegalArgumentException("mimeType == empty");

    ContentValues values = new ContentValues(7);
    Uri dstUri = null;
    // The row goes to the Images or Video table by MIME prefix. For example, "image/png" goes to
    // Images, "video/mp4" to Video, and "audio/mpeg" throws.
    if (mimeType.startsWith("image")) {
      values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
      values.put(MediaStore.Images.ImageColumns.DATA, filePath);
      dstUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    } else if (mimeType.startsWith("video")) {
      values.put(MediaStore.Video.VideoColumns.MIME_TYPE, mimeType);
      values.put(MediaStore.Video.VideoColumns.DATA, filePath);
      dstUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    } else {
      throw new IllegalArgumentException("unknown mimeType: " + mimeType);
    }
    // Returns the URI produced by the insert, not the table URI chosen above.
    dstUri = application.getContentResolver().insert(dstUri, values);
    return dstUri;

  }


  public static String getMimeTypeFromExt(String filePath) {
    final String fileExt = FileUtil.getFileExt(filePath);
    // The extension is lowercased with a fixed locale before the lookup, so "IMG.JPG" is looked up
    // as "jpg". A path with no extension looks up "", and an empty path throws from getFileExt.
    final String lowerFileExt = fileExt.toLowerCase(Locale.ENGLISH);
    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lowerFileExt);
    return mimeType;
  }
}
