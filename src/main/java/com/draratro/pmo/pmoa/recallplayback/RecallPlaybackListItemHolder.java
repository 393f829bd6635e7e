/*
 * Builds and refreshes one list row of thumbnail collages. The row is a LinearLayout inflated from
 * recall_playback_listview_item holding one 3x3 GridLayout in portrait or two in landscape, each
 * pre-filled with six reusable ImageViews. The owner creates the row with createHolder, sets its
 * width with updateHolderSize and then calls updateHolder with row data. The width must come
 * first: updateHolder splits mBaseSize among the grids, and a grid width of zero or less makes the
 * update fail. For each grid, items are sorted, placed by one of eight fixed cell patterns, and
 * given bitmaps and click handling by the listener.
 */
package com.draratro.pmo.pmoa.recallplayback;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.draratro.pmo.pmoa.content.ContentComparatorScoreDesc;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;
import java.util.Collections;

import jp.co.draratro.tablet.PersonalSpace.R;

/*
 *ListViewの1アイテム分のUIを保持する。
 *縦向きは1つ、横向きは2つの寄せ書き(3*3のグリッド)を並べる。
 */
public class RecallPlaybackListItemHolder {

	private static final String TAB = "RecallPlaybackListItemHolder";
	/**
	 * Grids per row, one in portrait and two in landscape; updateHolder divides the row width by
	 * this count, so a 1200 px landscape row gives each grid 600 px.
	 */
	public static final int GRIDHOLDER_COUNT_PORT = 1;
	public static final int GRIDHOLDER_COUNT_LAND = 2;
	/**
	 * These two counts only size each GridHolder's pool at max(6, 4) = 6 ImageViews, so a DTO with
	 * more than six items is refused by updateOneMondrianGrid.
	 */
	public static final int ADD_INDEX_EVN_GRID_ITEM_COUNT = 4;
	public static final int ADD_INDEX_ODD_GRID_ITEM_COUNT = 6;
	/**
	 * Pixel gap set on every side of each image; it is also subtracted twice from each image's
	 * width and height, so an image plus its margins fills whole cells.
	 */
	public static final int MONDRIAN_MARGIN = 2;
	  
	//コンストラクタ
	private RecallPlaybackListItemHolderListener mListener = null;
	/**
	 * Reached only through the factory methods. The inflated root must be a LinearLayout, since
	 * the cast throws otherwise. Grids are appended in order, so index i in mMondrianGrids is the
	 * i-th grid shown.
	 */
	private RecallPlaybackListItemHolder(Context context, RecallPlaybackListItemHolderListener listener, View inflatedView, int orient, int gridHolderCount)
	{
		this.mListener = listener;
		this.mBaseLayout = (LinearLayout)inflatedView;
		this.mMondrianGrids = new ArrayList<GridHolder>();
	    for(int i=0; i < gridHolderCount; ++i)
	    {
	    	GridHolder holder = new GridHolder(context);
	    	this.mMondrianGrids.add(holder);
	    	this.mBaseLayout.addView(holder.mGrid);
	    }
	    
	    this.mOrientation = orient;
    }

	/**
	 * 画面の向きに合わせたホルダーを作成する。
	 * @return 作成したホルダー。引数が不正な場合はnull。
	 */
	public static RecallPlaybackListItemHolder createHolder(Context context, LayoutInflater inflater, ViewGroup parent, RecallPlaybackListItemHolderListener listener)
	{
		//簡易チェック。nullチェック。
		//「config.orientation」が向きを判断するリソース。
		if(context == null || inflater == null || listener == null){PmoLog.e(TAB, "invalid arg.");return null;}
		// Orientation is read once from the current configuration and stored, so a holder keeps
		// the orientation it was built for; checkHolderConfig exposes the mismatch after a
		// rotation.
		Configuration config = context.getResources().getConfiguration();
		if(config == null){PmoLog.e(TAB, "config is null.");return null;}
		
		//UIの生成。
		RecallPlaybackListItemHolder holder = null;
		switch(config.orientation)
		{
		case Configuration.ORIENTATION_PORTRAIT:
			holder = RecallPlaybackListItemHolder.createHolderPortrait(context, inflater, parent, listener);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			holder = RecallPlaybackListItemHolder.createHolderLandscape(context, inflater, parent, listener);
			break;
		// Any other value, such as ORIENTATION_UNDEFINED, is logged and falls back to the
		// single-grid portrait layout.
		default:
			PmoLog.e(TAB, "not impl. set portrait.");
			holder = RecallPlaybackListItemHolder.createHolderPortrait(context, inflater, parent, listener);
			break;
		}
		
		return holder;
	}
	
