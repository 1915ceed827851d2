package gov.va.med.fw.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * File utilities of the framework.
 */
public class FileUtils {

	/**
	 * Opens a file for writing, making its parent folders.
	 *
	 * @param path the file's path
	 * @return a stream that writes the file
	 * @throws IOException if the file cannot be opened
	 */
	public static OutputStream getOutputStream(String path) throws IOException {
		return org.apache.commons.io.FileUtils.openOutputStream(new File(path));
	}
}
