/*
 * Converts a Serializable object to a Base64 string of its Java serialization bytes, and back
 * again. A null object or an empty string returns null, and any stream or class-lookup failure is
 * logged and also returns null.
 */
package com.draratro.pmo.pmoa.util;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class SerializableUtil {

    private static String TAG = SerializableUtil.class.getSimpleName();

    public static String toString(Serializable serializableObj) {
        String base64StringFromSerializableObj = null;

        if (serializableObj == null) {
            return null;
        }

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(buffer);
            objectOutputStream.writeObject(serializableObj);
            // Closing flushes the object stream's buffered bytes into the array before toByteArray
            // reads it.
            objectOutputStream.close();
            // Base64.DEFAULT wraps long output with line breaks, so the string may contain
            // newlines; fromString decodes with the same flag.
            base64StringFromSerializableObj = new String(Base64.encode(buffer.toByteArray(), Base64.DEFAULT));
        } catch (IOException e) {
            PmoLog.e(TAG, e);
        }

        return base64StringFromSerializableObj;
    }

    public static Serializable fromString(String base64StringFromSerializableObj) {
        Serializable serializableObj = null;

        if (TextUtils.isEmpty(base64StringFromSerializableObj)) {
            return null;
        }

        try {
            byte[] keyBinary = Base64.decode(base64StringFromSerializableObj, Base64.DEFAULT);

            final ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(keyBinary));
            // readObject rebuilds the object from the classes in this app, so a missing or
            // incompatibly changed class ends in an exception and a null result.
            serializableObj= (Serializable) objectInputStream.readObject();
        } catch (StreamCorruptedException e) {
            PmoLog.e(TAG, e);
        } catch (IOException e) {
            PmoLog.e(TAG, e);
        } catch (ClassNotFoundException e) {
            PmoLog.e(TAG, e);
        }

        return serializableObj;
    }

}
