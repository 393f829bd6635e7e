/*
 * Shows a list of string labels passed in by the launching intent and sends the user's choice back
 * to the caller through setResult. The intent also supplies the action bar title, the button
 * labels and a flag that picks one of two modes. In single-tap mode, tapping a row finishes at
 * once with that row's position and label. In check-box mode, taps toggle ItemInfo.isChecked and
 * the OK button returns every checked row. mItems is the shared state: adjustDisplay fills it on
 * the first resume, ItemsAdapter draws it, and the click handler and finishActivityByOk read and
 * write it.
 */
package com.draratro.pmo.pmoa.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.pmo.pmoa.activity.actionbar.ActionBar;
import com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity;
import com.draratro.pmo.pmoa.application.PmoBaseActivity;
import com.draratro.pmo.pmoa.application.PmoWebConnect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.draratro.tablet.PersonalSpace.R;

/**
 * 汎用リスト.
 */
public class CommonListActivity extends ActionBarActivity {

    /**
     * インテントキー: アクティビティタイトル.
     */
    public static final String INTENT_KEY_COMMONLIST_ACTIVITY_TITLE = "INTENT_KEY_COMMONLIST_ACTIVITY_TITLE";
    
    /**
     * インテントキー: OKボタンラベル.
     */
    public static final String INTENT_KEY_COMMONLIST_OK_BUTTON_LABEL = "INTENT_KEY_COMMONLIST_OK_BUTTON_LABEL";
    
    /**
     * インテントキー: キャンセルボタンラベル.
     */
    public static final String INTENT_KEY_COMMONLIST_CANCEL_BUTTON_LABEL = "INTENT_KEY_COMMONLIST_CANCEL_BUTTON_LABEL";
    
    /**
     * インテントキー: リスト項目.
     */
    public static final String INTENT_KEY_COMMONLIST_LIST_ITEMS = "INTENT_KEY_COMMONLIST_LIST_ITEMS";
    
    /**
     * インテントキー: ViewName.
     */
    public static final String INTENT_KEY_VIEW_NAME = "INTENT_KEY_VIEW_NAME";

    /**
     * インテントキー: １つ以上選択可リストフラグ.
     */
    public static final String IINTENT_KEY_COMMONLIST_SOME_ITEM_SELECTABLE = "IINTENT_KEY_COMMONLIST_SOME_ITEM_SELECTABLE";
    
    /**
     * インテントキー: リスト選択項目ラベル.
     */
    public static final String INTENT_KEY_COMMONLIST_SELECTED_LIST_LABEL = "INTENT_KEY_COMMONLIST_SELECTED_LIST_LABEL";
    
    /**
     * インテントキー: リスト選択項目ラベル(複数選択).
     */
    public static final String INTENT_KEY_COMMONLIST_SELECTED_LIST_LABELS = "INTENT_KEY_COMMONLIST_SELECTED_LIST_LABELS";
    
    /**
     * インテントキー: リスト選択項目番号.
     */
    public static final String INTENT_KEY_COMMONLIST_SELECTED_LIST_POS = "INTENT_KEY_COMMONLIST_SELECTED_LIST_POS";
    
    /**
     * インテントキー: リスト選択項目番号(複数選択).
     */
    public static final String INTENT_KEY_COMMONLIST_SELECTED_LIST_POSITIONS = "INTENT_KEY_COMMONLIST_SELECTED_LIST_POSITIONS";
    
    /**
     * リスト項目情報.
     */
    protected static class ItemInfo {
        
        /**
         * Text shown in the row. A null label makes getView skip setting the text and check box
         * for that row, and finishActivityByOk leaves out rows whose label is null or empty, even
         * if they are checked.
         */
        protected String label = null;
        
        /**
         * The check state is kept here as well as in the CheckBox because getView reuses row
         * views; each redraw restores the box from this field.
         */
        protected boolean isChecked = false;
    }
    
    /**
     * リスト項目情報.
     */
    protected ArrayList<ItemInfo> mItems = null;
    
    /**
     * リストアダプター.
     */
    private ItemsAdapter mItemsAdapter = null;
    
    /**
     * コンストラクタ
     */
    public CommonListActivity() {
        super(null);
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set here, before onResume runs adjustDisplay, because adjustDisplay
        // looks up the list and button views by id.
        this.setContentView(R.layout.common_list_activity);

        // インテントから ViewName取得
        Intent it = this.getIntent();
        if (it != null) {
            String viewName = it.getStringExtra(INTENT_KEY_VIEW_NAME);
            // When the extra is absent, viewName is null and is passed to the superclass as it is.
            super.setViewName(viewName);
        }
    }

    /*
     * (非 Javadoc)
     * @see com.draratro.pmo.pmoa.activity.actionbar.ActionBarActivity#createPmoWebConnect(com.draratro.pmo.pmoa.application.PmoBaseActivity)
     */
    @Override
    protected PmoWebConnect createPmoWebConnect(PmoBaseActivity activity) {
        // No PmoWebConnect is supplied; everything this screen shows comes from the launching
        // intent.
        return null;
    }
    
