/*
 * Encrypts and decrypts strings with AES in CBC mode and returns the ciphertext as Base64 text,
 * using a fixed IV and a key that is derived once and then kept in PreferenceStore. Both public
 * methods go through resolveKey, which reuses the stored key when there is one. Otherwise it
 * derives the key by password-based key derivation from a base string plus Build.ID, then saves
 * it. Every failure is logged and turned into an empty string, so callers cannot tell failure from
 * empty input by the result.
 */
package com.draratro.pmo.pmoa.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.draratro.pmo.pmoa.application.diskcache.PreferenceStore;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil {

    private static String TAG = "CipherUtil";

    // BCシリーズが利用可能であることが前提
    private static String SECRET_KEY_ALGORITHM = "PBCQohuQJA076Ddo992UnhNDE-GGL-SY";

    /**
     * Must match between encrypt and decrypt; PKCS5 padding lets input of any length be encrypted.
     */
    private static String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";

    private static String KEY_ALGORITHM = "AES";

    /**
     * Iteration count of the derivation and bit length of the key it yields; changing either
     * changes the key only on devices that have no key stored yet.
     */
    private static int PBE_ITERATION_COUNT = 1024;
    private static int PBE_KEY_LENGTH = 256; // 256bit = 32byte

    /**
     * Its bytes are the IV for every call, and they must equal the AES block size or cipher init
     * fails, which is caught and logged.
     */
    private static String SECRET_IV_SRC = "PLACEHOLDER_IV16"; // 16バイト
    private static String KEY_PASSWORD_BASE = "PLACEHOLDER_PASSWORD"; // パスワード作成に使うだけなので空文字でも動作上は問題なし
    private static String KEY_SALT = "PLACEHOLDER_SALT"; // kdf(パスワードから鍵生成)に使うので空文字はダメ

    /**
     * Null or empty input is rejected and gives an empty string. The text is turned into bytes
     * with the platform default charset, which decrypt must share for a round trip.
     */
    public static String encrypt(Context context, String original) {
        String encryptedString = "";

        try {

            if (TextUtils.isEmpty(original)) {
                throw new IllegalArgumentException("original == empty");
            }

            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, resolveKey(context),
                    resolveIv());

            byte[] encryptedData = cipher.doFinal(original.getBytes());

            // Base64.DEFAULT wraps long output into lines and ends it with a newline; decrypt
            // decodes with the same flag.
            encryptedString = new String(Base64.encodeToString(encryptedData, Base64.DEFAULT));
        } catch (NoSuchAlgorithmException e) {
            PmoLog.e(TAG, e);
        } catch (NoSuchPaddingException e) {
            PmoLog.e(TAG, e);
        } catch (InvalidKeyException e) {
            PmoLog.e(TAG, e);
        } catch (IllegalBlockSizeException e) {
            PmoLog.e(TAG, e);
        } catch (BadPaddingException e) {
            PmoLog.e(TAG, e);
        } catch (InvalidAlgorithmParameterException e) {
            PmoLog.e(TAG, e);
        } catch (InvalidKeySpecException e) {
            PmoLog.e(TAG, e);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return encryptedString;


    }

    /**
     * A wrong key or damaged input normally fails in doFinal with a padding error, which is logged
     * and gives an empty string.
     */
    public static String decrypt(Context context, String encrypted) {
        String decryptedString = "";

        try {
            if (TextUtils.isEmpty(encrypted)) {
                throw new IllegalArgumentException("encrypted == empty");
            }

            byte[] encryptedData = Base64.decode(encrypted, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, resolveKey(context),
                    resolveIv());
            byte[] decrypted = cipher.doFinal(encryptedData);

            decryptedString = new String(decrypted);

        } catch (NoSuchAlgorithmException e) {
            PmoLog.e(TAG, e);
        } catch (NoSuchPaddingException e) {
            PmoLog.e(TAG, e);
        } catch (InvalidKeyException e) {
            PmoLog.e(TAG, e);
        } catch (InvalidAlgorithmParameterException e) {
            PmoLog.e(TAG, e);
        } catch (IllegalBlockSizeException e) {
            PmoLog.e(TAG, e);
        } catch (BadPaddingException e) {
            PmoLog.e(TAG, e);
        } catch (InvalidKeySpecException e) {
            PmoLog.e(TAG, e);
        } catch (Exception e) {
            PmoLog.e(TAG, e);
        }

        return decryptedString;
    }

    private static IvParameterSpec resolveIv() {
        byte[] ivSrc = SECRET_IV_SRC.getBytes();
        return new IvParameterSpec(ivSrc);
    }

    /**
     * A stored key wins, so once one is saved, later changes to Build.ID or to the derivation
     * settings do not change the key.
     */
    private static Key resolveKey(Context context) throws NoSuchAlgorithmException,
            InvalidKeySpecException {

        SecretKeySpec key = restoreKey(context);

        if (key == null) {
            key = createKey(context);
        }

        return key;
    }

    /**
     * Appending Build.ID to the base password makes devices with different build IDs derive
     * different keys. The result is saved before it is returned, so later calls restore it instead
     * of deriving again.
     */
    private static SecretKeySpec createKey(Context context) throws NoSuchAlgorithmException,
            InvalidKeySpecException {

        String id = Build.ID;

        String password = KEY_PASSWORD_BASE + id;

        KeySpec keySpec = new PBEKeySpec(password.toCharArray(), KEY_SALT.getBytes(),
                PBE_ITERATION_COUNT, PBE_KEY_LENGTH);

        SecretKeyFactory factory = SecretKeyFactory
                .getInstance(SECRET_KEY_ALGORITHM);

        SecretKeySpec key = new SecretKeySpec(factory.generateSecret(keySpec)
                .getEncoded(), KEY_ALGORITHM);

        saveKey(context, key);

        return key;
    }

    private static void saveKey(Context context, SecretKeySpec key) {
        PreferenceStore.saveMiscInfo(context, SerializableUtil.toString(key));
    }

    /**
     * An empty stored string means no key yet. Otherwise SerializableUtil turns the string back
     * into an object that is cast to a key; a cast failure propagates up to the caller's catch.
     */
    private static SecretKeySpec restoreKey(Context context) {
        SecretKeySpec key = null;

        String keyString = PreferenceStore.restoreMiscInfo(context);

        if (TextUtils.isEmpty(keyString)) {
            return key;
        }

        key = (SecretKeySpec) SerializableUtil.fromString(keyString);

        return key;
    }
}
