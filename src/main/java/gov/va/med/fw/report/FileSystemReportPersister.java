package gov.va.med.fw.report;

import gov.va.med.fw.service.AbstractComponent;
import gov.va.med.fw.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;

/**
 * This is a simple file system persister that stores copies of generated report into a local file system.
 * An output file name must be populated into a report configuration.
 * This persister is recommended to be used only in tests
 */
public class FileSystemReportPersister extends AbstractComponent  implements ReportPersister{
	
	private static final long serialVersionUID = -878185413664735720L;

	/**
	 * default constructor
	 */
	public FileSystemReportPersister(){
		
	}

	/**
	 * Persists generated report to a file path provided by ReportConfiguration.getReportOutputName().
	 *  
	 * @see ReportPersister#persist(ReportConfiguration, ByteArrayOutputStream)
	 */
	public void persist(ReportConfiguration config, ByteArrayOutputStream stream) throws ReportException {
		// Both arguments are checked before any file is opened, so a null config or stream fails
		// with IllegalArgumentException and no empty file is created.
		Validate.notNull(config, "A report configuration must not be NULL");
		Validate.notNull(stream, "A report stream must not be NULL");
		OutputStream output = null;
		try{		
			String outputFile = config.getReportOutputName();
			//for filesytem storage a unique name is mandatory otherwise the previously generated report will be overwritten			
			output = new BufferedOutputStream(FileUtils.getOutputStream(outputFile));						
			stream.writeTo(output); // writes the whole byte array without copying it
			stream.flush();
			stream.close();
			// Flushes the buffered wrapper so every byte reaches the file before the quiet close
			// below.
			output.flush();
		} catch(IOException ioex){
			throw new ReportException("Failed to write a report to a stream ", ioex);
		} finally {
			// output stays null if opening the file failed; closeQuietly swallows close errors so
			// they cannot replace the ReportException thrown above.
			if(output != null){
				IOUtils.closeQuietly(output);
			}				
		}
		
	}
	
}
