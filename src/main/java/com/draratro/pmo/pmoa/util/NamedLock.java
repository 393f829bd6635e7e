/*
 * Hands out one shared monitor object per name for use in synchronized blocks.
 */
package com.draratro.pmo.pmoa.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 名前毎に排他制御を行うためのクラス
 */
public class NamedLock {
  private final ConcurrentHashMap<String, Object> locks
    = new ConcurrentHashMap<String, Object>();
  public Object getLock(String name) {
    // 存在しない場合のみ追加
    locks.putIfAbsent(name, new Object());
    // ロックを取得
    return locks.get(name);
  }
}