	private static RecallPlaybackListItemHolder createHolderPortrait(Context context, LayoutInflater inflater, ViewGroup parent, RecallPlaybackListItemHolderListener listener)
	{
		// Inflated with attachToRoot false so the ListView attaches the row itself; parent is not
		// null-checked and only supplies layout parameters.
		View inflatedView = inflater.inflate(R.layout.recall_playback_listview_item, parent, false);
		return new RecallPlaybackListItemHolder(context, listener, inflatedView, Configuration.ORIENTATION_PORTRAIT, GRIDHOLDER_COUNT_PORT);
	}
	
	private static RecallPlaybackListItemHolder createHolderLandscape(Context context, LayoutInflater inflater, ViewGroup parent, RecallPlaybackListItemHolderListener listener)
	{
		// Same layout resource as portrait; only the recorded orientation and the constructor's
		// grid count of two differ.
		View inflatedView = inflater.inflate(R.layout.recall_playback_listview_item, parent, false);
		return new RecallPlaybackListItemHolder(context, listener, inflatedView, Configuration.ORIENTATION_LANDSCAPE, GRIDHOLDER_COUNT_LAND);
	}
	
	/**
	 * 自身の向き、サイズが正しいか調べる。
	 * @param baseSize
	 * @param orient
	 * @return 自身と一致したらtrue。一致しなければfalse。
	 */
	public boolean checkHolderConfig(int baseSize, int orient)
	{
		// Both values must match: a holder sized for 720 px fails for 1080 px at the same
		// orientation, and mBaseSize stays 0 until updateHolderSize runs.
		if( baseSize != this.mBaseSize )		{ return false; }//サイズが異なった。
		if( orient != this.mOrientation )	{ return false; }//向きが異なった。
		return true;
	}
	
	/**
	 * inflateされたViewを取得する。
	 * @return inflateされたView自身。
	 */
	public View getInflatedView()
	{
		return this.mBaseLayout;
	}
	
	/**
	 * ListViewのアイテムの大きさを設定する。
	 * baseSizeを幅として設定する。
	 * @param baseSize 
	 */
	public void updateHolderSize(int baseSize)
	{
		// Negative widths are logged and ignored, keeping the previous size; zero is accepted but
		// later makes updateOneMondrianGrid fail.
		if(baseSize < 0)	{ PmoLog.e(TAB, "baseSize is invalid."); }
		else
		{
			//メンバ更新。
			this.mBaseSize = baseSize;
			//UIへ反映。
			updateHolderSizeHelper(baseSize);
		}
	}
	
