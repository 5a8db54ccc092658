/*
 * Result handler whose display title is caller-supplied text, fixed at construction, rather than
 * anything taken from the parsed result.
 */
package com.lorsara.share.zxing.result;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

public final class TextResultHandler extends ResultHandler {
	private String resultText = null;

	public TextResultHandler(ParsedResult result, Result rawResult,String resultText) {
		super(result, rawResult);
		this.resultText = resultText;
	}

	@Override
	public String getDisplayTitle() {
		return resultText;
	}
}
