/*
 * Stand-in for the SMS pay SDK (com.downjoy.j2me.smspack), a billing service that cannot be had
 * here; written from its callers in com.eldato.extra.
 */
package com.downjoy.j2me.smspack.views;

/**
 * Receives the answer of the pay canvas.
 */
public interface PayedCallback {
	void a(boolean paid);
}
