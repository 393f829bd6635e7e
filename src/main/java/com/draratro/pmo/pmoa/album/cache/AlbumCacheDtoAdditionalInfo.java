/*
 * Holds the supplementary parts of a cached album entry: two string-keyed sorted maps, one of top
 * thumbnail items and one of friend information. It also checks that an instance has both maps
 * before use.
 */
package com.draratro.pmo.pmoa.album.cache;

import com.draratro.pmo.pmoa.content.ContentDto;

import java.io.Serializable;
import java.util.TreeMap;

/**
 * アルバムキャッシュの構成要素(Element) DTO。
 * 補助的な内容のみ。
 *
 */
public class AlbumCacheDtoAdditionalInfo implements Serializable {

    private static final long serialVersionUID = 2803768463182600858L;

    /**
     * アルバムの代表サムネイルコンテンツアイテム。
     */
    public TreeMap<String, ContentDto> mTopItemMap = null;

    /**
     * フレンド情報(アバター、画面表示名等)。
     */
    public TreeMap<String, AlbumCacheDtoFriendInfo> mFriendInfoMap = null;

    /**
     * 与えられたマップのコピーを保持する。nullの場合は空のマップを作る。
     *
     * @param topItemMap  アルバムの代表サムネイルコンテンツアイテム
     * @param friendInfoMap フレンド情報(アバター、画面表示名等)
     */
    public AlbumCacheDtoAdditionalInfo(
            TreeMap<String, ContentDto> topItemMap  // アルバムの代表サムネイルコンテンツアイテム
            , TreeMap<String, AlbumCacheDtoFriendInfo> friendInfoMap // フレンド情報(アバター、画面表示名等)
    ) {

        // Each map is copied into a new TreeMap, so later changes to the caller's map do not
        // affect this object, but the values themselves are shared; a null map becomes an empty
        // one, so a newly built instance passes validateIfThrow.
        if (null != topItemMap) {
            mTopItemMap = new TreeMap<String, ContentDto>(topItemMap);
        } else {
            mTopItemMap = new TreeMap<String, ContentDto>();
        }

        if (null != friendInfoMap) {
            mFriendInfoMap = new TreeMap<String, AlbumCacheDtoFriendInfo>(friendInfoMap);
        } else {
            mFriendInfoMap = new TreeMap<String, AlbumCacheDtoFriendInfo>();
        }
    }

    /**
     * 与えられたDTOのinstanceが正常に処理可能か否かを判断する。
     * @param dto
     * @throws IllegalArgumentException
     */
    public static void validateIfThrow(AlbumCacheDtoAdditionalInfo dto)
            throws IllegalArgumentException {

        // The fields are public and can be set to null after construction, so this checks the
        // object and both maps and throws for the first one found null.
        if (null == dto) {
            throw new IllegalArgumentException("null == dto");
        } else if (null == dto.mTopItemMap) {
            throw new IllegalArgumentException("null == dto.mTopItemMap");
        } else if (null == dto.mFriendInfoMap) {
            throw new IllegalArgumentException("null == dto.mFriendInfoMap");
        }

        return;
    }


}
