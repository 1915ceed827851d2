package gov.va.med.fw.report.jasperreport;

import gov.va.med.fw.report.AbstractReportExporter;
import gov.va.med.fw.report.ReportConfiguration;
import gov.va.med.fw.report.ReportException;
import gov.va.med.fw.report.ReportTemplate;
import gov.va.med.fw.report.data.ReportData;
import gov.va.med.fw.report.jasperreport.data.JasperReportData;
import gov.va.med.fw.security.LoginManager;
import gov.va.med.fw.security.SecurityContextHelper;
import gov.va.med.fw.security.UserPrincipal;

import java.io.ByteArrayOutputStream;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.fill.AsynchronousFillHandle;
import net.sf.jasperreports.engine.fill.AsynchronousFilllListener;

import org.apache.commons.lang.Validate;

/**
 * Abstract exporter of a Jasper report.
 * 
 *  This exporter can be also configured to asynchronously fill and export
 *  a report to avoid of making client calls to wait until a report is generated and
 *  exported.
 *  
 *  The asynchronous re-configuration requires a login manager to be injected
 *  (see setLoginManager()) as this manager is essential to establish a security context to
 *  store a report into a repository under a proper user's voice (see SecurityContextHelper).
 */
public abstract class AbstractJasperReportExporter extends AbstractReportExporter {

	private static final long serialVersionUID = -856131465569866311L;

	private boolean asynchronous = false;
	
	private LoginManager loginManager = null;
	
	
	protected AbstractJasperReportExporter(){
		
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		super.afterPropertiesSet();
		// The login manager is required only in asynchronous mode, where ExportHandler uses it to
		// set up a security context on the fill thread. Synchronous exporters may leave it unset.
		if(asynchronous){
			Validate.notNull(loginManager, "A login manager is missing");
		}
	}

	/**
	 * Sets a login manager for this exporter.
	 * @param loginManager
	 */
	public void setLoginManager(LoginManager loginManager) {
		this.loginManager = loginManager;
	}

	/**
	 * Indicates that this exporter operates in asunchronous mode.
	 * @return true if asynchronous
	 */
	public boolean isAsynchronous() {
		return asynchronous;
	}

	/**
	 * Switches this exporter into asynchronous mode.
	 * @param asynchronous
	 */
	public void setAsynchronous(boolean asynchronous) {
		this.asynchronous = asynchronous;
	}

	/**
	 * Overriden basic exportation method with ability to operate in asynchronous mode.
	 * 
	 * @see gov.va.med.fw.report.AbstractReportExporter#exportReport(gov.va.med.fw.report.ReportConfiguration, gov.va.med.fw.report.data.ReportData, gov.va.med.fw.report.ReportTemplate)
	 */
	public void exportReport(ReportConfiguration config, ReportData data, ReportTemplate template)
			throws ReportException {
		if(!isAsynchronous()){
			super.exportReport(config, data, template);
		} else {
			try{
				// The method returns as soon as the fill has started. Exporting and persisting
				// happen later in ExportHandler.reportFinished, so failures after this point are
				// only logged and never reach this caller.
				AsynchronousFillHandle handle = 
					AsynchronousFillHandle.createHandle(
							getJasperReport(config, template), 
							config.getResourceMapping(), 
							getJasperDataSource(data));
			// One handler per fill, bound to this configuration and this exporter.
			ExportHandler handler = new ExportHandler(config, this);
			handle.addListener(handler);
			handle.startFill();
			} catch(JRException jre){				
				throw new ReportException("Failed to populate a report asynchronously", jre);
			}
		}
	}
	
	/**
	 * Populates a given report 
	 * 
	 * @param config report configuration 
	 * @param data the data source for this report
	 * @param template template to instantiate this report
	 * @throws ReportException
	 * @return report a JasperPrint instance
	 */
	protected Object fill(ReportConfiguration config, ReportData data, ReportTemplate template)throws ReportException{		
		Validate.notNull(template, "A report template must not be NULL ");
		try{
			// The configuration's resource mapping is passed as the fill parameter map.
			return JasperFillManager.fillReport(getJasperReport(config, template), 
					config.getResourceMapping(),
					getJasperDataSource(data));
		} catch(JRException jre){				
			throw new ReportException("Failed to populate a report ", jre);
		}
	}
	