	/**
	 * ListViewのアイテムの表示位置、子要素、寄せ書き画像生成方法等を設定する。
	 * @param rPBItemsTree
	 * @param itemsTreePosList
	 * @return 成功時true。
	 */
	public boolean updateHolder(ArrayList<RecallPlaybackListItemDto> rPBItemsTree, ArrayList<Integer> itemsTreePosList)
	{
		if(rPBItemsTree == null || itemsTreePosList == null){ PmoLog.e(TAB, "itemsTree or itemsTreePosList is null."); return false; }
		
		//簡易チェック。
		int mondrianGridsCount = this.mMondrianGrids.size();
		int itemsTreeCount = rPBItemsTree.size();
		int itemsTreePosListCount = itemsTreePosList.size();
		// The two lists are paired by index, so they must be non-empty and equally long; each
		// position becomes the key a grid uses to decide whether to resize.
		if(itemsTreeCount <= 0 || itemsTreePosListCount <= 0 || itemsTreeCount != itemsTreePosListCount)
		{
			PmoLog.e(TAB, "itemsTreeCount or itemsTreePosListCount is invalid.");
			return false;
		}
		
		//MondrianGridを更新する。
		if(mondrianGridsCount > 0)
		{
			// Grid i shows rPBItemsTree.get(i) with itemsTreePosList.get(i). A list shorter than
			// the grid count, such as one entry for a two-grid landscape row, fills grid 0 and
			// then returns false at i = 1.
			for( int i=0; i < mondrianGridsCount; ++i )
			{
				if(itemsTreeCount > i)
				{
					RecallPlaybackListItemDto dispDto = rPBItemsTree.get(i);
					GridHolder dispGridHolder = this.mMondrianGrids.get(i);
					// A null entry clears its grid and ends the loop, and the method still returns
					// true, so later grids keep what they showed before.
					if(dispDto == null){
						dispGridHolder.resetGridHolder();
						break;
					}
					//UIに反映する。
					int gridHolderbaseSize = this.mBaseSize / mondrianGridsCount;
					if(!updateOneMondrianGrid( gridHolderbaseSize, dispGridHolder, dispDto, itemsTreePosList.get(i) ))
					{
						PmoLog.e(TAB, "updateMondrianGrid() is false.");
						return false;
					}
				}else{
					PmoLog.e(TAB, "i is invalid.");
					return false;
				}
			}
		}else {
			PmoLog.e(TAB, "mondrianGridsCount is invalid.");
			return false;
		}
		
		return true;
	}
	
	/**
	 * ListViewのアイテム自身の大きさを設定する。
	 * @param baseSize アイテム自身の幅。
	 */
	private void updateHolderSizeHelper(int baseSize)
	{
		if(this.mBaseLayout == null){ PmoLog.e(TAB, "mBaseLayout is null"); return; }
		//baseLayoutのサイズ設定。
		int wc = AbsListView.LayoutParams.WRAP_CONTENT;
		// AbsListView params are used because this layout is the row view handed to the ListView;
		// height is left to the grids' content.
		AbsListView.LayoutParams lpBase = new AbsListView.LayoutParams(baseSize, wc);
		this.mBaseLayout.setLayoutParams(lpBase);		
		return;
	}
	
