/*
 * Holds the plain state of one menu entry: id, order, group, titles, icon, intent, shortcuts and
 * the check, visible and enabled flags. Each setter stores its value and returns this for
 * chaining. The item keeps a reference to its SimpleMenu to resolve title and icon resources. Id
 * and order are fixed at construction because SimpleMenu places items by order when they are
 * added. Calls tied to action views and action providers throw, and the expand and sub menu
 * queries report nothing.
 */
package com.draratro.pmo.pmoa.activity.actionbar;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * A menu item of SimpleMenu. Besides the usual title, icon and state it keeps the alpha that
 * ActionBarHelper applies to the main title. Action views, providers and sub menus are not
 * supported.
 */
public class SimpleMenuItem implements MenuItem {

	/**
	 * Owning menu, used only to reach its Resources.
	 */
	private SimpleMenu mMenu;
	private final int mId;
	/**
	 * Final because SimpleMenu sorts items only when adding them, so a later change of order would
	 * leave the list out of order.
	 */
	private final int mOrder;
	private int mGroupId = 0;
	private CharSequence mTitle;
	private CharSequence mTitleCondensed;
	/**
	 * Defaults to 255; setTitleAlpha stores any int without clamping.
	 */
	private int mTitleAlpha = 255;
	private Drawable mIconDrawable;
	private Intent mIntent;
	private char mNumericShortcut;
	private char mAlphabeticShortcut;
	private boolean mCheckable = false;
	private boolean mChecked = false;
	private boolean mVisible = true;
	private boolean mEnabled = true;
	private OnMenuItemClickListener mClickListener;

	/**
	 * The group stays 0 until SimpleMenu sets it right after construction.
	 */
	public SimpleMenuItem(SimpleMenu menu, int id, int order, CharSequence title) {
		this.mMenu = menu;
		this.mId = id;
		this.mOrder = order;
		this.mTitle = title;
	}

	public int getTitleAlpha() {
		return this.mTitleAlpha;
	}

	public MenuItem setTitleAlpha(int alpha) {
		this.mTitleAlpha = alpha;
		return this;
	}

	/**
	 * Package-private, so only code in this package such as SimpleMenu can set the group; MenuItem
	 * offers no setter for it.
	 */
	void setGroupId(int groupId) {
		this.mGroupId = groupId;
	}

	@Override
	public int getItemId() {
		return this.mId;
	}

	@Override
	public int getGroupId() {
		return this.mGroupId;
	}

	@Override
	public int getOrder() {
		return this.mOrder;
	}

	@Override
	public MenuItem setTitle(CharSequence title) {
		this.mTitle = title;
		return this;
	}

	@Override
	public MenuItem setTitle(int titleRes) {
		// Resolves the id through the owning menu's Resources; an unknown id throws from
		// Resources.
		return setTitle(this.mMenu.getResources().getString(titleRes));
	}

	@Override
	public CharSequence getTitle() {
		return this.mTitle;
	}

	@Override
	public MenuItem setTitleCondensed(CharSequence title) {
		this.mTitleCondensed = title;
		return this;
	}

	@Override
	public CharSequence getTitleCondensed() {
		// Falls back to the full title when no condensed title was set, or when it was set to
		// null.
		return (this.mTitleCondensed != null) ? this.mTitleCondensed : this.mTitle;
	}

	@Override
	public MenuItem setIcon(Drawable icon) {
		this.mIconDrawable = icon;
		return this;
	}

	// 0 clears the icon, as the platform MenuInflater passes it for items without one.
	@Override
	public MenuItem setIcon(int iconResId) {
		this.mIconDrawable = (iconResId != 0) ? this.mMenu.getResources().getDrawable(iconResId) : null;
		return this;
	}

	@Override
	public Drawable getIcon() {
		return this.mIconDrawable;
	}

	@Override
	public MenuItem setIntent(Intent intent) {
		this.mIntent = intent;
		return this;
	}

	@Override
	public Intent getIntent() {
		return this.mIntent;
	}

	@Override
	public MenuItem setShortcut(char numericChar, char alphaChar) {
		// Both shortcuts are only stored, and their default is char 0. SimpleMenu reports every
		// key as not a shortcut, so they never fire.
		this.mNumericShortcut = numericChar;
		this.mAlphabeticShortcut = alphaChar;
		return this;
	}

	@Override
	public MenuItem setNumericShortcut(char numericChar) {
		this.mNumericShortcut = numericChar;
		return this;
	}

	@Override
	public char getNumericShortcut() {
		return this.mNumericShortcut;
	}

	@Override
	public MenuItem setAlphabeticShortcut(char alphaChar) {
		this.mAlphabeticShortcut = alphaChar;
		return this;
	}

	@Override
	public char getAlphabeticShortcut() {
		return this.mAlphabeticShortcut;
	}

	@Override
	public MenuItem setCheckable(boolean checkable) {
		this.mCheckable = checkable;
		return this;
	}

	@Override
	public boolean isCheckable() {
		return this.mCheckable;
	}

	@Override
	public MenuItem setChecked(boolean checked) {
		// Not tied to mCheckable: an item can be checked while it is not checkable.
		this.mChecked = checked;
		return this;
	}

	@Override
	public boolean isChecked() {
		return this.mChecked;
	}

	@Override
	public MenuItem setVisible(boolean visible) {
		this.mVisible = visible;
		return this;
	}

	@Override
	public boolean isVisible() {
		return this.mVisible;
	}

	@Override
	public MenuItem setEnabled(boolean enabled) {
		this.mEnabled = enabled;
		return this;
	}

	@Override
	public boolean isEnabled() {
		return this.mEnabled;
	}

	@Override
	public boolean hasSubMenu() {
		// Always false, since SimpleMenu refuses sub menus.
		return false;
	}

	@Override
	public SubMenu getSubMenu() {
		return null;
	}

	@Override
	public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
		this.mClickListener = menuItemClickListener;
		return this;
	}

	@Override
	public ContextMenu.ContextMenuInfo getMenuInfo() {
		return null;
	}

	// Placement is read from the menu XML by ActionBarHelper, so the value is not kept here.
	@Override
	public void setShowAsAction(int actionEnum) {
	}

	@Override
	public MenuItem setShowAsActionFlags(int actionEnum) {
		// Accepts and drops the flags, returning this so chained calls still work.
		return this;
	}

	@Override
	public MenuItem setActionView(View view) {
		// Both setActionView overloads and setActionProvider throw, while the matching getters
		// return null.
		throw new UnsupportedOperationException("SimpleMenuItem has no action view");
	}

	@Override
	public MenuItem setActionView(int resId) {
		throw new UnsupportedOperationException("SimpleMenuItem has no action view");
	}

	@Override
	public View getActionView() {
		return null;
	}

	@Override
	public MenuItem setActionProvider(ActionProvider actionProvider) {
		throw new UnsupportedOperationException("SimpleMenuItem has no action provider");
	}

	@Override
	public ActionProvider getActionProvider() {
		return null;
	}

	@Override
	public boolean expandActionView() {
		// Returns false because there is no action view to expand or collapse.
		return false;
	}

	@Override
	public boolean collapseActionView() {
		return false;
	}

	@Override
	public boolean isActionViewExpanded() {
		return false;
	}

	@Override
	public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
		// The listener is dropped because no expansion can happen; this is still returned for
		// chaining.
		return this;
	}
}
