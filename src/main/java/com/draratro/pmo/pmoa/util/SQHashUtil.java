/*
 * Wraps a native quick-hash generator in static helpers that hash a file, compare a file or
 * another hash against a hash, and read library and algorithm versions. Every helper uses one
 * lazily created generator, and a failure to create it surfaces as UnsatisfiedLinkError. String
 * arguments are checked for emptiness first. Depending on the method, generator exceptions become
 * IllegalStateException, become an error number, or propagate unchanged; compRes renders
 * comparison flags as text.
 */
package com.draratro.pmo.pmoa.util;

import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmolib.util.PmoLog;
import com.draratro.sqhash.SonyQuickHashException;
import com.draratro.sqhash.SonyQuickHashGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SQHashUtil {

    private static final String TAG = SQHashUtil.class.getSimpleName();

    /**
     * Volatile so the double-checked creation below publishes a fully built generator to other
     * threads.
     */
    private static volatile SonyQuickHashGenerator sInstance = null;

    private static SonyQuickHashGenerator getSqHashGenerator() throws UnsatisfiedLinkError {
        try {
            // The outer check skips the lock once the generator exists; the inner one stops two
            // threads that both saw null from building two generators.
            if (sInstance == null) {
                // 他スレッドから同時に参照されていた場合の対処(ダブルチェックロッキングパターン)
                synchronized (SonyQuickHashGenerator.class) {
                    if (sInstance == null) {
                        sInstance = new SonyQuickHashGenerator();
                    }
                }
            }
        } catch (Error e) {
            // UnsatisfiedLinkError
            PmoLog.e(TAG, e.toString());
            // Any Error from creation, not only a link error, ends here as a new
            // UnsatisfiedLinkError with no message. sInstance stays null, so the next call tries
            // again.
            throw new UnsatisfiedLinkError();
        }
        return sInstance;
    }

    /**
     * pathで指定されたファイルデータに対するハッシュデータを作成する
     * 
     * @param path 取り込み対象のファイルパス
     * @return ハッシュデータ
     * @throws FileNotFoundException ファイルオープン時に失敗
     * @throws UnsatisfiedLinkError JNIライブラリの読み込みに失敗
     * @throws SonyQuickHashException Quick hash engineによるエラー発生
     */
    public static String createHash(String path) throws FileNotFoundException, UnsatisfiedLinkError, SonyQuickHashException {
        String hash = null;
        FileInputStream fis = null;
        try {
            // An empty path fails here as FileNotFoundException, unlike the
            // IllegalArgumentException the other methods use.
            if (TextUtils.isEmpty(path)) {
                throw new FileNotFoundException("path == empty");
            }
            // Fetched before the file check, so a native load failure is reported even for a path
            // that does not exist.
            SonyQuickHashGenerator sqHashGenerator = getSqHashGenerator();

            final File file = new File(path);
            if ((file == null) || !file.exists() || !file.isFile()) {
                throw new FileNotFoundException("file: " + path);
            }
            fis = new FileInputStream(path);
            // Quick-hash exceptions are not caught here and reach the caller unchanged; the stream
            // is still closed in finally.
            hash = sqHashGenerator.createHash(fis, file.length());
        } finally {
            if (fis != null) {
                try {
                    // Close failures are logged and swallowed so they never replace the hash or an
                    // exception already in flight.
                    fis.close();
                } catch (IOException e) {
                    PmoLog.e(TAG, e);
                }
            }
        }
        return hash;
    }

    /**
     * ファイルからハッシュを作成しそれを指定されたハッシュと比較する
     * 
     * @param path ハッシュを作成する画像ファイルのパス
     * @param hash 指定されたハッシュ
     * @return 一致時：0 不一致時：フラグ値（1,2,4,8,16）のいずれかの組合せ
     * @throws IllegalArgumentException パラメータ不正
     * @throws IllegalStateException ファイルに対するハッシュ生成に失敗
     * @throws FileNotFoundException 指定されたファイル不明
     * @throws UnsatisfiedLinkError JNIの読み込みに失敗
     */
    public static int compareHash(String path, String hash) throws IllegalArgumentException, IllegalStateException,
            FileNotFoundException, UnsatisfiedLinkError {
        int ret = -1;
        FileInputStream fis = null;
        try {
            if (TextUtils.isEmpty(path)) {
                throw new IllegalArgumentException("path == empty");
            }
            if (TextUtils.isEmpty(hash)) {
                throw new IllegalArgumentException("hash == empty");
            }

            SonyQuickHashGenerator sqHashGenerator = getSqHashGenerator();

            final File file = new File(path);
            if ((file == null) || !file.exists() || !file.isFile()) {
                throw new FileNotFoundException("file: " + path);
            }

            fis = new FileInputStream(path);
            // Returns 0 on a match, otherwise an OR of the flags that compRes names; 3, for
            // example, means both the contents hash and the meta hash differ.
            ret = sqHashGenerator.compareHash(fis, file.length(), hash);
        } catch (SonyQuickHashException e) {
            PmoLog.e(TAG, e);
            // Only the message is carried over; the original exception is logged but not attached
            // as the cause.
            throw new IllegalStateException(e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    PmoLog.e(TAG, e);
                }
            }
        }
        return ret;
    }

    /**
     * ハッシュ間の比較をする
     * 
     * @param hash1 指定されたハッシュ1
     * @param hash2 指定されたハッシュ2
     * @return 比較結果（ハッシュ不正時はエラー番号）
     * @throws IllegalArgumentException パラメータ不正
     * @throws UnsatisfiedLinkError JNIの読み込みに失敗
     */
    public static int compareBetweenHash(String hash1, String hash2) throws IllegalArgumentException, UnsatisfiedLinkError {
        int ret = -1;
        try {
            if (TextUtils.isEmpty(hash1)) {
                throw new IllegalArgumentException("hash1 == empty");
            }
            if (TextUtils.isEmpty(hash2)) {
                throw new IllegalArgumentException("hash2 == empty");
            }

            SonyQuickHashGenerator sqHashGenerator = getSqHashGenerator();

            // A malformed hash is caught below and its error number is returned in place of a
            // comparison result, so callers get an int either way.
            ret = sqHashGenerator.compareBetweenHash(hash1, hash2);
        } catch (SonyQuickHashException e) {
            PmoLog.e(TAG, e);
            // SonyQuickHashException:Hashの構成不正 -> エラー番号を返す
            ret = e.getErrorNo();
        }
        return ret;
    }

    /**
     * ライブラリバージョンを取得する
     * 
     * @return バージョン
     * @throws UnsatisfiedLinkError JNIの読み込みに失敗
     */
    public static String getLibraryVersion() throws UnsatisfiedLinkError {
        String ret = null;

        SonyQuickHashGenerator sqHashGenerator = getSqHashGenerator();

        int major = sqHashGenerator.getLibraryMajorVersion();
        int minor = sqHashGenerator.getLibraryMinorVersion();
        // Joined as text, so major 2 and minor 10 give "2.10", which is not the decimal 2.1.
        ret = String.valueOf(major) + "." + String.valueOf(minor);
        return ret;
    }

    /**
     * ハッシュからアルゴリズムバージョンを取得する
     * 
     * @param hash 指定のハッシュ
     * @return アルゴリズムバージョン
     * @throws IllegalArgumentException パラメータ不正
     * @throws IllegalStateException ハッシュ情報の取得に失敗
     * @throws UnsatisfiedLinkError JNIの読み込みに失敗
     */
    public static String getAlgorithmVersionFromHash(String hash) throws IllegalArgumentException, IllegalStateException,
            UnsatisfiedLinkError {
        String ret = null;
        try {
            if (TextUtils.isEmpty(hash)) {
                throw new IllegalArgumentException("hash == empty");
            }

            SonyQuickHashGenerator sqHashGenerator = getSqHashGenerator();

            // Both numbers are read from the hash, not from the loaded library, so they describe
            // the algorithm that produced that hash.
            int major = sqHashGenerator.getAlgorithmMajorVersionFromHash(hash);
            int minor = sqHashGenerator.getAlgorithmMinorVersionFromHash(hash);
            ret = String.valueOf(major) + "." + String.valueOf(minor);
        } catch (SonyQuickHashException e) {
            PmoLog.e(TAG, e);
            // SonyQuickHashException:Hashの構成不正 -> Exceptionを返す
            throw new IllegalStateException(e.getMessage());
        }
        return ret;
    }

    /**
     * ハッシュからアルゴリズムIDを取得する
     * 
     * @param hash 指定のハッシュ
     * @return ハッシュID
     * @throws IllegalArgumentException パラメータ不正
     * @throws IllegalStateException ハッシュ情報の取得に失敗
     * @throws UnsatisfiedLinkError JNIの読み込みに失敗
     */
    public static String getAlgorithmIdFromHash(String hash) throws IllegalArgumentException, IllegalStateException,
            UnsatisfiedLinkError {
        String ret = null;
        try {
            if (TextUtils.isEmpty(hash)) {
                throw new IllegalArgumentException("hash == empty");
            }

            SonyQuickHashGenerator sqHashGenerator = getSqHashGenerator();

            // The numeric id is returned as its decimal string, e.g. 3 becomes "3".
            int id = sqHashGenerator.getAlgorithmIdFromHash(hash);
            ret = String.valueOf(id);
        } catch (SonyQuickHashException e) {
            PmoLog.e(TAG, e);
            // SonyQuickHashException:Hashの構成不正 -> Exceptionを返す
            throw new IllegalStateException(e.getMessage());
        }
        return ret;
    }

    /**
     * Tests bits 1, 2, 4, 8 and 16 in turn, appending one word plus a space for each set bit. 5
     * sets bits 1 and 4, giving "Different: ContentsHash Format ". Higher bits are not named, so
     * 32 gives just "Different: ".
     */
    public static String compRes(int def) {
        String ret = null;
        if (def == 0) {
            ret = "Hash is the same";
        } else {
            ret = "Different: ";
            if ((def & 1) == 1) {
                ret += "ContentsHash ";
            }

            if ((def & 2) == 2) {
                ret += "MetaHash ";
            }

            if ((def & 4) == 4) {
                ret += "Format ";
            }

            if ((def & 8) == 8) {
                ret += "Version ";
            }

            if ((def & 16) == 16) {
                ret += "AlgorithmID ";
            }
        }
        return ret;
    }
}
