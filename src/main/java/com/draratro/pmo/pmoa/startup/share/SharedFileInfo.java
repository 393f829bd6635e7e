/*
 * Carries the result of filtering shared files: the items kept for upload and how many were
 * dropped for unsupported format or for exceeding the size limit, as counted by SharedFileUtil.
 */
package com.draratro.pmo.pmoa.startup.share;

import com.draratro.pmo.pmoa.common.CommonItemDto;

import java.util.ArrayList;

public class SharedFileInfo {

    public ArrayList<CommonItemDto> mSharedFileList;
    public int mNumOfNotSupportedFormatFiles;
    public int mNumOfExceededMaxFileSizeFiles;

    public SharedFileInfo(ArrayList<CommonItemDto> sharedFileList, int numOfNotSupportedFormatFiles, int numOfExceededMaxFileSizeFiles) {
        mSharedFileList = sharedFileList;
        mNumOfNotSupportedFormatFiles = numOfNotSupportedFormatFiles;
        mNumOfExceededMaxFileSizeFiles = numOfExceededMaxFileSizeFiles;
    }
}