	/**
	 * ListViewの各アイテムの中の寄せ書きを設定、更新する。
	 * @param baseSize アイテムの最大サイズ。
	 * @param grid 画像を設定するグリッドデータ
	 * @param listItemDto 画像を取得するソースデータ
	 * @param itemsTreePos グリッドデータの位置インデックス
	 * @return 成功時true。
	 */
	private boolean updateOneMondrianGrid(int baseSize, GridHolder grid, RecallPlaybackListItemDto listItemDto, Integer itemsTreePos)
	{
		//簡易チェック。
		if(baseSize <= 0){ PmoLog.e(TAB, "baseSize is invalid."); return false; }
		if(grid == null){ PmoLog.e(TAB, "grid is null."); return false; }
		if(listItemDto == null){ PmoLog.e(TAB, "listItemDto is null."); return false; }
		ArrayList<ContentDto> items = listItemDto.mItemList;
		if(items == null){ PmoLog.e(TAB, "items is null."); return false; }
		
		//開始。
		int itemCount = items.size();
		if( itemCount <= 0 ){ PmoLog.e(TAB, "itemSize is invalid."); return false; }
		if(itemsTreePos == null){ PmoLog.e(TAB, "itemsTreePos is invalid."); return false; }
		
		if(grid.mIvLists == null){ PmoLog.e(TAB, "gridHolder.mIvLists is null."); return false; }
		// Every item needs its own pooled ImageView, so more than six items fails here before
		// anything is cleared.
		if(grid.mIvLists.size() < itemCount){ PmoLog.e(TAB, "gridHolder.mIvLists is small."); return false; }
		// All pooled views are emptied and detached first, because the same ImageViews are
		// re-added below, possibly in a different arrangement.
		for(ImageView gridImageView : grid.mIvLists)
		{
			if(gridImageView == null){ PmoLog.e(TAB, "imageView == null"); continue; }
			//先に画像を消す。
			gridImageView.setImageDrawable(null);
		}
		//全部画像を消す。
		grid.mGrid.removeAllViews();
		
		//表示イメージをスコア順にソートする。
		Collections.sort(items, new ContentComparatorScoreDesc() );
		// Sorting reorders listItemDto.mItemList in place; the item ContentComparatorScoreDesc
		// puts first gets pattern cell 0, which is the 2x2 block in each four-item pattern.
		int layoutPattern = listItemDto.mLayoutType;
		
		//表示イメージ全体のリストを設定する。
		if( grid.mItemsTreePos == null || grid.mItemsTreePos.intValue() != itemsTreePos.intValue() )
		{
			// Edits the grid's existing LayoutParams object in place.
			grid.setBaseSize(baseSize);//サイズを変更。
			grid.resetGridHolder();//中の要素をすべてクリアする。
			grid.mItemsTreePos = itemsTreePos;//表示中の位置を記録する。
		}
		
		//GridLayoutにItemを追加する。
		for(int i=0; i<itemCount; ++i )
		{
			//GridLayout設定前に、gridのサイズはある程度設定しておく事。
			//gridのサイズが決まって無ければcellのサイズなんて決まらない。
			ContentDto dto = items.get(i);
			// Item i always uses pooled ImageView i, so views are tied to slots rather than to
			// content.
			ImageView mondrianImage = grid.mIvLists.get(i);
			
			//セルの位置と大きさを決める。
			GridLayout.LayoutParams lpIv;
			// Fewer than four items ignore mLayoutType and take the first cells of pattern 0.
			// Three items fill the 2x2 block, the right column pair and the bottom-left pair,
			// leaving the bottom-right cell empty.
			if(itemCount < 4)
			{
				//4枚未満は4枚用の1番目のパターンを使う。
				lpIv = getGridLayoutParam( baseSize, 0, i );
			}else{
				//データ指定のパターンを使う。
				lpIv = getGridLayoutParam( baseSize, layoutPattern, i );
				// An unknown layout type aborts here, with the items before i already added. Four
				// or five items under a six-item pattern leave the remaining cells empty.
				if(lpIv == null){ PmoLog.e(TAB, "lpIv is null");return false; }
			}
			// Re-adding works because removeAllViews detached the view above; adding a view that
			// still has a parent throws.
			grid.mGrid.addView(mondrianImage, lpIv);
			
			// The listener receives the cell's pixel size with margins already subtracted; a 600
			// px grid asks for 396 x 396 for a 2x2 cell.
			Bitmap bmp = this.mListener.onFromHolderGetRecallItemThumbBmp(dto, lpIv.width, lpIv.height);
			
			mondrianImage.setImageBitmap(bmp);
			mondrianImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The margins go onto the same params object already passed to addView.
			lpIv.setMargins( MONDRIAN_MARGIN, MONDRIAN_MARGIN, MONDRIAN_MARGIN, MONDRIAN_MARGIN );
			// The item id is stored on the view so the click handler can find which item was
			// tapped without capturing dto.
			mondrianImage.setTag(dto.mId);
			//onClickEvent
			mondrianImage.setFocusable(true);
			// Each update installs a new listener, replacing the previous one on the reused view.
			mondrianImage.setOnClickListener(new View.OnClickListener() {
				/**
				 * ImageView毎にイベントが発生する。
				 * @param v クリックされたImageView。
				 */
				@Override
				public void onClick(View v) {
					if(mListener != null && v != null)
					{
						String itemId = null;
						Object tag = v.getTag();
						// Only a non-empty String tag is forwarded; any other tag is logged and
						// the click is dropped.
						if(tag != null && tag instanceof String)itemId = (String)tag;

						if(itemId == null || itemId.isEmpty()){ PmoLog.e(TAB, "itemId is invalid.");return; }
						mListener.onFromHolderItemClicked(itemId);
					}
				}
			});
		}
		return true;
	}
	
