/*
 * Serializable wrapper that carries a list of CommonItemDto items through intents; the constructor
 * stores the given list reference as is.
 */
package com.draratro.pmo.pmoa.common;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 共通フレームワークのインテントに渡すフォトアイテムリストです。
 */
public class CommonItemListDto implements Serializable {

    private static final long serialVersionUID = 372100999416262368L;

    public ArrayList<CommonItemDto> mItemList = null;

    public CommonItemListDto(ArrayList<CommonItemDto> list) {
        mItemList = list;
    }
}
