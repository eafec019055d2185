/*
 * Encrypts a string with an RSA public key given as Base64 X.509 data, using PKCS#1 padding, and
 * returns the ciphertext as Base64 text.
 */
package com.prinevia.sdk;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaUtils {

	public static String rsaEncrypt(String original, String publicKeyStr) throws Exception {
		byte[] encodedKey = Base64.decode(publicKeyStr.getBytes(), Base64.DEFAULT);
		X509EncodedKeySpec x509ES = new X509EncodedKeySpec(encodedKey);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		PublicKey pk = kf.generatePublic(x509ES);

		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, pk);

		// getBytes() uses the platform default charset, and an empty string skips the loop, so
		// zero encrypted bytes are encoded.
		byte[] data = original.getBytes();
		int inputLen = data.length;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int offSet = 0;
		byte[] cache;
		int i = 0;
		// Encrypt in blocks of at most 117 bytes (PKCS#1 padding limit for a 1024-bit key)
		while (inputLen - offSet > 0) {
			if (inputLen - offSet > 117) {
				cache = cipher.doFinal(data, offSet, 117);
			} else {
				cache = cipher.doFinal(data, offSet, inputLen - offSet);
			}
			out.write(cache, 0, cache.length);
			i++;
			// Offsets advance by 117 per block, so 250 input bytes are encrypted as blocks of 117,
			// 117 and 16, and their outputs are concatenated in order.
			offSet = i * 117;
		}
		byte[] encrypted = out.toByteArray();
		out.close();
		return new String(Base64.encode(encrypted, Base64.DEFAULT));
	}

}
