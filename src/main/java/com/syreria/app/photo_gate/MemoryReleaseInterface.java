/*
 * Contract for objects that free their held memory when memoryRelease is called.
 */
package com.syreria.app.photo_gate;

/**
 * メモリ解放インターフェース
 */
public interface MemoryReleaseInterface {
	public void memoryRelease();
}
