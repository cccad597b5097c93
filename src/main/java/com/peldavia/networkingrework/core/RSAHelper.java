/*
 * Parses an RSA public key into a static field shared by all instances and encrypts byte arrays
 * with raw RSA, without padding.
 */
package com.peldavia.networkingrework.core;

import com.peldavia.common.utils.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Class to encrypt data with an RSA public key
 */
public class RSAHelper {

	private static PublicKey pubKey;

	public static synchronized PublicKey getPubKey(){
		return pubKey;
	}

	/**
	* Loads a Base64 encoded X.509 public key
	*/
	public void loadPubKey(String key) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException{
		// Parses the decoded bytes as an X.509 SubjectPublicKeyInfo. Malformed data throws
		// InvalidKeySpecException before the assignment, so the previous key stays in place.
		byte[] yourKey = Base64.decode(key);
		X509EncodedKeySpec spec = new X509EncodedKeySpec(yourKey);
    	KeyFactory kf = KeyFactory.getInstance("RSA");
    	pubKey = kf.generatePublic(spec);
	}

	/**
	 * Uses the key passed in, not the stored one. The output is one modulus-sized block, for
	 * example 256 bytes for a 2048-bit key; input that does not fit that block makes doFinal
	 * throw.
	 */
	public byte[] encrypt(byte[] in, PublicKey pubKey) throws GeneralSecurityException{
		Cipher cipher = Cipher.getInstance("RSA/ECB/NOPADDING");
		cipher.init(Cipher.ENCRYPT_MODE, pubKey);
		return cipher.doFinal(in);
	}
}