    /*
     * (非 Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent it = getIntent();
        if (it != null && mItems == null) {
            // adjustDisplay runs on the first resume only and builds mItems and the adapter from the
            // intent, so check marks and rows added by addListItem are kept after the activity is
            // paused.
            adjustDisplay(it);
        }
    }
    
    /*
     * (非 Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        
        // Back is consumed, so the caller gets RESULT_CANCELED with an empty intent, the same as
        // pressing Cancel; every other key goes to the superclass.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            finishActivityByCancel();
            result = true;
            break;
        default:
            result = super.onKeyDown(keyCode, event);
            break;
        }
        return result;
    }
    
    /**
     * リストアイテムをクリックした時のコールバック. 引数は項目番号とそのView.
     */
    protected void onListItemClick(int position, View itemView) {

    	// In check-box mode the tap flips the row's CheckBox and copies the new state into mItems
    	// at the same position, where finishActivityByOk reads it. A row view without a CheckBox
    	// is left unchanged.
    	if(mItemsAdapter.mUseCheckBox){
    		CheckBox checkBox = (CheckBox)itemView.findViewById(R.id.commonEdit_listCheckBox);
    		if(null != checkBox){
    			boolean isChecked = checkBox.isChecked();
    			if(isChecked){
    				checkBox.setChecked(false);	    				
    			}else{
    				checkBox.setChecked(true);
    			}
    	        mItems.get(position).isChecked = checkBox.isChecked();
    		}
    		
    	}else{
            // In single-tap mode the first tap ends the activity. For example, tapping the third
            // row returns RESULT_OK with position 2 and that row's label under the
            // single-selection keys.
            Intent it = new Intent();
            String label = mItems.get(position).label;
            it.putExtra(INTENT_KEY_COMMONLIST_SELECTED_LIST_POS, position);
            it.putExtra(INTENT_KEY_COMMONLIST_SELECTED_LIST_LABEL, label);
            setResult(RESULT_OK, it);
            finish();
    	}
    }
    
    /**
     * リストアイテムを追加する.
     * @param newItemLabel 追加するアイテムのラベル 
     */
    protected void addListItem(String newItemLabel) {
        // Only valid after adjustDisplay has run, because mItems and mItemsAdapter stay null until
        // the first onResume. The new row goes at the end and notifyDataSetChanged redraws the
        // list.
        ItemInfo newItem = new ItemInfo();
        newItem.label = newItemLabel;
        mItems.add(newItem);
        mItemsAdapter.notifyDataSetChanged();
    }
    
