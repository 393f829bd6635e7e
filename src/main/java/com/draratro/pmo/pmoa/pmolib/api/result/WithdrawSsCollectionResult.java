package com.draratro.pmo.pmoa.pmolib.api.result;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestResult;

/**
 * スクイーズ脱退のAPIレスポンス
 */
public class WithdrawSsCollectionResult extends WebRequestResult{
}
