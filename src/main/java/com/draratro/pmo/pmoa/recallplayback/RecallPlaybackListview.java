/*
 * Divider-free ListView that sends its measured width to a RecallPlaybackAdapter so the rows can
 * be resized. setAdapter keeps a typed reference only when the adapter is that class; otherwise
 * measuring just logs. The adapter's base size is written only when the new width differs from the
 * one it holds.
 */
package com.draratro.pmo.pmoa.recallplayback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.draratro.pmo.pmoa.util.PmoLog;

public class RecallPlaybackListview extends ListView {
	
	private static final String TAB = "RecallPlaybackListview";

	public RecallPlaybackListview(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setDivider(null);
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if(adapter instanceof RecallPlaybackAdapter){
			mAdapter = (RecallPlaybackAdapter)adapter;
		}else{
			PmoLog.e(TAB, "adapter instanceof RecallPlaybackAdapter");
		}
	}
	
	//ListViewの大きさ取得時の処理。
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		//先に親クラスの処理を行う。
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		//横幅が変われば、１アイテムのサイズを変える。
		if(mAdapter == null){
			PmoLog.e(TAB, "mAdapter is null.");
		}else{
			//サイズ変更があった場合だけ、アイテムのサイズを変更する。
			changingWindowSize(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	/**
	 * onMeasureからコールされる。サイズ変更があった場合のみAdapter側も変更を行う！
	 * @param widthMeasureSpec
	 * @param heightMeasureSpec
	 * @return サイズを変更した場合true。
	 */
	private Boolean changingWindowSize(int widthMeasureSpec, int heightMeasureSpec)
	{
		//横幅が変われば、１アイテムのサイズを変える。
		if(mAdapter == null){
			PmoLog.d(TAB, "changingWindowSize() : mAdapter is null.");
			return false;
		}else{
			int oldBasicWndSize = mAdapter.getBaseSize();
			// Only the width spec counts: a change from 800 to 1280 px sets 1280 once, and later
			// passes at 1280 change nothing.
			int size = View.MeasureSpec.getSize(widthMeasureSpec);
			if(oldBasicWndSize != size){
				
				//画像サイズ等の設定を行う。
				mAdapter.setBaseSize(size);
				
				return true;//サイズを変更した。
			}
			return false;//サイズ変更なし
		}
	}
	
	private RecallPlaybackAdapter mAdapter = null;
}
