/*
 * Receives a payment outcome code; callers here send 0 for success.
 */
package com.eldato.extra;

public interface ResultListener {
	void onResult(int resultCode);
}
