/*
 * Builds and manages a custom action bar for an Activity out of plain views: a vertical base
 * layout holding a horizontal row (main icon, weighted title, action buttons) above a thin
 * underline. onCreate requests a window without a title, builds the views, then lets the activity
 * fill a SimpleMenu. That menu's items become buttons or overflow-dialog entries according to
 * showAsAction values that WrappedMenuInflater reads from the menu XML. Mode, background resource
 * IDs, main item and icon action are kept in fields so onConfigurationChanged can tear everything
 * down, rebuild it with new display metrics and reapply them. Button clicks and overflow choices
 * meet in onClickMenuItem, which forwards to the activity's onMenuItemSelected.
 */
package com.draratro.pmo.pmoa.activity.actionbar;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratro.pmo.pmoa.util.DisplayUtil;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import jp.co.draratro.tablet.PersonalSpace.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Acts as the listener for the overflow dialog, so entries chosen there come back through
 * onClickMenuItem just like button clicks.
 */
public class ActionBarHelper implements ActionBarMenuDialog.OnClickOverflowMenuListener {

	private static final String TAG = "ActionBarHelper";

	private Activity mActivity;
    /**
     * Set in onCreate and onConfigurationChanged; it decides both the bar height and the maximum
     * number of action buttons.
     */
    private DisplayMetrics mDisplayMetrics;
	/**
	 * Reapplied by createActionBarBody on every build, so the mode survives a configuration
	 * change.
	 */
	private ActionBar.ActionBarMode mActionBarMode = ActionBar.ActionBarMode.ACTIONBAR_MODE_NORMAL;
	/**
	 * Pixel height of the whole bar; it stays 0 until createActionBarBody runs.
	 */
	private int mActionBarHeight = 0;
	private LinearLayout mBaseLayout = null;
	private LinearLayout mMainLayout = null;
	private TextView mUnderline = null;
	private TextView mMainTitleText = null;
	private ImageButton mMainIconButton = null;
	private int mBodyDrawableResId = R.drawable.actionbar_background_normal;
	private int mLineColorResId = R.color.actionbar_underline_color;
	/**
	 * Holds the main title, icon and title alpha apart from the views, so values set before the
	 * bar exists, or before a rebuild, are applied when the views are created.
	 */
	private SimpleMenuItem mMainItem = null;
	private ActionBar.IconAction mMainIconAction = ActionBar.IconAction.ICON_ACTION_NORMAL;
	/**
	 * Every view added for a non-main menu item, including the refresh progress frame;
	 * removeOptionsMenu removes exactly these from the row.
	 */
	private ArrayList<View> mActionItems = new ArrayList<View>();
	/**
	 * Menu item ids grouped by showAsAction value; only WrappedMenuInflater adds to these sets,
	 * and createActionButtons places nothing whose id is in none of them.
	 */
	private Set<Integer> mShowAlwaysItemIds = new HashSet<Integer>();
	private Set<Integer> mShowIfRoomItemIds = new HashSet<Integer>();
	private Set<Integer> mShowNeverItemIds = new HashSet<Integer>();

	// Overflow menu
	private ActionBarMenuDialog mOverflowMenuDialog = null;
	/**
	 * Null until addOverflowActionItem creates it; each call to that method starts a fresh list.
	 */
	private ArrayList<MenuItem> mOverflowMenuItems = null;
	
	/**
	 * The activity is required because every view and resource lookup goes through it.
	 */
	public ActionBarHelper(Activity activity) throws IllegalArgumentException {

		if (activity == null) {
			throw new IllegalArgumentException("activity == null");
		}

		this.mActivity = activity;
	}

	public ViewGroup getActionBarView() {
		return this.mBaseLayout;
	}

	public int getActionBarHeight() {
		return this.mActionBarHeight;
	}

	/**
	 * Before the views exist, each case only records resource IDs, so calling this before onCreate
	 * just stores the mode for createActionBarBody to apply.
	 */
	public final void setActionBarMode(ActionBar.ActionBarMode actionBarMode) {
		switch(actionBarMode) {
		case ACTIONBAR_MODE_NORMAL:
			setBackgroundDefault(false);
			break;
		case ACTIONBAR_MODE_SS_NORMAL:
			setBackgroundDefault(true);
			break;
		case ACTIONBAR_MODE_SELECT:
			setBackgroundSelectMode();
			break;
		case ACTIONBAR_MODE_TRANSLUCENT:
			setBackgroundTranslucent();
			break;
		}
		this.mActionBarMode = actionBarMode;
	}

