package com.lorsara.share.zxing;

import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.DecodeHintType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Reads decode hints from intent extras named after a DecodeHintType. A flag hint is set by a true
 * boolean extra; other hints need an extra of the hint's value type. Null when there is none.
 */
public final class DecodeHintManager {
	private DecodeHintManager() {
	}

	public static Map<DecodeHintType, ?> parseDecodeHints(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null) return null;
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		for (DecodeHintType type : DecodeHintType.values()) {
			Object value = extras.get(type.name());
			if (value == null) continue;
			if (type.getValueType() == Void.class) {
				if (Boolean.TRUE.equals(value)) hints.put(type, Boolean.TRUE);
			} else if (type.getValueType().isInstance(value)) {
				hints.put(type, value);
			}
		}
		return hints.isEmpty() ? null : hints;
	}

}
