/*
 * Tests PasswordEncryptionServiceImpl, whose key is given as Base64 text and checked in
 * afterPropertiesSet. A round trip must produce "{AES}" plus Base64 ciphertext and decrypt back to
 * the input. Text that already carries the prefix is returned unchanged, and decrypting with
 * another key fails.
 */
package gov.va.med.fw.security;

import static org.junit.Assert.*;

import gov.va.med.fw.service.ServiceConfigurationException;
import gov.va.med.fw.service.ServiceException;

import java.util.Base64;

import org.junit.Test;

public class PasswordEncryptionServiceImplTest {

	private static PasswordEncryptionServiceImpl service(String key) throws Exception {
		PasswordEncryptionServiceImpl s = new PasswordEncryptionServiceImpl();
		s.setKey(key == null ? null : Base64.getEncoder().encodeToString(key.getBytes("UTF-8")));
		s.afterPropertiesSet();
		return s;
	}

	@Test
	public void encryptsAndDecrypts() throws Exception {
		PasswordEncryptionServiceImpl s = service("0123456789abcdef");
		String enc = s.encryptPassword("s3cret \u00e9");
		assertTrue(enc.startsWith("{AES}"));
		// "s3cret é" is 8 characters but 9 UTF-8 bytes, which pad to a single 16-byte block.
		assertEquals(16, Base64.getDecoder().decode(enc.substring(5)).length);
		assertEquals("s3cret \u00e9", s.decryptPassword(enc));
		assertEquals(enc, s.encryptPassword(enc));
		try {
			service("fedcba9876543210").decryptPassword(enc);
			fail();
		} catch (ServiceException e) {
		}
	}

	@Test
	public void keyIsChecked() throws Exception {
		// Both a missing key and the 5-byte key "short" are rejected at configuration time.
		for (String key : new String[] { null, "short" }) {
			try {
				service(key);
				fail();
			} catch (ServiceConfigurationException e) {
			}
		}
	}
}
