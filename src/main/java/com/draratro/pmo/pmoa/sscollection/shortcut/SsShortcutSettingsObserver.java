/*
 * Callback that SsShortcutSettings calls when shortcut settings are set or cleared.
 */
package com.draratro.pmo.pmoa.sscollection.shortcut;

public interface SsShortcutSettingsObserver {

	public void update();

}