	public final ActionBar.ActionBarMode getActionBarMode() {
		return this.mActionBarMode;
	}

	/**
	 * Sets the background of the action bar body and the underline color.
	 * 
	 * @param bodyDrawableResId
	 *            drawable resource for the body
	 * @param lineColorResId
	 *            color resource for the underline
	 */
	public void setBackground(int bodyDrawableResId, int lineColorResId) {

		// The views exist only after createActionBarBody; before that, the call only records the
		// IDs.
		if (this.mMainLayout != null
			&& this.mUnderline != null) {
			this.mMainLayout.setBackgroundResource(bodyDrawableResId);
			this.mUnderline.setBackgroundColor(mActivity.getApplicationContext()
							.getResources().getColor(lineColorResId));
		}

		// Keep the resource IDs so they can be reapplied after a rebuild
		this.mBodyDrawableResId = bodyDrawableResId;
		this.mLineColorResId = lineColorResId;
	}

	private void setBackgroundDefault(boolean flag) {
		setBackground(
				flag ? R.drawable.actionbar_background_ss
						: R.drawable.actionbar_background_normal,
				flag ? R.color.actionbar_ss_underline_color
						: R.color.actionbar_underline_color);

		// The underline has no height in SS mode
		if (this.mUnderline != null) {
			// SS mode (flag true) collapses the underline to 0 px and the row takes the rest of
			// the bar. For example, a 56 px bar with a 2 px underline gives a 54 px row, or the
			// full 56 px in SS mode.
			ViewGroup.LayoutParams lp = this.mUnderline.getLayoutParams();
			lp.height = flag ? 0 : this.mActivity.getApplicationContext()
							.getResources()
							.getDimensionPixelSize(
									R.dimen.actionbar_underline_height);
			this.mUnderline.setLayoutParams(lp);
			// Relies on mBaseLayout and mMainLayout being set, which holds because
			// createActionBarBody creates them together with mUnderline.
			ViewGroup.LayoutParams baseLp = this.mBaseLayout.getLayoutParams();
			ViewGroup.LayoutParams iconLinearLayoutLp = this.mMainLayout.getLayoutParams();
			iconLinearLayoutLp.height = baseLp.height - lp.height;
			this.mMainLayout.setLayoutParams(iconLinearLayoutLp);
		}

		if (this.mMainIconButton != null) {
			// Normal and SS modes let the main icon size to its content, with right padding before
			// the title; select mode below uses the fixed button width and no padding instead.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.mMainIconButton.getLayoutParams();
			lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			this.mMainIconButton.setPadding(0, 0,
					this.mActivity.getApplicationContext()
							.getResources().getDimensionPixelSize(
									R.dimen.actionbar_button_right_padding),
							0);
			this.mMainIconButton.setLayoutParams(lp);
		}
	}

