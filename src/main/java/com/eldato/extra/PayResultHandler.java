/*
 * Result code 0 saves activation and returns to the game screen; any other code quits the MIDlet.
 */
package com.eldato.extra;

final class PayResultHandler implements ResultListener {
	public final void onResult(int resultCode) {
		if (resultCode == 0) {
			ExtraPay.saveActivated();
			ExtraPay.restoreScreen();
		} else {
			ExtraPay.midlet.notifyDestroyed();
		}
	}
}
