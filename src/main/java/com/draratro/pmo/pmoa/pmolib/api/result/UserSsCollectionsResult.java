/*
 * Carries a collection listing as a total count and a list of SsCollectionItem; both start null
 * and stay so unless set.
 */
package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.api.result.data.SsCollectionItem;
import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

import java.util.List;

public class UserSsCollectionsResult extends WebRequestResult{

	/** 総スクイーズ件数 */
	public Integer mTotalSsCollectionCount = null;

    /** スクイーズ情報リスト */
    public List<SsCollectionItem> mSsCollections = null;
}
