package com.draratro.pmo.pmoa.settings;

/**
 * トグルスイッチの設定情報を持つクラス
 */
 class ToggleSettings {
    /** トグルスイッチの有効/無効 */
    public boolean toggleEnable = false;
    /** トグルスイッチの押下状態 */
    public boolean toggleCheck = false;
}
