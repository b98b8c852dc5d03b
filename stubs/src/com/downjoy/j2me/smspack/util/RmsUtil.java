/*
 * Stand-in for the SMS pay SDK (com.downjoy.j2me.smspack), a billing service that cannot be had
 * here; written from its callers in com.eldato.extra.
 */
package com.downjoy.j2me.smspack.util;

/**
 * Names the record store that belongs to one payment.
 */
public final class RmsUtil {
	// A record store name has at most 32 characters.
	private static final int MAX_NAME_LENGTH = 32;

	/**
	 * The name joins the values with '_' (a null extra adds nothing) and keeps the last 32
	 * characters, where the pay code and pay type are.
	 */
	public static String a(String appId, String gameId, String payCode,
			String extra, int payType) {
		StringBuffer sb = new StringBuffer();
		sb.append(appId).append('_').append(gameId).append('_').append(payCode);
		if (extra != null) {
			sb.append('_').append(extra);
		}
		sb.append('_').append(payType);
		String name = sb.toString();
		if (name.length() > MAX_NAME_LENGTH) {
			name = name.substring(name.length() - MAX_NAME_LENGTH);
		}
		return name;
	}
}