	private void setBackgroundSelectMode() {

		setBackground(R.drawable.actionbar_background_select_mode,
				R.color.actionbar_select_mode_underline_color);

		if (this.mUnderline != null) {
			// Select mode uses its own underline height, and the row shrinks by the same amount so
			// the total bar height stays unchanged.
			ViewGroup.LayoutParams lp = this.mUnderline.getLayoutParams();
			lp.height = this.mActivity.getApplicationContext()
							.getResources().getDimensionPixelSize(
									R.dimen.actionbar_underline_selected_height);
			this.mUnderline.setLayoutParams(lp);
			ViewGroup.LayoutParams baseLp = this.mBaseLayout.getLayoutParams();
			ViewGroup.LayoutParams iconLinearLayoutLp = this.mMainLayout.getLayoutParams();
			iconLinearLayoutLp.height = baseLp.height - lp.height;
			this.mMainLayout.setLayoutParams(iconLinearLayoutLp);
		}

		if (this.mMainIconButton != null) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.mMainIconButton.getLayoutParams();
			lp.width = this.mActivity.getApplicationContext()
							.getResources().getDimensionPixelSize(
									R.dimen.actionbar_button_width);
			this.mMainIconButton.setPadding(0, 0, 0, 0);
			this.mMainIconButton.setLayoutParams(lp);
		}
	}
	
	/**
	 * Swaps only the background and the underline color; underline height and icon layout keep
	 * whatever the previous mode set.
	 */
	public void setBackgroundTranslucent() {
		setBackground(
				R.drawable.actionbar_background_translucent,
				R.color.actionbar_translucent_underline_color);
	}

	public void show() {
		if (this.mBaseLayout != null) {
			this.mBaseLayout.setVisibility(View.VISIBLE);
		}
	}

	public void hide() {
		if (this.mBaseLayout != null) {
			this.mBaseLayout.setVisibility(View.GONE);
		}
	}

	public void setVisibility(int visibility) {
		if (this.mBaseLayout != null) {
			this.mBaseLayout.setVisibility(visibility);
		}
	}

	public int getVisibility() {
		// Reports GONE while the bar has not been built yet.
		return (this.mBaseLayout != null) ? this.mBaseLayout.getVisibility() : View.GONE;
	}
	
	public boolean isMainIconEmpty() {
		return (mMainItem == null || mMainItem.getIcon() == null);
	}
	
	public boolean isMainTitleEmpty() {
		return (mMainItem == null || mMainItem.getTitle() == null);
	}

	public void setMainTitle(CharSequence title) {
		
		// Creates the main item lazily on a throwaway SimpleMenu with the main-icon id, so its
		// clicks take the main-icon branch of onClickMenuItem. Storing the title there lets a
		// rebuild restore it.
		if (this.mMainItem == null) {
			SimpleMenu tmpMenu = new SimpleMenu(mActivity);
			this.mMainItem = new SimpleMenuItem(tmpMenu, R.id.actionbar_main_icon, 0, title);
		}
        this.mMainItem.setTitle(title);
		
		if (this.mMainTitleText != null) {
			this.mMainTitleText.setText(title);
		}
	}
	
	// Clamps alpha to [0, 255]
	public void setMainTitleAlpha(int alpha) {
		if ( alpha < 0 ) {
			alpha = 0;
		} else if ( alpha > 255 ) {
			alpha = 255;
		}
		if (this.mMainItem == null) {
			SimpleMenu tmpMenu = new SimpleMenu(mActivity);
			this.mMainItem = new SimpleMenuItem(tmpMenu, R.id.actionbar_main_icon, 0, "");
		}
        // The alpha is kept on the main item so createActionBarBody can reapply it to a rebuilt
        // title view; for example, 300 is stored as 255.
        this.mMainItem.setTitleAlpha(alpha);
		
		if (this.mMainTitleText != null) {
			ColorStateList csl = this.mMainTitleText.getTextColors();
			// withAlpha applies the alpha to every state color of the current text colors.
			this.mMainTitleText.setTextColor(csl.withAlpha(alpha));
        }
	}
	
	public void setMainIcon(int iconResId, ActionBar.IconAction action) {
		if (this.mMainItem == null) {
			SimpleMenu tmpMenu = new SimpleMenu(mActivity);
			this.mMainItem = new SimpleMenuItem(tmpMenu, R.id.actionbar_main_icon, 0, "");
		}
        // The resource is resolved through the main item, so this overload ends in the Drawable
        // version, which updates the button.
        this.mMainItem.setIcon(iconResId);
        setMainIcon(this.mMainItem.getIcon(), action);
	}

	public void setMainIcon(Drawable drawable, ActionBar.IconAction action) {
		if (this.mMainItem == null) {
			SimpleMenu tmpMenu = new SimpleMenu(mActivity);
			this.mMainItem = new SimpleMenuItem(tmpMenu, R.id.actionbar_main_icon, 0, "");
		}
        this.mMainItem.setIcon(drawable);
		updateMainIcon(drawable, action);
	}

	public void setMainTitleAndIcon(CharSequence title, int iconResId, ActionBar.IconAction action) {
		if (this.mMainItem == null) {
			SimpleMenu tmpMenu = new SimpleMenu(mActivity);
			this.mMainItem = new SimpleMenuItem(tmpMenu, R.id.actionbar_main_icon, 0, title);
		}
        this.mMainItem.setIcon(iconResId);
        setMainTitleAndIcon(title, this.mMainItem.getIcon(), action);
	}

	public void setMainTitleAndIcon(CharSequence title, Drawable drawable, ActionBar.IconAction action) {
		if (this.mMainItem == null) {
			SimpleMenu tmpMenu = new SimpleMenu(mActivity);
			this.mMainItem = new SimpleMenuItem(tmpMenu, R.id.actionbar_main_icon, 0, title);
		}
        this.mMainItem.setTitle(title);
        this.mMainItem.setIcon(drawable);

		if (this.mMainTitleText != null) {
			this.mMainTitleText.setText(title);
		}
		updateMainIcon(drawable, action);
	}

	private void updateMainIcon(Drawable drawable, ActionBar.IconAction action) {

		// The action is stored even when no button exists yet, so onConfigurationChanged can apply
		// it to the rebuilt button.
		this.mMainIconAction = action;
		
		if (this.mMainIconButton != null)
		{
			this.mMainIconButton.setImageDrawable(drawable);
			// A null drawable hides the button; a visible button gets its clickability from the
			// action.
			if (drawable != null)
			{
				this.mMainIconButton.setVisibility(View.VISIBLE);
				updateMainIconAction(this.mMainIconAction);
			}
			else
			{
				this.mMainIconButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateMainIconAction(ActionBar.IconAction action)
	{
		// Only up-navigation and select make the icon clickable; any other action also clears its
		// background to color 0. onClickMenuItem checks the same actions, so a main-icon click
		// forwards nothing for other actions.
		switch(action) {
		case ICON_ACTION_UP_NAVIGATION:
		case ICON_ACTION_SELECT:
			this.mMainIconButton.setClickable(true);
			break;
		default:
			this.mMainIconButton.setClickable(false);
			this.mMainIconButton.setBackgroundColor(0);
			break;
		}
	}

	public ActionBar.IconAction getIconAction() {
		return this.mMainIconAction;
	}

	public void onCreate(Bundle savedInstanceState, DisplayMetrics displayMetrics) {
		// The platform accepts window features only before the activity sets its content view, so
		// this must run before that call.
		this.mActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.mDisplayMetrics = displayMetrics;
		createActionBar();
		
		// Let the activity populate and prepare the options menu
		SimpleMenu menu = new SimpleMenu(mActivity);
		// The activity fills the menu. The showAsAction sets are filled only if its inflation goes
		// through WrappedMenuInflater. createActionButtons then appends buttons to the row after
		// the title.
		mActivity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		mActivity.onPrepareOptionsMenu(menu);
		createActionButtons(menu);
	}

	public void onConfigurationChanged(Configuration newConfig, DisplayMetrics displayMetrics) {
		
		this.mDisplayMetrics = displayMetrics;
		
		// The open dialog is closed first because it was built from the overflow list and bar
		// position that the rebuild discards. removeOptionsMenu then empties the action list, the
		// id sets and the overflow list before all views are dropped.
		closeOverflowMenu();
		removeOptionsMenu();
		this.mBaseLayout.removeAllViews();
		
		// Rebuilding with the new metrics can change both the bar height and how many buttons fit.
		createActionBarBody();
		setBackground(this.mBodyDrawableResId, this.mLineColorResId);

		// Let the activity populate and prepare the options menu
		SimpleMenu menu = new SimpleMenu(mActivity);
		mActivity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		mActivity.onPrepareOptionsMenu(menu);
		
		createActionButtons(menu);
		
		// The rebuilt main icon button starts with default clickability, so the stored icon action
		// is applied to it again.
		updateMainIconAction(this.mMainIconAction);
	}

	public void onPostCreate(Bundle savedInstanceState) {
	}

	private void createActionBar() {

		this.mBaseLayout = new LinearLayout(this.mActivity);
		if (this.mBaseLayout == null) {
			PmoLog.e(TAG, "ActionBarHelper#ActionBarHelper() this.mBaseLayout == null");
			return;
		}
		this.mBaseLayout.setId(R.id.actionbar);
		this.mBaseLayout.setOrientation(LinearLayout.VERTICAL);
		this.mBaseLayout.setClickable(true);
		createActionBarBody();
	}
	
	private void createActionBarBody() {
		
		if (this.mBaseLayout == null) {
			PmoLog.e(TAG, "createActionBarBody() : this.mBaseLayout == null");
			return;
		}
		
		// The row gets the bar height minus the default underline height; setActionBarMode at the
		// end adjusts both for the current mode.
		int actionbar_height = this.mActivity.getApplicationContext()
				.getResources()
				.getDimensionPixelSize(getResourceIdOfActionBarHeight());
		int underline_height = this.mActivity.getApplicationContext()
				.getResources()
				.getDimensionPixelSize(R.dimen.actionbar_underline_height);
		LinearLayout.LayoutParams baseParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				actionbar_height);

		this.mBaseLayout.setLayoutParams(baseParams);
		
		this.mActionBarHeight = actionbar_height;
		
		// On a rebuild the old row is emptied and replaced; onConfigurationChanged has already
		// removed it from the base layout.
		if (this.mMainLayout != null) {
			this.mMainLayout.removeAllViews();
			this.mMainLayout = null;
		}

		// Main horizontal layout holding the icon, title and action buttons
		this.mMainLayout = new LinearLayout(this.mActivity);
		this.mMainLayout.setOrientation(LinearLayout.HORIZONTAL);
		this.mMainLayout.setBackgroundResource(R.drawable.actionbar_background_normal);
		LinearLayout.LayoutParams iconLinearLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				actionbar_height - underline_height);

		this.mMainLayout.setLayoutParams(iconLinearLayoutParams);

		// MainActionBar ......
		if (this.mMainItem == null) {
			SimpleMenu tmpMenu = new SimpleMenu(mActivity);
			this.mMainItem = new SimpleMenuItem(tmpMenu, R.id.actionbar_main_icon, 0, "");
		}

		// Adding the main item first makes its icon button the leftmost child of the row and sets
		// mMainIconButton.
		addActionItem(mMainItem);

		// MainTitle .......
		this.mMainTitleText = new TextView(this.mActivity, null, R.attr.actionbarTitleStyle);
		this.mMainTitleText.setText(mMainItem.getTitle());
		ColorStateList csl = this.mMainTitleText.getTextColors();
		this.mMainTitleText.setTextColor(csl.withAlpha(mMainItem.getTitleAlpha()));
		
		LinearLayout.LayoutParams spriteParams = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.MATCH_PARENT);
		// Zero width with weight 1 lets the title take whatever space the icon and the later
		// action buttons leave.
		spriteParams.weight = 1;
		this.mMainTitleText.setLayoutParams(spriteParams);
		this.mMainLayout.addView(this.mMainTitleText);
		this.mBaseLayout.addView(this.mMainLayout);

		// underline .................
		this.mUnderline = new TextView(this.mActivity);
		mUnderline.setBackgroundColor(mActivity.getApplicationContext()
				.getResources().getColor(R.color.actionbar_underline_color));
		LinearLayout.LayoutParams uiParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				underline_height);

		this.mUnderline.setLayoutParams(uiParams);
		this.mBaseLayout.addView(mUnderline);

		// background .................
		setActionBarMode(this.mActionBarMode);
	}
	
	private int getResourceIdOfActionBarHeight() {
        // Any display type other than the four listed falls back to phone portrait.
        int actionbarHesightResId = R.dimen.actionbar_height_phone_port;
        
        // Display types: 1 phone portrait, 2 phone landscape, 3 and 4 tablet
        switch (DisplayUtil.getDeviceDisplayType(mDisplayMetrics)) {
        case 1:
        	actionbarHesightResId = R.dimen.actionbar_height_phone_port;
        	break;
        case 2:
        	actionbarHesightResId = R.dimen.actionbar_height_phone_land;
        	break;
        case 3:
        	actionbarHesightResId = R.dimen.actionbar_height_tablet;
        	break;
        case 4:
        	actionbarHesightResId = R.dimen.actionbar_height_tablet;
        	break;
        }
        
        return actionbarHesightResId;
	}

	private int getMaxActionButtonCount(DisplayMetrics displayMetrics)
	{
		if (displayMetrics == null)
		{
			PmoLog.e(TAG, "getMaxActionButtonCount() displayMetrics == null");
			return 0;
		}
        // The cap comes from the width in dp. For example, 1080 px at density 3.0 is 360 dp, which
        // gives 3, while 1280 px at density 2.0 is 640 dp, which gives 5. Null metrics give 0,
        // which sends every non-always item to the overflow.
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;

		if (dpWidth < 360)
		{
			return 2;
		}
		else if (dpWidth < 500)
		{
			return 3;
		}
		else if(dpWidth < 600)
		{
			return 4;
		}
		else
		{
			return 5;
		}
	}

	// Adds an action button for the menu item
	private View addActionItem(MenuItem item) {

		ImageButton actionButton = null;

		// Returns null when the row does not exist yet.
		if (this.mMainLayout == null) {
			PmoLog.e(TAG, "addActionItem() : this.mMainLayout == null");
			return actionButton;
		}

		int id = item.getItemId();
		Drawable icon = item.getIcon();
		Resources resources = this.mActivity.getApplicationContext()
				.getResources();
		int width = resources
				.getDimensionPixelSize(R.dimen.actionbar_button_width);

		actionButton = new ImageButton(this.mActivity, null,
                R.attr.actionbarItemStyle);
		actionButton.setLayoutParams(new LinearLayout.LayoutParams(width,
				LinearLayout.LayoutParams.MATCH_PARENT));
		// Only items with an icon are attached to the row; for an icon-less item the button is
		// still created and returned but not attached.
		if (icon != null) {
			// The refresh button gets a fixed view id so setRefreshActionItemState can find it
			// through the activity.
			if (id == R.id.menu_refresh) {
				actionButton.setId(R.id.actionbar_item_refresh);
			}
			actionButton.setImageDrawable(icon);
			actionButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			actionButton.setContentDescription(item.getTitle());
			// Clicks go through onClickMenuItem, which chooses between the overflow dialog, the
			// main-icon rules and forwarding to the activity.
			actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickMenuItem(item);
				}
			});
			this.mMainLayout.addView(actionButton);
		}

		// The main icon button is kept out of mActionItems, so removeOptionsMenu never removes it;
		// it sizes to its content instead of taking the fixed button width.
		if (id == R.id.actionbar_main_icon) {

			if (item.getIcon() == null)
			{
				actionButton.setVisibility(View.GONE);
			}
			
			this.mMainIconButton = actionButton;
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.mMainIconButton.getLayoutParams();
			lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
			this.mMainIconButton.setLayoutParams(lp);
			
			this.mMainIconButton.setPadding(0, 0,
					resources.getDimensionPixelSize(
							R.dimen.actionbar_button_right_padding),
							0);
		} else {
			mActionItems.add(actionButton);
			// A hidden frame sits right after the refresh button, holding a square progress
			// indicator half the button width, for example 48 by 48 px in a 96 px slot.
			// setRefreshActionItemState swaps the button and the frame.
			if (id == R.id.menu_refresh) {

				FrameLayout thindBase = new FrameLayout(this.mActivity);
				LinearLayout.LayoutParams baseParams = new LinearLayout.LayoutParams(
						width, LinearLayout.LayoutParams.MATCH_PARENT);
				baseParams.gravity = Gravity.CENTER;
				thindBase.setLayoutParams(baseParams);

				ProgressBar thindActionButton = new ProgressBar(
						this.mActivity, null,
						R.attr.actionbarProgressIndicatorStyle);
				
				int indicatorWidth = width / 2;
				FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams(
						indicatorWidth, indicatorWidth);
				// progressBar width and height modify
				indicatorParams.gravity = Gravity.CENTER;
				thindActionButton.setLayoutParams(indicatorParams);
				thindBase.addView(thindActionButton);
				thindBase.setVisibility(View.GONE) ;
				thindBase.setId(R.id.actionbar_item_refresh_progress);
				this.mMainLayout.addView(thindBase);
				// The frame is tracked too, so removeOptionsMenu removes it along with the
				// buttons.
				mActionItems.add(thindBase);
			}
		}
		return actionButton;
	}

	private View addOverflowActionItem()
	{
		View view = null;
		if (this.mMainLayout == null) {
			PmoLog.e(TAG, "addOverflowActionItem() : this.mMainLayout == null");
			return view;
		}
		
		SimpleMenu tmpMenu = new SimpleMenu(mActivity);
		// The overflow button is an ordinary action item whose id routes its clicks to
		// openOverflowMenu.
		SimpleMenuItem item = new SimpleMenuItem(tmpMenu, R.id.actionbar_item_overflow, 0 , "");
		item.setIcon(this.mActivity.getResources()
				.getDrawable(R.drawable.img_action_overflow));
		view = addActionItem(item);
		
		// A new list replaces any earlier one, so overflow entries must be added after this call.
		mOverflowMenuItems = new ArrayList<MenuItem>();
		
		return view;
	}
	
	private void createActionButtons(SimpleMenu menu)
	{
		// Buttons are placed in three passes: always items first, then if-room items while slots
		// remain, then never items into the overflow list. The overflow button itself takes one
		// slot.
		int maxItemCount = getMaxActionButtonCount(this.mDisplayMetrics);
		
		// SHOW_ALWAYS items become action buttons
		for (int i = 0 ; i < menu.size() ; i++)
		{
			MenuItem item = menu.getItem(i);
			if (mShowAlwaysItemIds.contains(item.getItemId()))
			{
				addActionItem(item);
				// Always items are placed regardless of the cap, so the count can go negative.
				maxItemCount--;
			}
		}
		
		// If the always items have used every slot, the overflow button is added now, so later
		// if-room and never items have a list to go to.
		if (maxItemCount <= 0)
		{
			if (!mShowIfRoomItemIds.isEmpty() || !mShowNeverItemIds.isEmpty())
			{
				addOverflowActionItem();
				maxItemCount--;
			}
		}

		// SHOW_IF_ROOM items become action buttons while there is room
		int IfRoomCount = mShowIfRoomItemIds.size();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (mShowIfRoomItemIds.contains(item.getItemId())) {

				int neverCount = mShowNeverItemIds.size();
				// Trace with a cap of 3, no always or never items and four if-room items. The
				// first two become buttons (count 3 to 1), the third adds the overflow button and
				// goes into its list (count 0), and the fourth goes to the list (count -1).
				if (maxItemCount > 1) {
					addActionItem(item);
					maxItemCount--;
					IfRoomCount--;

				} else if (maxItemCount == 1) {
					// With one slot left, the last remaining if-room item takes it directly when
					// no never items exist, and the method returns; otherwise the slot goes to the
					// overflow button.
					if (IfRoomCount == 1 && neverCount == 0) {
						addActionItem(item);
						return;
					} else {
						addOverflowActionItem();
						addOverflowMenuItem(item);
						maxItemCount--;
					}
				} else {
					addOverflowMenuItem(item);
					maxItemCount--;
				}
			}
		}
		
		// A count of 1 or more here means no overflow button was added yet, so never items still
		// need one; at 0 or below, an earlier step has already added it.
		if (maxItemCount >= 1)
		{
			if (!mShowNeverItemIds.isEmpty())
			{
				addOverflowActionItem();
			}
		}
		
		// Never items go to the overflow list, which exists by now whenever the never set is not
		// empty.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (mShowNeverItemIds.contains(item.getItemId())) {
				addOverflowMenuItem(item);
			}
		}
		
	}
	
	@Override
	public void onClickMenuItem(MenuItem item) {
		int itemId = item.getItemId();
		
		// The overflow button opens the dialog, and the main icon forwards only for up-navigation
		// and select. Every other id, including entries the dialog reports through this listener,
		// goes to the activity as an options-panel selection.
		switch (itemId) {
		case R.id.actionbar_item_overflow:
			openOverflowMenu();
			break;
		case R.id.actionbar_main_icon:
			switch (this.mMainIconAction) {
			case ICON_ACTION_UP_NAVIGATION:
			case ICON_ACTION_SELECT:
				mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				break;
			default:
				break;
			}
			break;
		default:
			mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			break;
		}
	}

    public void addOverflowMenuItem(MenuItem item)
    {
        // Requires the list created by addOverflowActionItem.
        mOverflowMenuItems.add(item);
    }

	private int[] getActionBarEndPos() {
		// getRight and getBottom are relative to the bar's parent, so the dialog gets the bar's
		// bottom-right corner in parent coordinates.
		int actionBarRight = mBaseLayout.getRight();
		int actionBarBottom = mBaseLayout.getBottom();

		int[] actionBarEndPos = { actionBarRight, actionBarBottom };
		return actionBarEndPos;
	}
	
	public void openOverflowMenu() {

        // Nothing opens when no items were put into the overflow.
        if (mOverflowMenuItems != null && !mOverflowMenuItems.isEmpty()) {
            mOverflowMenuDialog = new ActionBarMenuDialog(mActivity,
                    mOverflowMenuItems, getActionBarEndPos(), this);
            mOverflowMenuDialog.setCanceledOnTouchOutside(true);
            mOverflowMenuDialog.show();
        }
	}

	private void closeOverflowMenu() {
		
		// The reference is dropped only for a dialog that is still showing.
		if (mOverflowMenuDialog != null && mOverflowMenuDialog.isShowing())
		{
			mOverflowMenuDialog.dismiss();
			mOverflowMenuDialog = null;
		}
	}
	
	public void onDestroy() {
		closeOverflowMenu();
	}

	public boolean isOverflowMenuShowing() {
		return (mOverflowMenuDialog != null && mOverflowMenuDialog.isShowing());
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Hides every item of the platform options menu, leaving this bar as the only place the
		// items appear.
		final int size = menu.size();
		for (int i = 0 ; i < size ; i++)
		{
			MenuItem item = menu.getItem(i);
			item.setVisible(false);
		}
		
		return true;
	}
	
	protected void onTitleChanged(CharSequence title, int color) {
		if (mMainTitleText != null)
		{
			// Only the view changes; mMainItem keeps its title, so a rebuild in
			// onConfigurationChanged shows the title stored there again.
			mMainTitleText.setText(title);
		}
	}
	
	public void setRefreshActionItemState(boolean isRefresing)
	{
		// The lookup goes through the activity, so this works only once the bar is in the
		// activity's view hierarchy; with no refresh item, both lookups return null and nothing
		// changes.
		View refreshButton = this.mActivity.findViewById(R.id.actionbar_item_refresh);
		View refreshIndicator = this.mActivity.findViewById(R.id.actionbar_item_refresh_progress);
		if (refreshButton != null)
		{
			refreshButton.setVisibility(isRefresing ? View.GONE : View.VISIBLE);
		}
		if (refreshIndicator != null)
		{
			refreshIndicator.setVisibility(isRefresing ? View.VISIBLE : View.GONE);
		}
	}

	// Replaces the action buttons with those of the given menu resource
	public void replaceOptionsMenu(int resId) {
		
		// Removing first also clears the showAsAction sets, which are refilled only if the
		// activity's inflater is a WrappedMenuInflater.
		removeOptionsMenu();
		SimpleMenu menu = new SimpleMenu(mActivity);
		MenuInflater menuInflater = this.mActivity.getMenuInflater();
		menuInflater.inflate(resId,menu);
		mActivity.onPrepareOptionsMenu(menu);
		createActionButtons(menu);
	}

	// Removes all action buttons
	public void removeOptionsMenu()
	{
		// The main icon button and the title are not in mActionItems, so they stay in the row.
		int size = mActionItems.size();
		for (int i = 0 ; i < size ; i++ )
		{
			View actionItem = mActionItems.get(i);
			mMainLayout.removeView(actionItem);
		}
		mActionItems.clear();
		mShowAlwaysItemIds.clear();
		mShowIfRoomItemIds.clear();
		mShowNeverItemIds.clear();

		if (mOverflowMenuItems != null)
		{
			mOverflowMenuItems.clear();
		}
	}

	public MenuInflater getMenuInflater(MenuInflater menuInflater)
	{
		// Wraps the given inflater so each inflate first records showAsAction values into this
		// helper's id sets.
		return new WrappedMenuInflater(this.mActivity, menuInflater);
	}
	
	private class WrappedMenuInflater extends MenuInflater
	{
		MenuInflater mInflater = null;
		
		public WrappedMenuInflater(Context context, MenuInflater inflater) {
			super(context);
			this.mInflater = inflater;
		}

		private static final String MENU_RES_NAMESPACE = "http://schemas.android.com/apk/res/android";
		private static final String MENU_ATTR_ID = "id";
		private static final String MENU_ATTR_SHOW_AS_ACTION = "showAsAction";
		
		@Override
		public void inflate(int menuRes, Menu menu) {
			// Metadata is read before inflating so the id sets are ready when createActionButtons
			// runs on the filled menu.
			loadActionBarMetadata(menuRes);
			mInflater.inflate(menuRes, menu);
		}
		
		/**
		 * Reads the showAsAction setting of each menu item.
		 * @param menuResId Resource ID for XML file to load.
		 */
		private void loadActionBarMetadata(int menuResId) {
			
			XmlResourceParser parser = null;
			try {
				parser = mActivity.getResources().getXml(menuResId);
				if (parser == null)
				{
					throw new IllegalStateException("menuResId: " + menuResId) ;
				}
				
				int eventType = parser.getEventType();
				String tagName;
				boolean eof = false;
				
				while (!eof) {
					switch (eventType) {
					case XmlPullParser.START_TAG: 
						tagName = parser.getName();
						if (tagName.equals("item")) {
							// Items without an android id read as 0 and are skipped; item tags at
							// any depth, including those in submenus, are read.
							int id_val = parser.getAttributeResourceValue(MENU_RES_NAMESPACE, MENU_ATTR_ID, 0);
							
							if (id_val != 0) {
								// The values follow the platform constants: 2 is always and 1 is
								// if-room. Anything else counts as never, including 0, a missing
								// attribute read as -1, and combined flags such as if-room with
								// text (5).
								int showAsActionVal = parser.getAttributeIntValue(MENU_RES_NAMESPACE, MENU_ATTR_SHOW_AS_ACTION, -1);
								
								if (showAsActionVal == 2) {
									mShowAlwaysItemIds.add(id_val);
								} else if (showAsActionVal == 1) {
									mShowIfRoomItemIds.add(id_val);
								} else {
									mShowNeverItemIds.add(id_val);
								}
							}
						}
						break;
					case XmlPullParser.END_DOCUMENT:
						eof = true;
						break;
					default:
						break;
					}
					// The loop advances after every event and ends only on END_DOCUMENT.
					eventType = parser.next();
				}
			}catch (IllegalStateException illegalstate) {
				throw new InflateException("Error inflating menu XML", illegalstate);
			} catch (XmlPullParserException xmlpullparser) {
				throw new InflateException("Error inflating menu XML", xmlpullparser);
			} catch (IOException ioexception) {
				throw new InflateException("Error inflating menu XML", ioexception);
			} finally {
				if (parser != null) parser.close();
			}
		}
	}
}
