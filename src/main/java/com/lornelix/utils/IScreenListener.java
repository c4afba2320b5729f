/*
 * Callback pair for screen-on and screen-off events.
 */
package com.lornelix.utils;

public interface IScreenListener {
	public void onScreenOn();
	public void onScreenOff();	
}
