package gov.va.med.fw.security;

import gov.va.med.fw.service.ServiceException;

import java.nio.charset.Charset;

public class PasswordEncryptionServiceImpl
		extends EncryptionServiceImpl
		implements PasswordEncryptionService {

	public String encryptPassword(String cleartext)
			throws ServiceException {
		
		// Return clear text if it has already been encrypted
		if (cleartext.startsWith("{AES}")) {
			return cleartext;
		}
		
		// Encrypt the new password
		String encrypted = encrypt(getSkeySpec(), null, cleartext, null);
		// The stored form is the prefix followed by the ciphertext.
		return getEncryptionPrefix() + encrypted;
	}
	
	public String decryptPassword(String encryptedText)
			throws ServiceException {
		
		// Remove prefix
		if (encryptedText.startsWith(getEncryptionPrefix())) {
			encryptedText = encryptedText.substring(getEncryptionPrefix().length());
		}

		// Decrypt
		return decrypt(
				getSkeySpec(),
				Charset.forName("UTF-8").name(),
				encryptedText,
				null);
	}
	
	/**
	 * @throws Exception if service could not be created
	 */
	public void afterPropertiesSet() throws Exception {
		super.afterPropertiesSet();
	}
}
