package com.draratro.pmo.pmoa.pmolib.api.result.data;

import java.util.Date;

/**
 * 共有アルバムデータ
 */
public class SharedAlbumItem extends AlbumItem{

	/** 共有日付 */
	public Date mSharedDate = null;
}
