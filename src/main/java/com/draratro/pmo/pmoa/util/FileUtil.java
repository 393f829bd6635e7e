/*
 * Splits file names into base and extension, and picks a free numbered name in a directory for
 * downloads or saves. It also copies files through NIO channels and creates, lists or recursively
 * deletes directory trees. Failures are logged through PmoLog: the copy and delete methods return
 * false, while the name helpers and createDirectory throw.
 */
package com.draratro.pmo.pmoa.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtil {

  private static final String TAG = "FileUtil";

  public static String getFileExt(String fileName) throws IllegalArgumentException {
    if (TextUtils.isEmpty(fileName)) throw new IllegalArgumentException("fileName == empty");

    int pos = fileName.lastIndexOf(".");
    // The split is at the last dot, so "a.tar.gz" gives "gz" and a name with no dot gives "". A
    // leading dot is not treated specially, so ".profile" gives "profile".
    return (pos != -1) ? fileName.substring(pos + 1) : "";
  }

  public static String removeFileExt(String fileName) throws IllegalArgumentException {
    if (TextUtils.isEmpty(fileName)) throw new IllegalArgumentException("fileName == empty");

    int pos = fileName.lastIndexOf('.');
    // A dot at index 0 marks a hidden name rather than an extension, so ".profile" is returned
    // unchanged, while "a.tar.gz" becomes "a.tar".
    return (pos != -1 && pos != 0) ? fileName.substring(0, pos) : fileName;
  }

  public static String[] splitFileName(String fileName) throws IllegalArgumentException {
    if (TextUtils.isEmpty(fileName)) throw new IllegalArgumentException("fileName == empty");

    String[] splitFileName = {"", ""};

    int pos = fileName.lastIndexOf('.');
    // The extension part keeps its dot, so "photo.jpg" becomes {"photo", ".jpg"}; a name with no
    // dot, or only a leading dot, gets an empty extension.
    if (pos > 0) {
      splitFileName[0] = fileName.substring(0, pos);
      splitFileName[1] = fileName.substring(pos);
    }
    else {
      splitFileName[0] = fileName;
      splitFileName[1] = "";
    }

    return splitFileName;
  }

  /**
   * ダウンロード/保存用のパスを返す
   */
  public static File getAvailableFilePath(File dirPath, final String srcFileName, int maxNumber) {
    File filePath = new File(dirPath, srcFileName);
    // If the name is not taken, it is returned as is. Otherwise "photo(1).jpg", "photo(2).jpg" and
    // so on are tried up to maxNumber, and null is returned when all are taken; a maxNumber below
    // 1 then always yields null.
    if (filePath.isFile()) {
      String[] fileName = splitFileName(srcFileName);
      int i = 1;
      for (; i <= maxNumber; i++) {
        String newFileName = fileName[0] + "(" + i + ")" + fileName[1];
        filePath = new File(dirPath, newFileName);
        if (!filePath.isFile()) {
          break;
        }
      }
      if (i > maxNumber) {
        filePath = null;
      }
    }
    return filePath;
  }

  public static boolean copyFile(File srcFile, File dstFile) {
    boolean result = false;
    FileChannel src = null;
    FileChannel dst = null;
    try {
      src = new java.io.FileInputStream(srcFile).getChannel();
      dst = new java.io.FileOutputStream(dstFile).getChannel();
      src.transferTo(0, src.size(), dst);
      // Each channel is set to null after a successful close so the finally block does not close
      // it again; the finally block only closes channels left open by an exception.
      src.close(); src = null;
      dst.close(); dst = null;
      result = true;
    }
    catch (FileNotFoundException e) {
      PmoLog.e(TAG, e);
    }
    catch (IOException e) {
      PmoLog.e(TAG, e);
    }
    finally {
      if (src != null) {
        try {
          src.close();
        }
        catch (IOException e) {
          PmoLog.e(TAG, e);
        }
      }
      if (dst != null) {
        try {
          dst.close();
        }
        catch (IOException e) {
          PmoLog.e(TAG, e);
        }
      }
    }
    return result;
  }

  public static void dumpFiles(File dir) {
    File[] files = dir.listFiles();
    if(files != null) {
      for(File file: files) {
        // Entries inside a subdirectory are logged before the subdirectory itself.
        if(file.isDirectory()) dumpFiles(file);
        PmoLog.i(TAG, "File: " + file);
      }
    }
  }

  public static void createDirectory(File dir) throws IOException {
    // ディレクトリを作成する。
    if (!dir.exists()) {
      // The result of mkdirs is ignored; the existence and type check below decides success, which
      // also covers a directory created concurrently.
      dir.mkdirs();
    }
    // チェック
    if (!dir.exists() || !dir.isDirectory()) {
      throw new IOException("dir: " + dir);
    }
  }

  public static boolean deleteDirectory(File dir) {
    boolean result = true;
    // A directory that does not exist counts as deleted and gives true. The contents are removed
    // first because File.delete fails on a non-empty directory.
    if (dir.exists()) {
      if (!deleteFiles(dir)) {
        result = false;
      }
      if (!dir.delete()) {
        result = false;
      }
    }
    return result;
  }

  public static boolean deleteFiles(File dir) {
    boolean result = true;
    File[] files = dir.listFiles();
    if(files == null) {
      return result;
    }
    for(File file: files) {
      // The loop goes on after failures, so as much as possible is deleted; the result is false if
      // any entry, at any depth, could not be removed.
      if(file.isDirectory() && !deleteFiles(file)) {
        result = false;
      }
      PmoLog.i(TAG, "File: " + file);
      if(!file.delete()) {
        PmoLog.e(TAG, "File#delete() failed. file: " + file);
        result = false;
      }
    }
    return result;
  }

}
