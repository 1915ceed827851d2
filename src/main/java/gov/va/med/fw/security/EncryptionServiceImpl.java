package gov.va.med.fw.security;

import gov.va.med.fw.service.AbstractComponent;
import gov.va.med.fw.service.ServiceConfigurationException;
import gov.va.med.fw.service.ServiceException;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption with a configured key; cipher text is Base64 text.
 */
public class EncryptionServiceImpl extends AbstractComponent {

	private static final long serialVersionUID = -5160284622155187315L;

	private static final String ALGORITHM = "AES";

	private String key;
	private SecretKeySpec skeySpec;

	/**
	 * @param key the AES key (16, 24 or 32 bytes), Base64 encoded
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * @return the key spec built from the configured key
	 */
	public SecretKeySpec getSkeySpec() {
		return skeySpec;
	}

	/**
	 * @return the prefix that marks text encrypted by this service
	 */
	public String getEncryptionPrefix() {
		return "{" + ALGORITHM + "}";
	}

	/**
	 * @param key the key
	 * @param charset the charset of the text, or null for UTF-8
	 * @param text the text
	 * @param params the cipher parameters, or null
	 * @return the cipher text, Base64 encoded
	 * @throws ServiceException if the encryption fails
	 */
	public String encrypt(SecretKeySpec key, String charset, String text,
			AlgorithmParameterSpec params) throws ServiceException {
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, key, params);
			return Base64.getEncoder().encodeToString(
					cipher.doFinal(text.getBytes(charset == null ? "UTF-8" : charset)));
		} catch (Exception e) {
			throw new ServiceException("Encryption failed", e);
		}
	}

	/**
	 * @param key the key
	 * @param charset the charset of the text, or null for UTF-8
	 * @param encryptedText the cipher text, Base64 encoded
	 * @param params the cipher parameters, or null
	 * @return the text
	 * @throws ServiceException if the decryption fails
	 */
	public String decrypt(SecretKeySpec key, String charset, String encryptedText,
			AlgorithmParameterSpec params) throws ServiceException {
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, key, params);
			return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedText)),
					charset == null ? "UTF-8" : charset);
		} catch (Exception e) {
			throw new ServiceException("Decryption failed", e);
		}
	}

	/**
	 * Checks the key and builds the key spec from it.
	 *
	 * @throws Exception if the key is missing or not an AES key
	 */
	public void afterPropertiesSet() throws Exception {
		super.afterPropertiesSet();
		byte[] bytes = (key == null) ? new byte[0] : Base64.getDecoder().decode(key);
		if (bytes.length != 16 && bytes.length != 24 && bytes.length != 32) {
			throw new ServiceConfigurationException("key must be a Base64 AES key of 16, 24 or 32 bytes");
		}
		skeySpec = new SecretKeySpec(bytes, ALGORITHM);
	}
}
