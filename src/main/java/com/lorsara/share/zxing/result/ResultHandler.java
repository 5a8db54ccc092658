/*
 * Base type for decoded barcode results: it holds the parsed result and, optionally, the raw ZXing
 * result, reports contents as not secure unless overridden, and leaves the display title to
 * subclasses.
 */
package com.lorsara.share.zxing.result;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

public abstract class ResultHandler {

	public static final int MAX_BUTTON_COUNT = 4;

	private final ParsedResult result;
	private final Result rawResult;

	ResultHandler(ParsedResult result) {
		// The one-argument form stores a null raw result.
		this(result, null);
	}

	ResultHandler(ParsedResult result, Result rawResult) {
		this.result = result;
		this.rawResult = rawResult;
	}

	public final ParsedResult getResult() {
		return result;
	}

	public boolean areContentsSecure() {
		return false;
	}

	public abstract String getDisplayTitle();

}