	/**
	 * Maps a layout type and item index to GridLayout params. Types 0 to 3 are the four-item
	 * patterns and 10 to 13 the six-item ones; any other type logs and returns null.
	 */
	private GridLayout.LayoutParams getGridLayoutParam( int baseSize, int layoutPattern, int itemIndex )
	{
		//GridOneItemの位置、大きさを取得する。
		GridOneItemRect onItemRect = null;
		switch( layoutPattern )
		{
		case 0:
			onItemRect = getGridOneItem_Pattern_4itemPattern1( itemIndex );
			break;
		case 1:
			onItemRect = getGridOneItem_Pattern_4itemPattern2( itemIndex );
			break;
		case 2:
			onItemRect = getGridOneItem_Pattern_4itemPattern3( itemIndex );
			break;
		case 3:
			onItemRect = getGridOneItem_Pattern_4itemPattern4( itemIndex );
			break;
		case 10:
			onItemRect = getGridOneItem_Pattern_6itemPattern1( itemIndex );
			break;
		case 11:
			onItemRect = getGridOneItem_Pattern_6itemPattern2( itemIndex );
			break;
		case 12:
			onItemRect = getGridOneItem_Pattern_6itemPattern3( itemIndex );
			break;
		case 13:
			onItemRect = getGridOneItem_Pattern_6itemPattern4( itemIndex );
			break;
		default:
			PmoLog.e(TAB, "not impl.");
			break;
		}
		
		
		//最終配置。
		if(onItemRect == null)
		{
			return null;
		}
		else
		{
			//GridLayoutに自身を設定する。
			GridLayout.LayoutParams ret = new GridLayout.LayoutParams(GridLayout.spec(onItemRect.cellX, onItemRect.sizeX), GridLayout.spec(onItemRect.cellY, onItemRect.sizeY));
			
			// Pixel size follows the spans. With baseSize 600 each cell is 200, so a 2-row by
			// 1-column item gets width 200 - 4 = 196 and height 400 - 4 = 396; any remainder of
			// baseSize / 3 is dropped.
			int celSize = baseSize / 3;
			ret.width = celSize * onItemRect.sizeY - ( MONDRIAN_MARGIN * 2 );
			ret.height = celSize * onItemRect.sizeX - ( MONDRIAN_MARGIN * 2 );
			return ret;
		}
	}
	
	/**
	 * One 3x3 collage: the GridLayout added to the row, a fixed pool of ImageViews reused on every
	 * update, and the tree position it last showed.
	 */
	private class GridHolder{
		public GridLayout	mGrid = null;
		public ArrayList<ImageView> mIvLists = null;
		/**
		 * Null until the first update; compared by value in updateOneMondrianGrid and left
		 * unchanged by resetGridHolder.
		 */
		private Integer mItemsTreePos = null;
		
		private GridHolder(Context c)
		{
		    this.mGrid = new GridLayout(c);
		    this.mGrid.setColumnCount(3);
		    this.mGrid.setRowCount(3);

		    int maxGridItemCount = Math.max( ADD_INDEX_ODD_GRID_ITEM_COUNT, ADD_INDEX_EVN_GRID_ITEM_COUNT );
		    this.mIvLists = new ArrayList<ImageView>(maxGridItemCount);
		    for( int viewi=0; viewi < maxGridItemCount; ++viewi )
		    {
		    	ImageView imageView = new ImageView(c);
		    	this.mIvLists.add(imageView);
		    	// Views start attached with default params; the first update detaches them and
		    	// re-adds them with pattern params.
		    	this.mGrid.addView(imageView);
		    }
		}

		private void setBaseSize(int gridBaseSize)
		{
			if(gridBaseSize <= 0){ PmoLog.e(TAB, "gridBaseSize is invalid"); return; }
			
			// Depends on mGrid already being a child of the row layout so that getLayoutParams
			// returns an object to edit.
			ViewGroup.LayoutParams lpGridBase = this.mGrid.getLayoutParams();
			lpGridBase.width = gridBaseSize;
			lpGridBase.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		
		/**
		 * GridHolder内の要素をクリアする。画像計算からやり直さなければならない場合に行う処理。
		 */
		private void resetGridHolder()
		{
			// Keeps the ImageView pool and mItemsTreePos, so a later update for the same position
			// skips resizing.
			for(ImageView iv : this.mIvLists)
			{
				if(iv == null){ continue; }
				iv.setImageDrawable(null);
			}
			this.mGrid.removeAllViews();
		}
	};//GridHolder end.
	
