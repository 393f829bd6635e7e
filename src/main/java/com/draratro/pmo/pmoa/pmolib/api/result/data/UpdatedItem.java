package com.draratro.pmo.pmoa.pmolib.api.result.data;

/**
 * 更新アイテム
 */
public class UpdatedItem extends LibraryItem{

	/** 削除済みかどうか */
	public Boolean mIsDeleted = null;
}
