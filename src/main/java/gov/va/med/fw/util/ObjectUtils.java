package gov.va.med.fw.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Object utilities of the framework.
 */
public class ObjectUtils {

	/**
	 * Measures an object by its Java serialization.
	 *
	 * @param object a serializable object
	 * @return the number of bytes of its serialized form
	 * @throws IllegalArgumentException if the object cannot be serialized
	 */
	public static int getObjectSize(Object object) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
		} catch (IOException e) {
			throw new IllegalArgumentException("Unable to serialize " + object.getClass().getName(), e);
		}
		return bytes.size();
	}
}
