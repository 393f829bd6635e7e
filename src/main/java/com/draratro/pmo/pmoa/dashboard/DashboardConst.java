/*
 * Integer ids 1 to 5 for the dashboard's sections. Each constant has a distinct value.
 */
package com.draratro.pmo.pmoa.dashboard;

public class DashboardConst {

    public static final int RECALL              = 1;
    public static final int CALENDAR            = 2;
    public static final int MY_COLLECTIONS      = 3;    // My アルバム
    public static final int FRIENDS_COLLECTIONS = 4;    // friend's アルバム
    public static final int SS_COLLECTIONS      = 5;    // スライドショーコレクション
}
