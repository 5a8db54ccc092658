/*
 * Turns a scan intent's extras into the set of barcode formats to decode. An explicit SCAN_FORMATS
 * list wins over SCAN_MODE, and each known mode maps to a fixed set.
 */
package com.lorsara.share.zxing;

import android.content.Intent;

import com.google.zxing.BarcodeFormat;

import java.util.EnumSet;
import java.util.Set;

/**
 * Reads the formats a caller asks for: "SCAN_FORMATS" (comma-separated format names) or
 * "SCAN_MODE". Null means any format.
 */
public final class DecodeFormatManager {

	private static final Set<BarcodeFormat> PRODUCT_FORMATS = EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
			BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED);
	private static final Set<BarcodeFormat> ONE_D_FORMATS = EnumSet.of(BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
			BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR);

	static {
		// ONE_D mode thus covers the product formats too, while PRODUCT_FORMATS itself is left
		// unchanged.
		ONE_D_FORMATS.addAll(PRODUCT_FORMATS);
	}

	private DecodeFormatManager() {
	}

	public static Set<BarcodeFormat> parseDecodeFormats(Intent intent) {
		String formats = intent.getStringExtra("SCAN_FORMATS");
		if (formats != null) {
			Set<BarcodeFormat> result = EnumSet.noneOf(BarcodeFormat.class);
			// E.g. "QR_CODE, foo,,EAN_8" gives {QR_CODE, EAN_8}; if no name is valid the result is
			// an empty set, not null.
			for (String format : formats.split(",")) {
				try {
					result.add(BarcodeFormat.valueOf(format.trim()));
				} catch (IllegalArgumentException e) {
					// unknown or empty format name; ignore it
				}
			}
			return result;
		}
		String mode = intent.getStringExtra("SCAN_MODE");
		if ("PRODUCT_MODE".equals(mode)) return PRODUCT_FORMATS;
		if ("ONE_D_MODE".equals(mode)) return ONE_D_FORMATS;
		if ("QR_CODE_MODE".equals(mode)) return EnumSet.of(BarcodeFormat.QR_CODE);
		if ("DATA_MATRIX_MODE".equals(mode)) return EnumSet.of(BarcodeFormat.DATA_MATRIX);
		if ("AZTEC_MODE".equals(mode)) return EnumSet.of(BarcodeFormat.AZTEC);
		if ("PDF417_MODE".equals(mode)) return EnumSet.of(BarcodeFormat.PDF_417);
		// An unknown or missing mode falls through to here.
		return null;
	}

}