	/**
	 * Pattern_4item_1
	 * 1 1 2
	 * 1 1 2
	 * 3 3 4
	 * @param index
	 * @return
	 */
	public GridOneItemRect getGridOneItem_Pattern_4itemPattern1( int index )
	{
		// An index above 3 falls into the final branch and gets cell 4. The bracket comments give
		// [cellX,cellY] as row and column start and [sizeX,sizeY] as row and column span.
		int cellX = 0;
		int sizeX = 0;
		int cellY = 0;
		int sizeY = 0;
		if(index == 0 )
		{
			cellX = 0;//[0,0]
			sizeX = 2;//[2,2]
			cellY = 0;
			sizeY = 2;
		}else if(index == 1)
		{
			cellX = 0;//[0,2]
			sizeX = 2;//[2,1]
			cellY = 2;
			sizeY = 1;
		}else if(index == 2)
		{
			cellX = 2;//[2,0]
			sizeX = 1;//[1,2]
			cellY = 0;
			sizeY = 2;
		}else
		{
			cellX = 2;//[2,2]
			sizeX = 1;//[1,1]
			cellY = 2;
			sizeY = 1;
		}
		
		return new GridOneItemRect( cellX, sizeX, cellY, sizeY );
	}
	
	/**
	 * Pattern_4item_2
	 * 4 3 3
	 * 2 1 1
	 * 2 1 1
	 * @param index
	 * @return
	 */
	public GridOneItemRect getGridOneItem_Pattern_4itemPattern2( int index )
	{
		int cellX = 0;
		int sizeX = 0;
		int cellY = 0;
		int sizeY = 0;
		if(index == 0 )
		{
			cellX = 1;//[1,1]
			sizeX = 2;//[2,2]
			cellY = 1;
			sizeY = 2;
		}else if(index == 1)
		{
			cellX = 1;//[1,0]
			sizeX = 2;//[2,1]
			cellY = 0;
			sizeY = 1;
		}else if(index == 2)
		{
			cellX = 0;//[0,1]
			sizeX = 1;//[1,2]
			cellY = 1;
			sizeY = 2;
		}else
		{
			cellX = 0;//[0,0]
			sizeX = 1;//[1,1]
			cellY = 0;
			sizeY = 1;
		}
		
		return new GridOneItemRect( cellX, sizeX, cellY, sizeY );
	}
	
	/**
	 * Pattern_4item_3
	 * 2 2 4
	 * 1 1 3
	 * 1 1 3
	 * @param index
	 * @return
	 */
	public GridOneItemRect getGridOneItem_Pattern_4itemPattern3( int index )
	{
		int cellX = 0;
		int sizeX = 0;
		int cellY = 0;
		int sizeY = 0;
		if(index == 0 )
		{
			cellX = 1;//[1,0]
			sizeX = 2;//[2,2]
			cellY = 0;
			sizeY = 2;
		}else if(index == 1)
		{
			cellX = 0;//[0,0]
			sizeX = 1;//[1,2]
			cellY = 0;
			sizeY = 2;
		}else if(index == 2)
		{
			cellX = 1;//[1,2]
			sizeX = 2;//[2,1]
			cellY = 2;
			sizeY = 1;
		}else
		{
			cellX = 0;//[0,2]
			sizeX = 1;//[1,1]
			cellY = 2;
			sizeY = 1;
		}
		
		return new GridOneItemRect( cellX, sizeX, cellY, sizeY );
	}
	