	/**
	 * exports a given report
	 * @param report report instance
	 * @return report bytes
	 * @throws ReportException
	 */
	protected ByteArrayOutputStream export(Object report) throws ReportException{
		// A null report also fails instanceof, so it is rejected with ReportException as well.
		if(!(report instanceof JasperPrint)){
			throw new ReportException("Invalid report type to export: " + report);
		}		
		// On this path a null configuration is passed, so exportJasperReport implementations must
		// accept a null config. The asynchronous path passes the real one.
		return exportJasperReport(null, (JasperPrint)report);		
	}

	protected JasperReport getJasperReport(ReportConfiguration config, ReportTemplate template)
			throws ReportException {
		Object tpl = template.getCompiledTemplate(config);
		// A missing template object and one of another type are rejected the same way.
		JasperReport jasperReport = tpl instanceof JasperReport ? (JasperReport)tpl : null;
		if(jasperReport == null){
			throw new ReportException("Invalid type or missing report template ");
		}
		return jasperReport;
	}

	protected JRDataSource getJasperDataSource(ReportData data)
			throws ReportException {
		// Null data, data of another type and a JasperReportData without a data source all end in
		// the same ReportException.
		JasperReportData reportData = data instanceof JasperReportData ? 
				(JasperReportData)data : null;
		JRDataSource jasperData = reportData != null ? 
				reportData.getJasperDataSource() : null;
		if(jasperData == null){
			throw new ReportException("Invalid type of report data");
		}
		return jasperData;
	}
	
	/**
	 * exportes a report
	 * @param config report configuration
	 * @param report report instance
	 * @return bytes 
	 * @throws ReportException
	 */
	protected abstract ByteArrayOutputStream exportJasperReport(ReportConfiguration config, JasperPrint report) throws ReportException;
	
	
	/**
	 * The handler which being notified by the asynchronous fill handle to persist the generated stream
	 */	
	protected class ExportHandler implements AsynchronousFilllListener {
		
		/**
		 * State of the single report this handler was registered for.
		 */
		private ReportConfiguration config  = null;
		private AbstractJasperReportExporter exporter = null;
		
		protected ExportHandler(ReportConfiguration config, AbstractJasperReportExporter exporter) {
			this.config = config;
			this.exporter = exporter;
		}

		/* (non-Javadoc)
		 * @see net.sf.jasperreports.engine.fill.AsynchronousFilllListener#reportFinished(net.sf.jasperreports.engine.JasperPrint)
		 */
		public void reportFinished(JasperPrint jasperPrint) {
		
			try{
				UserPrincipal user = config.getReportUser();
				
				// Without a report user no security context is set, and persist runs under
				// whatever context the fill thread already holds.
				if(user != null){
					SecurityContextHelper.initSecurityContextOnThread(
							exporter.loginManager, user.getUserCredentials());
				}
				
				// Any exception from exporting or persisting is passed to reportFillError, so it
				// is logged rather than thrown back into the fill thread.
				exporter.persist(config, exporter.exportJasperReport(config, jasperPrint));
				
			} catch(Exception ex){
				
				reportFillError(ex);
			}			
		}

		/* (non-Javadoc)
		 * @see net.sf.jasperreports.engine.fill.AsynchronousFilllListener#reportCancelled()
		 */
		public void reportCancelled() {
			
			// Cancellation only logs; nothing is exported or persisted.
			if(logger.isInfoEnabled()){
				logger.info("A report generation is canceled");
				logger.info("A report configuration: " + config);
			}			
		}

		/* (non-Javadoc)
		 * @see net.sf.jasperreports.engine.fill.AsynchronousFilllListener#reportFillError(java.lang.Throwable)
		 */
		public void reportFillError(Throwable t) {
			// Failures are logged at info level only; with info disabled, a failed asynchronous
			// report leaves no trace.
			if(logger.isInfoEnabled()){
				logger.info("Failed to fill / to export a report due to: " , t);				
			}			
		}		

	}//end ExportHandler
	

}
