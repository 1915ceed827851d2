package gov.va.med.fw.security;

import gov.va.med.fw.service.ServiceException;

/**
 * Encrypts passwords for storage and decrypts them for use.
 */
public interface PasswordEncryptionService {

	/**
	 * @param cleartext the password
	 * @return the encrypted password, prefixed by the encryption's name
	 * @throws ServiceException if the encryption fails
	 */
	String encryptPassword(String cleartext) throws ServiceException;

	/**
	 * @param encryptedText the encrypted password, with or without its prefix
	 * @return the password
	 * @throws ServiceException if the decryption fails
	 */
	String decryptPassword(String encryptedText) throws ServiceException;
}
