/*
 * Encrypts a map of string parameters into a two-field query string and turns such a string back
 * into the map. lockParameters URL-encodes the map into a query string and derives a 128-bit AES
 * key from the password with PBKDF2 over a fresh random 16-byte salt. It then encrypts with
 * AES/CBC/PKCS5Padding and emits data=<hex ciphertext>&checkVal=<hex salt>. unlockParameters
 * parses that string, derives the key again from the same password and the carried salt, decrypts,
 * and parses the clear text back into an ordered map. No state is kept between calls, so both
 * sides only need to agree on the password.
 */
package pe.telteza.mammuth.paramcrypto;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecureParameters {
	private final String QUERY_ENCODING = "UTF-8";

	private final String KEY_ALGORITHM = "AES";
	private final String CIPHER_ALGORITHM = KEY_ALGORITHM+"/CBC/PKCS5Padding";

	private final String DATA_KEY = "data";
	private final String SALT_KEY = "checkVal";

	/**
	 * Each call draws a new salt, so the same map and password give different output every time.
	 * For example, 20 bytes of clear text pad to 32 bytes of ciphertext, which is 64 hex
	 * characters, and the 16-byte salt always gives 32 hex characters.
	 */
	public String lockParameters(Map<String, String> params, String password) {
		String clearText = serializeQueryString(params);
		// deriveKey returns {key, salt}, and the same salt bytes are passed as the IV and written
		// out as checkVal.
		byte[][] encryptionKeyIV = deriveKey(password, 16);
		byte[] clearTextBytes;
		try {
			clearTextBytes = clearText.getBytes(QUERY_ENCODING);
		} catch (UnsupportedEncodingException e) {
			// This should never happen since UTF8 is a built in type
			throw new RuntimeException("Should never happen since UTF8 is supported encoding", e);
		}
		byte[] encryptedDataBytes = encryptOrDecryptAESCBC(Cipher.ENCRYPT_MODE, encryptionKeyIV[0],
				encryptionKeyIV[1], clearTextBytes);
		StringBuilder securedParameters = new StringBuilder();
		securedParameters.append(DATA_KEY).append("=").append(toHex(encryptedDataBytes));
		securedParameters.append("&").append(SALT_KEY).append("=").append(toHex(encryptionKeyIV[1]));
		return securedParameters.toString();
	}

	/**
	 * Throws RuntimeException when either field is absent, and also when decryption fails, for
	 * example on a wrong password or altered data that breaks the padding.
	 */
	public Map<String, String> unlockParameters(String securedParameters, String password) {
		Map<String, String> pairs = parseQueryString(securedParameters);
		if (!pairs.containsKey(DATA_KEY) || !pairs.containsKey(SALT_KEY)) {
			throw new RuntimeException("Missing data or check val in query string");
		}
		String hexData = pairs.get(DATA_KEY);
		byte[] encryptedDataBytes = fromHex(hexData);
		// The salt doubles as the IV, as in lockParameters
		byte[][] encryptionKeyIV = deriveKey(password, 16, fromHex(pairs.get(SALT_KEY)));
		byte[] clearTextBytes = encryptOrDecryptAESCBC(Cipher.DECRYPT_MODE, encryptionKeyIV[0],
				encryptionKeyIV[1], encryptedDataBytes);
		String clearText = new String(clearTextBytes);
		return parseQueryString(clearText);
	}

	/**
	 * Shared by both directions, so the mode constant alone decides encrypt or decrypt. The
	 * 16-byte key and the 16-byte IV come from deriveKey and getSalt.
	 */
	private byte[] encryptOrDecryptAESCBC(int cipherMode, byte[] encryptionKey,
	                                      byte[] initVector, byte[] inputBytes) {
		Cipher cipher;
		try {
			cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			// This can never happen since AES/CBC is supported by jce
			throw new RuntimeException("Should never happen since AES/CBC is supported by jce", e);
		} catch (NoSuchPaddingException e) {
			// This can never happen since PKCS5Padding is supported with
			// AES/CBC by jce
			throw new RuntimeException("Should never happen since PKCS5Padding is supported for AES/CBC by jce", e);
		}
		SecretKeySpec secretKey = new SecretKeySpec(encryptionKey, KEY_ALGORITHM);
		AlgorithmParameterSpec params = new IvParameterSpec(initVector);
		try {
			cipher.init(cipherMode, secretKey, params);
		} catch (InvalidKeyException e) {
			// This can never happen since key is always 128 bits long
			throw new RuntimeException("Should never happen since key us always 128 bits long", e);
		} catch (InvalidAlgorithmParameterException e) {
			// Cannot happen since we provide correct size initVector
			throw new RuntimeException("Should never happen since IV conforms to size for AES/CBC", e);
		}
		try {
			return cipher.doFinal(inputBytes);
		} catch (IllegalBlockSizeException e) {
			// For java all is padded in case of encryption so should never
			// happen
			throw new RuntimeException("Should never happen since data is pkcs5 padded", e);
		} catch (BadPaddingException e) {
			// For java all is padded in case of encryption so should never
			// happen
			throw new RuntimeException("Should never happen since is encryption", e);
		}
	}

	private Map<String, String> parseQueryString(String queryStr){
		try {
			String [] tokens=queryStr.split("&");
			Map<String, String> map=new LinkedHashMap<String, String>();
			for (String token : tokens) {
				// The limit of -1 keeps trailing empty strings, so "a=" yields key "a" with an
				// empty value.
				String parts[]=token.split("=", -1);
				// Tokens without exactly one '=' are silently dropped, such as "flag" or "a=b=c".
				// A repeated key keeps its last value but its first position in the LinkedHashMap.
				if(parts.length==2){
					map.put(URLDecoder.decode(parts[0], QUERY_ENCODING),
							URLDecoder.decode(parts[1], QUERY_ENCODING));
				}
			}
			return map;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Should never happen since UTF8 is supported encoding", e);
		}
	}

	public String serializeQueryString(Map<String, String> map){
		try {
			StringBuilder serialized=new StringBuilder();
			Set<Map.Entry<String,String>> entries=map.entrySet();
			for (Map.Entry<String, String> entry : entries) {

				// Every entry is prefixed with '&' and the leading one is stripped afterwards. An
				// empty map serializes to "", which still encrypts to one full padding block.
				serialized.append("&")
						.append(URLEncoder.encode(entry.getKey(),QUERY_ENCODING))
						.append("=")
						.append(URLEncoder.encode(entry.getValue(),QUERY_ENCODING));
			}

			return serialized.length() == 0 ? "" : serialized.substring(1); // skip the first &
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Should never happen since UTF8 is supported encoding", e);
		}
	}

	private static String toHex(byte[] buf) {
		StringBuilder result = new StringBuilder();
		for (byte b : buf) {
			// For a byte, %02x prints the unsigned low eight bits, so (byte)-1 becomes "ff" and 10
			// becomes "0a".
			result.append(String.format("%02x", b));
		}
		return result.toString().toUpperCase();
	}

	public static byte[] fromHex(String hex) {
		// An odd-length string drops its last character, so "0AF" yields one byte. A non-hex pair
		// throws NumberFormatException from parseInt.
		byte[] binary = new byte[hex.length() / 2];
		for (int i = 0; i < binary.length; i++) {
			// parseInt reads "FF" as 255, and the cast wraps it back to -1, reversing toHex.
			binary[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2),
					16);
		}
		return binary;
	}

	/**
	 * Used only when locking. Unlocking must call the three-argument form with the salt read from
	 * checkVal.
	 */
	private byte[][] deriveKey(String clearTextKey, int numberOfBytesKey) {
		return deriveKey(clearTextKey, numberOfBytesKey, getSalt(16));
	}

	private byte[][] deriveKey(String clearTextKey, int numberOfBytesKey, byte[] salt) {
		try {
			// The key length is given in bits, so 16 bytes requests 128 bits. The password and
			// iteration count must match between lock and unlock, or the keys differ.
			int iterationCount = 10000;
			char[] password = clearTextKey.toCharArray();
			PBEKeySpec keySpec = new PBEKeySpec(password, salt, iterationCount,
					numberOfBytesKey * 8);
			SecretKeyFactory secretKeyFactory = SecretKeyFactory
					.getInstance("PBKDF2WithHmacSHA1");
			byte[] key = secretKeyFactory.generateSecret(keySpec).getEncoded();
			return new byte[][] { key, salt };
		} catch (NoSuchAlgorithmException e) {
			// This should never happen since PBKDF2WithHmacSHA1 is supported by
			// jce
			throw new RuntimeException("Sould never happen since PBKDF2WithHmacSHA1 is supported by jce",
					e);
		} catch (InvalidKeySpecException e) {
			// This should never happen since KeySpec conforms to the standard
			throw new RuntimeException(
					"Sould never happen since key spec conforms to standard for derivation", e);
		}
	}

	private static byte[] getSalt(int numberOfBytes) {
		try {
			// A new SHA1PRNG instance is created on every call, with no caller-supplied seed.
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
			byte[] salt = new byte[numberOfBytes];
			sr.nextBytes(salt);
			return salt;
		} catch (NoSuchAlgorithmException e) {
			// This should never happen since SHA1PRNG is supported by jce
			throw new RuntimeException("Sould never happen since SHA1PRNG is supported by jce", e);
		}
	}


}
