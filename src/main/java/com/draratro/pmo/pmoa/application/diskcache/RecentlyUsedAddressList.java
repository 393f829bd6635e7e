/*
 * Keeps a most-recent-first list of addresses, stored through AppSettingStore and capped at 30.
 * add drops case-insensitive duplicates of the new address, removes the last entry when the list
 * is full, inserts the new address at the front and writes the whole list back. getAll reads the
 * list and returns at most its first 30 entries; removeAll stores null in place of the list. A
 * null context throws IllegalArgumentException. A missing store, or a missing list when reading or
 * adding, throws IllegalStateException.
 */
package com.draratro.pmo.pmoa.application.diskcache;

import android.content.Context;
import android.text.TextUtils;

import com.draratro.pmo.pmoa.pmolib.util.PmoLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RecentlyUsedAddressList {

    /**
     * Cap on the entries that add keeps and getAll returns.
     */
    private static final int MAX_ADDRESS_COUNT = 30;

    private static final String TAG = "RecentlyUsedAddressList";

    public static List<String> getAll(Context context) throws IllegalArgumentException, IllegalStateException {
        PmoLog.v(TAG);

        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }

        final AppSettingStore settings = AppSettingStore.getInstance(context);
        if (settings == null) {
            throw new IllegalStateException("settings == null");
        }

        List<String> recipientList = settings.getRecentlyUsedAddressList();
        if (recipientList == null) {
            throw new IllegalStateException("recipientList == null");
        }

        // サイズが MAX_ADDRESS_COUNT 以上なら0～MAX_ADDRESS_COUNTの範囲を取り出す
        if (recipientList.size() >= MAX_ADDRESS_COUNT) {
            // Cuts a longer list to its first 30, the most recent entries. subList returns a view
            // backed by the list from getRecentlyUsedAddressList, not a separate list.
            recipientList = recipientList.subList(0, MAX_ADDRESS_COUNT);
        }

        return recipientList;
    }

    public static void add(Context context, final String sharedUser) throws IllegalArgumentException, IllegalStateException {
        PmoLog.v(TAG, "address: " + sharedUser);

        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }

        if (TextUtils.isEmpty(sharedUser)) {
            throw new IllegalArgumentException("mailAddress == empty");
        }

        final AppSettingStore settings = AppSettingStore.getInstance(context);
        if (settings == null) {
            throw new IllegalStateException("settings == null");
        }

        final ArrayList<String> recipientList = settings.getRecentlyUsedAddressList();
        if (recipientList == null) {
            throw new IllegalStateException("recipientList == null");
        }

        // 同一アドレスが含まれていたら削除
        for (Iterator<String> iterator = recipientList.iterator(); iterator.hasNext();) {
            final String address = iterator.next();
            if (sharedUser.equalsIgnoreCase(address)) {
                iterator.remove();
            }
        }

        // サイズが MAX_ADDRESS_COUNT に達していたら最後の要素を削除
        if (recipientList.size() >= MAX_ADDRESS_COUNT) {
            recipientList.remove(recipientList.size() - 1);
        }

        // 0番目に、今回使用した宛先を追加
        recipientList.add(0, sharedUser);

        // Changes to the list are kept only once it is handed back to the store.
        settings.setRecentlyUsedAddressList(recipientList);
    }

    public static void removeAll(Context context) throws IllegalArgumentException, IllegalStateException {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }

        final AppSettingStore settings = AppSettingStore.getInstance(context);
        if (settings == null) {
            throw new IllegalStateException("settings == null");
        }

        // Clears the history by storing null rather than an empty list.
        settings.setRecentlyUsedAddressList(null);
    }

}
