package com.GalbeLix;

import android.util.Pair;

/**
 * Callbacks of a HamrahPay request: onStart before it is sent, then onFinish or onError with the
 * result code and its text.
 */
public interface HamrahPayEvent {

	void onStart();

	/**
	 * res holds the result code first and its text second.
	 */
	void onFinish(Pair<Integer, String> res);

	/**
	 * Err holds the error code first and its text second.
	 */
	void onError(Pair<Integer, String> Err);
}
