/*
 * Pairs a total album count with a list of AlbumDto entries for the album cache, and checks that
 * the two agree.
 */
package com.draratro.pmo.pmoa.album.cache;

import com.draratro.pmo.pmoa.album.AlbumDto;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * アルバムキャッシュCRUD用 DTO。
 */
public class AlbumCacheDtoAlbumsList implements Serializable {

    private static final long serialVersionUID = -693737187981230870L;

    /**
     * アルバムの総数
     */
    public int mTotalAlbumCount = -1; // 初期値は-1

    /**
     * アルバムの構成要素(Element) DTO。
     */
    public ArrayList<AlbumDto> mAlbums = null;

    /**
     * Albumデータのコピーを保持するコンストラクタ
     * @param albums AlbumDto型のALbum項目の配列
     */
    public AlbumCacheDtoAlbumsList(int totalAlbumCount, ArrayList<AlbumDto> albums) {
        // The list is copied shallowly into a new ArrayList, and a null list becomes an empty one.
        mTotalAlbumCount = totalAlbumCount;

        if (null != albums) {
            mAlbums = new ArrayList<AlbumDto>(albums);
        } else {
            mAlbums = new ArrayList<AlbumDto>();
        }
    }

    public static void validateIfThrow(AlbumCacheDtoAlbumsList dto)
            throws IllegalArgumentException {

        // A count of -1 or above 0 needs a non-empty list, and a count of 0 accepts any list,
        // filling in an empty one if it is null, so this check can modify dto; count 3 with an
        // empty list throws, count -1 with two albums passes, and count -2 throws.
        if (null == dto) {
            throw new IllegalArgumentException("null == dto");
        } else if (dto.mTotalAlbumCount < -1) {
            throw new IllegalArgumentException("totalAlbumCount < -1");
        } else if (0 == dto.mTotalAlbumCount) {
            // アルバム0件の場合は空リストを補う
            if (null == dto.mAlbums) {
                dto.mAlbums = new ArrayList<AlbumDto>();
            }
        } else if ((null == dto.mAlbums) || (dto.mAlbums.size() <= 0)) {
            throw new IllegalArgumentException("albums is invalid.");
        }

        return;
    }

}
