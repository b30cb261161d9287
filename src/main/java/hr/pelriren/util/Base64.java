package hr.pelriren.util;

import java.nio.charset.StandardCharsets;

// Base64 (standardna abeceda s dopunom) preko java.util.Base64
public class Base64 {

	public static String encodeToString(byte[] arr, boolean lineSep) {
		java.util.Base64.Encoder enc = lineSep ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder();
		return new String(enc.encode(arr), StandardCharsets.US_ASCII);
	}

	// null ako vrijednost nije ispravan base64
	public static byte[] decode(String s) {
		try {
			return java.util.Base64.getDecoder().decode(s);
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}
}
