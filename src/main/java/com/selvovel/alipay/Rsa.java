/*
 * Produces the RSA signature that goes with the Alipay order string.
 */
package com.selvovel.alipay;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Signs the Alipay order string.
 */
public class Rsa {

	/**
	 * SHA1withRSA over the UTF-8 content with a base64 PKCS#8 private key; the signature in base64.
	 */
	public static String sign(String content, String privateKey) throws Exception {
		// A malformed key throws from decode or generatePrivate, and the exception propagates to
		// the caller.
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key);
		signature.update(content.getBytes("UTF-8"));
		// NO_WRAP keeps the base64 signature on one line, with no line breaks.
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}
}
