/*
 * Tests SecureParameters round trips: a locked string has hex data and a 32-hex-digit checkVal,
 * unlocks to the same entries in order, differs on each call, and needs both parts and the same
 * password; it also checks query-string serialization and hex decoding.
 */
package pe.telteza.mammuth.paramcrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class SecureParametersTest {
	private final SecureParameters secureParameters = new SecureParameters();

	private static Map<String, String> params() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// The values hold a space, a non-ASCII letter, '&' and '=' inside a value, and an empty
		// string, all of which must survive escaping.
		params.put("user", "ana María");
		params.put("amount", "12.50&x=1");
		params.put("note", "");
		params.put("id", "42");
		return params;
	}

	@Test
	public void lockedParametersUnlockToTheSameMapInOrder() {
		String locked = secureParameters.lockParameters(params(), "s3cret");
		// Each hex pair is one byte, so 32 hex digits make a 16-byte check value.
		assertTrue(locked, locked.matches("data=([0-9A-F]{2})+&checkVal=[0-9A-F]{32}"));
		Map<String, String> unlocked = secureParameters.unlockParameters(locked, "s3cret");
		assertEquals(new ArrayList<Map.Entry<String, String>>(params().entrySet()),
				new ArrayList<Map.Entry<String, String>>(unlocked.entrySet()));
	}

	@Test
	public void unlockNeedsDataCheckValAndTheSamePassword() {
		String first = secureParameters.lockParameters(params(), "s3cret");
		String second = secureParameters.lockParameters(params(), "s3cret");
		// Locking the same map twice gives different strings, so the output is not fixed by map
		// and password alone, yet both still unlock.
		assertNotEquals(first, second);
		assertEquals(params(), secureParameters.unlockParameters(first, "s3cret"));
		assertEquals(params(), secureParameters.unlockParameters(second, "s3cret"));

		// Splitting at '&' gives the data part alone and the checkVal part alone, and each must be
		// rejected.
		for (String missing : first.split("&")) {
			try {
				secureParameters.unlockParameters(missing, "s3cret");
				fail("unlocked without " + missing);
			} catch (RuntimeException e) {
				assertEquals("Missing data or check val in query string", e.getMessage());
			}
		}

		try {
			assertNotEquals(params(), secureParameters.unlockParameters(first, "other"));
		} catch (RuntimeException e) {
			// the padding check failed, as it almost always does with another password
		}
	}

	@Test
	public void serializeQueryStringEncodesPairsInMapOrder() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("z key", "a&b");
		map.put("é", "1=2");
		// The space becomes '+', é becomes its UTF-8 bytes C3 A9, and '&' and '=' are
		// percent-escaped.
		assertEquals("z+key=a%26b&%C3%A9=1%3D2", secureParameters.serializeQueryString(map));
	}

	@Test
	public void fromHexDecodesUpperAndLowerCase() {
		byte[] expected = { 0x00, 0x7A, (byte) 0xFF };
		assertArrayEquals(expected, SecureParameters.fromHex("007AFF"));
		assertArrayEquals(expected, SecureParameters.fromHex("007aff"));
	}
}
