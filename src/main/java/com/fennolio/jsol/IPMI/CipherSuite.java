/*
 * Holds the three algorithm codes chosen for an IPMI RMCP+ session and supplies the JCA primitives
 * those codes lead to. An instance carries one authentication, one integrity and one
 * confidentiality code, and toString turns each code into a name by indexing the matching string
 * array. The static helpers need no instance. authEncryption computes a keyed MAC by JCA name.
 * AES_CBC_128 and AES_CBC_128_Decryption run unpadded AES in CBC mode. HMAC_SHA1_96 produces a
 * truncated SHA-1 HMAC. Each crypto helper catches the checked JCA exceptions and prints them
 * rather than throwing.
 */
package com.fennolio.jsol.IPMI;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherSuite 
{
	// authentication algorithm
	public static final byte AUTHENTICATION_ALGORITHM_RAKP_NONE           = 0x00;
	/**
	 * Authentication codes double as indexes into AUTHENTICATION_ALGORITHMS, so code 1 yields the
	 * JCA Mac name HmacSHA1 and code 2 yields HmacMD5.
	 */
	public static final byte AUTHENTICATION_ALGORITHM_RAKP_HMAC_SHA1      = 0x01;
	public static final byte AUTHENTICATION_ALGORITHM_RAKP_HMAC_MD5       = 0x02;
	/**
	 * Integrity codes index INTEGRITY_ALGORITHMS, whose entries are display labels rather than JCA
	 * Mac names.
	 */
	public static final byte INTEGRITY_ALGORITHM_NONE        = 0x00;
	public static final byte INTEGRITY_ALGORITHM_HMAC_SHA1_96     = 0x01;
	public static final byte INTEGRITY_ALGORITHM_HMAC_MD5_128  = 0x02;
	public static final byte INTEGRITY_ALGORITHM_MD5_128          = 0x03;
	
	
	/**
	 * Confidentiality codes index CONFIDENTIALITY_ALGORITHMS in the same way.
	 */
	public static final byte CONFIDENTIALITY_ALGORITHM_NONE            = 0x00;
	public static final byte CONFIDENTIALITY_ALGORITHM_AES_CBC_128     = 0x01;
	public static final byte CONFIDENTIALITY_ALGORITHM_XRC4_128        = 0x02;
	public static final byte CONFIDENTIALITY_ALGORITHM_XRC4_40         = 0x03;
	
	/**
	 * Entries 1 and 2 are JCA Mac names, so AUTHENTICATION_ALGORITHMS[code] can be passed straight
	 * to authEncryption; entry 0 matches the "none" short-circuit there.
	 */
	public static final String[] AUTHENTICATION_ALGORITHMS = {
		"none",
		"HmacSHA1",
		"HmacMD5"
	};
	
	public static final String[] INTEGRITY_ALGORITHMS = { 
		"none", 
		"HMAC-SHA1-96",
		"HMAC-MD5-128",
		"MD5-128"
	};
	
	public static final String[] CONFIDENTIALITY_ALGORITHMS = { 
		"none", 
		"AES-CBC-128",
		"xRC4-128",
		"xRC4-40"
	};
	
	/**
	 * A new suite starts with code 1 in all three slots: HMAC-SHA1 authentication, HMAC-SHA1-96
	 * integrity and AES-CBC-128 confidentiality.
	 */
	private byte authenticationAlgorithm = AUTHENTICATION_ALGORITHM_RAKP_HMAC_SHA1;
	private byte integrityAlgorithm = INTEGRITY_ALGORITHM_HMAC_SHA1_96;
	private byte confidentialityAlgorithm = CONFIDENTIALITY_ALGORITHM_AES_CBC_128;
	
	public byte getAuthenticationAlgorithm() {
		return authenticationAlgorithm;
	}

	/**
	 * The setters do not check the value, so callers must pass one of the declared codes for
	 * toString to find a name.
	 */
	public void setAuthenticationAlgorithm(byte authenticationAlgorithm) {
		this.authenticationAlgorithm = authenticationAlgorithm;
	}

	public byte getIntegrityAlgorithm() {
		return integrityAlgorithm;
	}

	public void setIntegrityAlgorithm(byte integrityAlgorithm) {
		this.integrityAlgorithm = integrityAlgorithm;
	}

	public byte getConfidentialityAlgorithm() {
		return confidentialityAlgorithm;
	}

	public void setConfidentialityAlgorithm(byte confidentialityAlgorithm) {
		this.confidentialityAlgorithm = confidentialityAlgorithm;
	}

	/**
	 * Package-private, so suites are created only within com.fennolio.jsol.IPMI.
	 */
	CipherSuite()
	{	
	}
	
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		s.append("Cipher Suite:" + "\n");
		// Each algorithm byte is used directly as an array index; the name arrays cover every
		// declared code.
		s.append("Authentication Algorithm  : " + AUTHENTICATION_ALGORITHMS[getAuthenticationAlgorithm()] + "\n");
		s.append("Integrity Algorithm       : " + INTEGRITY_ALGORITHMS[getIntegrityAlgorithm()] + "\n");
		s.append("Confidentiality Algorithm : " + CONFIDENTIALITY_ALGORITHMS[getConfidentialityAlgorithm()] + "\n");
		
		return s.toString();
	}
	
	/**
	 * Computes a MAC of input under key1, using algo both as the key algorithm and as the Mac
	 * name. The string "none" returns an empty array without touching the key. An unknown name or
	 * an unusable key prints the exception and also returns an empty array, so the result length
	 * alone does not separate failure from the none case.
	 */
	public static byte[] authEncryption(byte[] key1 , byte[] input , String algo)
	{
		if (algo.equals("none"))
		{
			return new byte[0];
		}
		
		byte[] out = new byte[0];
		
		SecretKey key;
		try {
			key = new SecretKeySpec(key1,algo);	
		    Mac mac = Mac.getInstance(key.getAlgorithm());
		    mac.init(key);
		    out = mac.doFinal(input);		    
		    
		} catch (InvalidKeyException e) {
			System.out.println("InvalidKeyException happened in class CipherSuite : " + e);
		} catch (NoSuchAlgorithmException e) {
			System.out.println("NoSuchAlgorithmException happened in class CipherSuite : " + e);
		}
		return out;
	}
	
	/**
	 * Encrypts with AES in CBC mode. The key length picks the AES size (16 bytes for 128-bit) and
	 * iv must be 16 bytes. Input must already be a multiple of 16 bytes: a 20-byte message has to
	 * be padded to 32 by the caller, otherwise doFinal throws IllegalBlockSizeException, which is
	 * printed and an empty array is returned.
	 */
	public static byte[] AES_CBC_128(byte[] iv,byte[] key,byte[] input) 
	{
		byte[] output = new byte[0];
		try {
			SecretKeySpec Aes_Key_Spec = new SecretKeySpec(key, "AES");
			IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
			// NoPadding keeps the ciphertext exactly as long as the input, so padding and framing
			// belong to the caller.
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, Aes_Key_Spec,ivParameterSpec);
			output = cipher.doFinal(input);
		}catch (NoSuchAlgorithmException e) {
			System.out.println("NoSuchAlgorithmException happened in class CipherSuite : " + e);
		} catch (NoSuchPaddingException e) {
			System.out.println("NoSuchPaddingException happened in class CipherSuite : " + e);
		} catch (InvalidKeyException e) {
			System.out.println("InvalidKeyException happened in class CipherSuite : " + e);
		} catch (IllegalBlockSizeException e) {
			System.out.println("IllegalBlockSizeException happened in class CipherSuite : " + e);
		} catch (InvalidAlgorithmParameterException e) {
			System.out.println("InvalidAlgorithmParameterException happened in class CipherSuite : " + e);
		} catch (BadPaddingException e) {
			System.out.println(" BadPaddingException happened in class CipherSuite : " + e);
		}
		
		return output;
	}
	
	/**
	 * Reverses AES_CBC_128 with the same iv and key. No padding is removed, so the output keeps
	 * whatever pad bytes the sender added and the caller must strip them. Errors are printed and
	 * yield an empty array.
	 */
	public static byte[] AES_CBC_128_Decryption(byte[] iv,byte[] key,byte[] input) 
	{
		byte[] output = new byte[0];
		try {
			SecretKeySpec Aes_Key_Spec = new SecretKeySpec(key, "AES");
			IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, Aes_Key_Spec,ivParameterSpec);
			output = cipher.doFinal(input);
		}catch (NoSuchAlgorithmException e) {
			System.out.println("NoSuchAlgorithmException happened in class CipherSuite : " + e);
		} catch (NoSuchPaddingException e) {
			System.out.println("NoSuchPaddingException happened in class CipherSuite : " + e);
		} catch (InvalidKeyException e) {
			System.out.println("InvalidKeyException happened in class CipherSuite : " + e);
		} catch (IllegalBlockSizeException e) {
			System.out.println("IllegalBlockSizeException happened in class CipherSuite : " + e);
		} catch (InvalidAlgorithmParameterException e) {
			System.out.println("InvalidAlgorithmParameterException happened in class CipherSuite : " + e);
		} catch (BadPaddingException e) {
			System.out.println(" BadPaddingException happened in class CipherSuite : " + e);
		}
		
		return output;
	}
	
	/**
	 * Keys an HmacSHA1 Mac with key, computes the 20-byte MAC over data, then keeps only its first
	 * 12 bytes.
	 */
	public static byte[] HMAC_SHA1_96(byte[] key ,byte[] data)
	{
		byte[] result = new byte[0];
		
		try 
		{
			// Create hmac-sha1 key.
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key,"HmacSHA1"));
			result = mac.doFinal(data);
			
			
		} catch (IllegalStateException e) {
			System.out.println("IllegalStateException happened in class CipherSuite : " + e);
		} catch (InvalidKeyException e) {
			System.out.println("InvalidKeyException happened in class CipherSuite : " + e);
		} catch (NoSuchAlgorithmException e) {
			System.out.println("NoSuchAlgorithmException happened in class CipherSuite : " + e);
		}
		
		// truncate the MAC to its first 96 bits
		byte[] out = new byte[12];
		System.arraycopy(result, 0, out, 0, 12);
		return out;
	}
}