    /**
     * 表示調整
     */
    private boolean adjustDisplay(Intent it) {

        // A null list-items extra is not an error; the list simply stays empty.
        if (it == null) {
            return false;
        }

        // アイテムリスト
        String[] items = it.getStringArrayExtra(INTENT_KEY_COMMONLIST_LIST_ITEMS);

        // アクションバーのタイトル表示
        String title = it.getStringExtra(INTENT_KEY_COMMONLIST_ACTIVITY_TITLE);
        // A missing or empty title falls back to a string resource.
        if (title == null || title.equals("")) {
            title = getText(R.string.str_common_pm_playmemoriesonline).toString();
        }
        
        Drawable icon = getResources().getDrawable(R.drawable.img_appicon_actionbar_noindicator);
        mActionBar.setMainTitleAndIcon(title, icon, ActionBar.IconAction.ICON_ACTION_NORMAL);
        
        // 有効フラグ「１つ以上のitemにチェックが可能か」の取得。
        boolean someItemSelectable = it.getBooleanExtra(IINTENT_KEY_COMMONLIST_SOME_ITEM_SELECTABLE, false);

        // リスト表示設定
        ListView listView = (ListView)findViewById(R.id.commonList_listView);
        // リストアイテム群作成
        mItems = new ArrayList<CommonListActivity.ItemInfo>();
        // mItems and the adapter are created together, so getCount and getItem never see a null
        // list.
        mItemsAdapter = new ItemsAdapter();
        // １つ以上のitemにチェックが可能か」の取得。
        mItemsAdapter.mUseCheckBox = someItemSelectable;

        // The adapter is attached while the list is still empty; the notifyDataSetChanged call
        // after filling mItems makes the view show the rows.
        listView.setAdapter(mItemsAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(position, view);
            }
        });

        
        // Labels are copied in intent order, so a row's position in mItems equals its index in the
        // extra array.
        if (items != null) {
            // リストアイテム群作成
            List<ItemInfo> itemInfos = new ArrayList<CommonListActivity.ItemInfo>();
            // 個々のItemInfo作成
            for (String item : Arrays.asList(items)) {
                ItemInfo itemInfo = new ItemInfo();
                itemInfo.label = item;
                itemInfos.add(itemInfo);
            }
            // リストアダプタと紐付け
            mItems.addAll(itemInfos);
            mItemsAdapter.notifyDataSetChanged();
        }

        // 「キャンセル」ボタン表示設定
        Button btnCancel = (Button) findViewById(R.id.commonList_btnCancel);
        String cancel = it.getStringExtra(INTENT_KEY_COMMONLIST_CANCEL_BUTTON_LABEL);
        // An empty label falls back to the default cancel text, as null does.
        if (cancel == null || cancel.isEmpty()) {
            cancel = getString(R.string.str_btn_cancel);
        }
        btnCancel.setText(cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishActivityByCancel();
            }
        });
        
        // 「OK」ボタン表示設定
        String ok = it.getStringExtra(INTENT_KEY_COMMONLIST_OK_BUTTON_LABEL);
        // The OK button is only set up when a label is passed. Otherwise it keeps the layout's
        // visibility and has no listener, and nothing in this class returns the checked rows.
        if (ok == null || ok.isEmpty()) {
            // Nothing to do 
        } else {
            Button btnOk = (Button) findViewById(R.id.commonList_btnOk);
            btnOk.setText(ok);
            btnOk.setVisibility(View.VISIBLE);
            btnOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finishActivityByOk();
                }
            });
        }
        return true;
    }
    
    /**
     * アクティビティ終了 (キャンセル)
     */
    private void finishActivityByCancel() {

        // An empty intent is sent so that the caller always receives a non-null data intent on
        // cancel.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * アクティビティ終了 (OK)
     */
    private void finishActivityByOk() {

        // 選択されたリスト項目番号を生成する
        ArrayList<Integer> arrayPositions = new ArrayList<Integer>();
        ArrayList<String> arrayLabels = new ArrayList<String>();
        // Positions are indexes into mItems, not into the filtered result. For example, labels
        // ["A", "", "C"] with all three checked return positions [0, 2] and labels ["A", "C"].
        for (int i = 0; i < mItems.size(); i++) {
            if (null == mItems.get(i).label || mItems.get(i).label.isEmpty()) {
                // Nothing to do.
            } else {
                if (mItems.get(i).isChecked) {
                    arrayLabels.add(mItems.get(i).label);
                    arrayPositions.add(Integer.valueOf(i));
                }
            }
        }

        // Both lists grow together, so either one being empty means no row qualified. This case is
        // treated as a cancel rather than an OK with no selection.
        if (arrayPositions.isEmpty() || arrayLabels.isEmpty()) {
            // 項目が１つも選択されていなかった場合、キャンセルと同様の処理をする
            finishActivityByCancel();
        } else {
            Intent it = new Intent();
            // There is no Intent overload for Integer[], so the array is stored as a Serializable.
            // The caller must read it with getSerializableExtra, not getIntArrayExtra.
            Integer[] positions = arrayPositions.toArray(new Integer[0]);
            it.putExtra(INTENT_KEY_COMMONLIST_SELECTED_LIST_POSITIONS, positions);
            String[] labels = arrayLabels.toArray(new String[0]);
            it.putExtra(INTENT_KEY_COMMONLIST_SELECTED_LIST_LABELS, labels);
            setResult(RESULT_OK, it);

            finish();
        }
    }
    
    /**
     * リスト項目用アダプタ.
     */
    private class ItemsAdapter extends BaseAdapter {

    	/**
    	 * Set by adjustDisplay from the selectable flag. It switches both the check box display in
    	 * getView and the click behaviour in onListItemClick.
    	 */
    	protected boolean mUseCheckBox = false;
    	
    	/*
    	 * (非 Javadoc)
    	 * @see android.widget.Adapter#getCount()
    	 */
    	@Override
        public int getCount() {
            return mItems.size();
        }
    	
    	/*
    	 * (非 Javadoc)
    	 * @see android.widget.Adapter#getItem(int)
    	 */
    	@Override
        public Object getItem(int position) {
            return mItems.get(position);
        }
    	
    	/*
    	 * (非 Javadoc)
    	 * @see android.widget.Adapter#getItemId(int)
    	 */
    	@Override
        public long getItemId(int position) {
            // Row ids are just the positions, so they shift when rows are inserted before them;
            // addListItem only appends.
            return (long)position;
        }
    	
    	/*
    	 * (非 Javadoc)
    	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
    	 */
    	@Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;

            // A recycled row view is reused and only inflated when none is given.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.common_list_item_view, parent, false);
            }

            ItemInfo itemInfo = (ItemInfo) getItem(position);
            String label = itemInfo.label;
            if (label != null) {
                TextView textLabel = (TextView) v.findViewById(R.id.commonEdit_listTextView);
                // Keeping the text view and the row unfocusable stops them from taking focus, so
                // taps reach the ListView item click listener that drives onListItemClick.
                textLabel.setFocusableInTouchMode(false);
                textLabel.setFocusable(false);
                textLabel.setText(label);

                // The check box is only made visible here. Its checked state is set from mItems
                // every time because a recycled view may still show another row's state.
                if(mUseCheckBox){
                	CheckBox checkBox = (CheckBox)v.findViewById(R.id.commonEdit_listCheckBox);
                	checkBox.setVisibility(View.VISIBLE);
                   	boolean checked = mItems.get(position).isChecked;
                   	checkBox.setChecked(checked);

                }
            }

            v.setFocusableInTouchMode(false);
            v.setFocusable(false);
            return v;
        }

    }
}
