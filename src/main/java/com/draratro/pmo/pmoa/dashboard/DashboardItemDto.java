/*
 * Plain holder pairing a dashboard section id with the resource ids of its icon and label text.
 */
package com.draratro.pmo.pmoa.dashboard;

class DashboardItemDto {

    public int mDashboardId         = -1;
    public int mDashboardIconResId  = -1;
    public int mDashboardTextResId  = -1;

    public DashboardItemDto(int dashboardId, int iconResId, int textResId) {
        mDashboardId        = dashboardId;
        mDashboardIconResId = iconResId;
        mDashboardTextResId = textResId;
    }

}