	/**
	 * Pattern_4item_4
	 * 2 1 1
	 * 2 1 1
	 * 4 3 3
	 * @param index
	 * @return
	 */
	public GridOneItemRect getGridOneItem_Pattern_4itemPattern4( int index )
	{
		int cellX = 0;
		int sizeX = 0;
		int cellY = 0;
		int sizeY = 0;
		if(index == 0 )
		{
			cellX = 0;//[0,1]
			sizeX = 2;//[2,2]
			cellY = 1;
			sizeY = 2;
		}else if(index == 1)
		{
			cellX = 0;//[0,0]
			sizeX = 2;//[2,1]
			cellY = 0;
			sizeY = 1;
		}else if(index == 2)
		{
			cellX = 2;//[2,1]
			sizeX = 1;//[1,2]
			cellY = 1;
			sizeY = 2;
		}else
		{
			cellX = 2;//[2,0]
			sizeX = 1;//[1,1]
			cellY = 0;
			sizeY = 1;
		}
		
		return new GridOneItemRect( cellX, sizeX, cellY, sizeY );
	}
	
	/**
	 * Pattern_6item_1
	 * 4 5 6
	 * 3 2 2
	 * 3 1 1
	 * @param index
	 * @return
	 */
	public GridOneItemRect getGridOneItem_Pattern_6itemPattern1( int index )
	{
		// As with the four-item patterns, any index of 5 or more falls into the last branch.
		int cellX = 0;
		int sizeX = 0;
		int cellY = 0;
		int sizeY = 0;
		if(index == 0 )
		{
			cellX = 2;//[2,1]
			sizeX = 1;//[1,2]
			cellY = 1;
			sizeY = 2;
		}else if(index == 1)
		{
			cellX = 1;//[1,1]
			sizeX = 1;//[1,2]
			cellY = 1;
			sizeY = 2;
		}else if(index == 2)
		{
			cellX = 1;//[1,0]
			sizeX = 2;//[2,1]
			cellY = 0;
			sizeY = 1;
		}else if(index == 3)
		{
			cellX = 0;//[0,0]
			sizeX = 1;//[1,1]
			cellY = 0;
			sizeY = 1;
		}else if(index == 4)
		{
			cellX = 0;//[0,1]
			sizeX = 1;
			cellY = 1;
			sizeY = 1;
		}else
		{
			cellX = 0;//[0,2]
			sizeX = 1;//[1,1]
			cellY = 2;
			sizeY = 1;
		}
		
		return new GridOneItemRect( cellX, sizeX, cellY, sizeY );
	}
	
	/**
	 * Pattern_6item_2
	 * 4 3 3
	 * 5 1 2
	 * 6 1 2
	 * @param index
	 * @return
	 */
	public GridOneItemRect getGridOneItem_Pattern_6itemPattern2( int index )
	{
		int cellX = 0;
		int sizeX = 0;
		int cellY = 0;
		int sizeY = 0;
		if(index == 0 )
		{
			cellX = 1;//[1,1]
			sizeX = 2;//[2,1]
			cellY = 1;
			sizeY = 1;
		}else if(index == 1)
		{
			cellX = 1;//[1,2]
			sizeX = 2;//[2,1]
			cellY = 2;
			sizeY = 1;
		}else if(index == 2)
		{
			cellX = 0;//[0,1]
			sizeX = 1;//[1,2]
			cellY = 1;
			sizeY = 2;
		}else if(index == 3)
		{
			cellX = 0;//[0,0]
			sizeX = 1;//[1,1]
			cellY = 0;
			sizeY = 1;
		}else if(index == 4)
		{
			cellX = 1;//[1,0]
			sizeX = 1;
			cellY = 0;
			sizeY = 1;
		}else
		{
			cellX = 2;//[2,0]
			sizeX = 1;//[1,1]
			cellY = 0;
			sizeY = 1;
		}
		
		return new GridOneItemRect( cellX, sizeX, cellY, sizeY );
	}
	
