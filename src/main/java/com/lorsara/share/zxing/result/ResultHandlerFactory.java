package com.lorsara.share.zxing.result;

import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;

/**
 * Every result is shown as text under the given title.
 */
public final class ResultHandlerFactory {
	private ResultHandlerFactory() {
	}

	public static ResultHandler makeResultHandler(String title, Result rawResult) {
		return new TextResultHandler(ResultParser.parseResult(rawResult), rawResult, title);
	}

}
