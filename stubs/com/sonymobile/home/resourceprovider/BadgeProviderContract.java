/*
 * Stand-in for the launcher badge contract (com.sonymobile.home.resourceprovider.BadgeProviderContract)
 * that util/Badge/BadgeUtil inserts its badge rows through: the provider's content URI. Where no
 * launcher provides it, acquiring a client for it gives null and BadgeUtil takes its failure path.
 */
package com.sonymobile.home.resourceprovider;

import android.net.Uri;

public final class BadgeProviderContract {

    private static final String AUTHORITY = "com.sonymobile.home.resourceprovider";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/badge");

    private BadgeProviderContract() {
    }
}