	/**
	 * Pattern_6item_3
	 * 1 1 4
	 * 2 3 5
	 * 2 3 6
	 * @param index
	 * @return
	 */
	public GridOneItemRect getGridOneItem_Pattern_6itemPattern3( int index )
	{
		int cellX = 0;
		int sizeX = 0;
		int cellY = 0;
		int sizeY = 0;
		if(index == 0 )
		{
			cellX = 0;//[0,0]
			sizeX = 1;//[1,2]
			cellY = 0;
			sizeY = 2;
		}else if(index == 1)
		{
			cellX = 1;//[1,0]
			sizeX = 2;//[2,1]
			cellY = 0;
			sizeY = 1;
		}else if(index == 2)
		{
			cellX = 1;//[1,1]
			sizeX = 2;//[2,1]
			cellY = 1;
			sizeY = 1;
		}else if(index == 3)
		{
			cellX = 0;//[0,2]
			sizeX = 1;//[1,1]
			cellY = 2;
			sizeY = 1;
		}else if(index == 4)
		{
			cellX = 1;//[1,2]
			sizeX = 1;
			cellY = 2;
			sizeY = 1;
		}else
		{
			cellX = 2;//[2,2]
			sizeX = 1;//[1,1]
			cellY = 2;
			sizeY = 1;
		}
		
		return new GridOneItemRect( cellX, sizeX, cellY, sizeY );
	}
	
	/**
	 * Pattern_6item_4
	 * @param index
	 * @return
	 */
	public GridOneItemRect getGridOneItem_Pattern_6itemPattern4( int index )
	{
		int cellX = 0;
		int sizeX = 0;
		int cellY = 0;
		int sizeY = 0;
		// Traced from the values below, the rows of this layout read 1 4 3 / 1 5 3 / 2 2 6.
		if(index == 0 )
		{
			cellX = 0;//[0,0]
			sizeX = 2;//[2,1]
			cellY = 0;
			sizeY = 1;
		}else if(index == 1)
		{
			cellX = 2;//[2,0]
			sizeX = 1;//[1,2]
			cellY = 0;
			sizeY = 2;
		}else if(index == 2)
		{
			cellX = 0;//[0,2]
			sizeX = 2;//[2,1]
			cellY = 2;
			sizeY = 1;
		}else if(index == 3)
		{
			cellX = 0;//[0,1]
			sizeX = 1;//[1,1]
			cellY = 1;
			sizeY = 1;
		}else if(index == 4)
		{
			cellX = 1;//[1,1]
			sizeX = 1;
			cellY = 1;
			sizeY = 1;
		}else
		{
			cellX = 2;//[2,2]
			sizeX = 1;//[1,1]
			cellY = 2;
			sizeY = 1;
		}
		
		return new GridOneItemRect( cellX, sizeX, cellY, sizeY );
	}
	
	//グリッド上の1画像の位置と大きさ。
	private static class GridOneItemRect
	{
		public int cellX 	= 0;//mondrianGrid上でのX開始点(0〜2)
		public int cellY	= 0;//mondrianGrid上でのY開始点(0〜2)
		public int sizeX	= 0;//cellからのX方向の大きさ(1,2の2通り。1が１を含み1,1=0,0のサイズ。2が1を含み2,2=0,0,1,1のサイズ)
		public int sizeY	= 0;//cellからのY方向の大きさ(1,2の2通り。1が１を含み1,1=0,0のサイズ。2が1を含み2,2=0,0,1,1のサイズ)
		
		/**
		 * Parameter order is the row start and span (cX, sX), then the column start and span (cY,
		 * sY), matching the pattern methods' calls rather than the field order.
		 */
		public GridOneItemRect( int cX, int sX, int cY, int sY){this.cellX=cX;this.cellY=cY;this.sizeX=sX;this.sizeY=sY;}
	}
	
	/**
	 * Implemented by the row's owner, which supplies every thumbnail bitmap and receives item
	 * clicks; createHolder returns null for a null listener, so holders it builds always have one.
	 */
	public static interface RecallPlaybackListItemHolderListener{
		 //サムネイルのBitmapを取得する。
		 public Bitmap onFromHolderGetRecallItemThumbBmp(ContentDto dto, int prms_width, int prms_height);
		 
		 //リストアイテム部分のイベントを処理するイベント。
		 public void onFromHolderItemClicked(String itemId);
	}
	//member
	private int mBaseSize = 0;
	/**
	 * Set only in the constructor, so a holder's orientation never changes after creation.
	 */
	private int mOrientation = Configuration.ORIENTATION_PORTRAIT;
	private LinearLayout mBaseLayout = null;
	/**
	 * Grids in display order; the constructor fixes the count at 1 or 2.
	 */
	private ArrayList<GridHolder> mMondrianGrids = null;
}
