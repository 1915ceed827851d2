package gov.va.med.fw.report.jasperreport.data;

import gov.va.med.fw.report.data.ReportData;

import net.sf.jasperreports.engine.JRDataSource;

/**
 * Report data of a Jasper report: a Jasper data source.
 */
public class JasperReportData implements ReportData {

	private JRDataSource jasperDataSource = null;

	/**
	 * @param jasperDataSource the data source to fill the report with
	 */
	public JasperReportData(JRDataSource jasperDataSource) {
		this.jasperDataSource = jasperDataSource;
	}

	/**
	 * @return the data source to fill the report with
	 */
	public JRDataSource getJasperDataSource() {
		return jasperDataSource;
	}
}
