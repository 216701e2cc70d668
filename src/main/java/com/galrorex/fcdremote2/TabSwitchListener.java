/*
 * Lets other code ask the host activity to select a tab by index.
 */
package com.galrorex.fcdremote2;

public interface TabSwitchListener {
	public void requestTabSwitch(int index);
}
