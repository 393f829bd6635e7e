/*
 * Keeps menu items in one list, sorted by their order value, and implements the platform Menu
 * interface so items can be added by code or by inflation. The add overloads create each item and
 * resolve resource titles through the Resources taken from the context. Group operations apply one
 * setting to every item that shares a group id. Lookup by id is linear and takes the first match.
 * Sub menus and intent options throw, and shortcut and identifier actions report that nothing was
 * handled.
 */
package com.draratro.pmo.pmoa.activity.actionbar;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

/**
 * A plain list of SimpleMenuItems, kept in order, that the activity fills through its menu
 * callbacks (or the platform MenuInflater) and ActionBarHelper turns into buttons.
 * Sub menus, intent options and shortcuts are not supported.
 */
public class SimpleMenu implements Menu {

	/**
	 * Resolves title resources for add, and for the items' own title and icon setters through
	 * getResources().
	 */
	private Resources mResources;
	private ArrayList<SimpleMenuItem> mItems = new ArrayList<SimpleMenuItem>();

	public SimpleMenu(Context context) {
		this.mResources = context.getResources();
	}

	public Resources getResources() {
		return this.mResources;
	}

	@Override
	public MenuItem add(CharSequence title) {
		// This overload gives id 0, group 0 and order 0, so such items go after any already at
		// order 0 and share id 0 with each other.
		return addInternal(0, 0, 0, title);
	}

	@Override
	public MenuItem add(int titleRes) {
		return addInternal(0, 0, 0, this.mResources.getString(titleRes));
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
		return addInternal(groupId, itemId, order, title);
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, int titleRes) {
		return addInternal(groupId, itemId, order, this.mResources.getString(titleRes));
	}

	// Items stay sorted by order; equal orders keep the order of adding.
	private MenuItem addInternal(int groupId, int itemId, int order, CharSequence title) {
		SimpleMenuItem item = new SimpleMenuItem(this, itemId, order, title);
		item.setGroupId(groupId);
		// Scans back from the end past items with a larger order. With orders [0, 0, 10] and a new
		// order 0, index goes from 3 to 2 and stops at the second 0, so the item lands between the
		// zeros and the 10.
		int index = this.mItems.size();
		while (index > 0 && this.mItems.get(index - 1).getOrder() > order) {
			index--;
		}
		this.mItems.add(index, item);
		return item;
	}

	/**
	 * Returns the first item with the id, or -1. When ids repeat, the later items are never found.
	 */
	private int findItemIndex(int id) {
		for (int i = 0; i < this.mItems.size(); i++) {
			if (this.mItems.get(i).getItemId() == id) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void removeItem(int id) {
		// Only the first matching item is removed; an unknown id does nothing.
		int index = findItemIndex(id);
		if (index >= 0) {
			this.mItems.remove(index);
		}
	}

	@Override
	public void removeGroup(int groupId) {
		// Walks backwards so that removing an item does not shift the indexes still to be visited.
		for (int i = this.mItems.size() - 1; i >= 0; i--) {
			if (this.mItems.get(i).getGroupId() == groupId) {
				this.mItems.remove(i);
			}
		}
	}

	@Override
	public void clear() {
		this.mItems.clear();
	}

	@Override
	public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
		for (SimpleMenuItem item : this.mItems) {
			if (item.getGroupId() == group) {
				item.setCheckable(checkable);
			}
		}
	}

	@Override
	public void setGroupVisible(int group, boolean visible) {
		for (SimpleMenuItem item : this.mItems) {
			if (item.getGroupId() == group) {
				item.setVisible(visible);
			}
		}
	}

	@Override
	public void setGroupEnabled(int group, boolean enabled) {
		for (SimpleMenuItem item : this.mItems) {
			if (item.getGroupId() == group) {
				item.setEnabled(enabled);
			}
		}
	}

	@Override
	public boolean hasVisibleItems() {
		// Returns true at the first visible item; an empty menu gives false.
		for (SimpleMenuItem item : this.mItems) {
			if (item.isVisible()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public MenuItem findItem(int id) {
		int index = findItemIndex(id);
		// Returns null when no item has the id.
		return (index >= 0) ? this.mItems.get(index) : null;
	}

	@Override
	public int size() {
		return this.mItems.size();
	}

	@Override
	public MenuItem getItem(int index) {
		// Index is the sorted position, not the id; an index out of range throws from ArrayList.
		return this.mItems.get(index);
	}

	@Override
	public void close() {
	}

	@Override
	public boolean performIdentifierAction(int id, int flags) {
		// No item action is run from here; false tells the caller nothing was handled.
		return false;
	}

	@Override
	public void setQwertyMode(boolean isQwerty) {
	}

	@Override
	public SubMenu addSubMenu(CharSequence title) {
		// All four addSubMenu overloads throw, in line with hasSubMenu() returning false on every
		// SimpleMenuItem.
		throw new UnsupportedOperationException("SimpleMenu has no sub menus");
	}

	@Override
	public SubMenu addSubMenu(int titleRes) {
		throw new UnsupportedOperationException("SimpleMenu has no sub menus");
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
		throw new UnsupportedOperationException("SimpleMenu has no sub menus");
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
		throw new UnsupportedOperationException("SimpleMenu has no sub menus");
	}

	@Override
	public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller,
			Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
		throw new UnsupportedOperationException("SimpleMenu has no intent options");
	}

	@Override
	public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
		// Shortcuts set on items are kept but never matched, so every key is reported as not
		// handled and not a shortcut.
		return false;
	}

	@Override
	public boolean isShortcutKey(int keyCode, KeyEvent event) {
		return false;
	}
}
