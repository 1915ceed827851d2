package gov.va.med.fw.report;

import gov.va.med.fw.security.UserPrincipal;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Configuration of one report: where it is written, the criteria of its data, the parameters
 * that fill its template and the user it is generated for.
 */
public class ReportConfiguration implements Serializable {

	private static final long serialVersionUID = 4812093364105525710L;

	private String reportOutputName = null;

	private Object queryCriteria = null;

	private Map resourceMapping = null;

	private UserPrincipal reportUser = null;

	/**
	 * default constructor
	 */
	public ReportConfiguration() {
	}

	/**
	 * @return the name (file path) the generated report is stored under
	 */
	public String getReportOutputName() {
		return reportOutputName;
	}

	/**
	 * @param reportOutputName the name (file path) the generated report is stored under
	 */
	public void setReportOutputName(String reportOutputName) {
		this.reportOutputName = reportOutputName;
	}

	/**
	 * @return the criteria to select the report data
	 */
	public Object getQueryCriteria() {
		return queryCriteria;
	}

	/**
	 * @param queryCriteria the criteria to select the report data
	 */
	public void setQueryCriteria(Object queryCriteria) {
		this.queryCriteria = queryCriteria;
	}

	/**
	 * @return the parameters to fill the report template with
	 */
	public Map getResourceMapping() {
		return resourceMapping;
	}

	/**
	 * @param resourceMapping the parameters to fill the report template with
	 */
	public void setResourceMapping(Map resourceMapping) {
		this.resourceMapping = resourceMapping;
	}

	/**
	 * @return the user the report is generated for
	 */
	public UserPrincipal getReportUser() {
		return reportUser;
	}

	/**
	 * @param reportUser the user the report is generated for
	 */
	public void setReportUser(UserPrincipal reportUser) {
		this.reportUser = reportUser;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return new ToStringBuilder(this).append("reportOutputName", reportOutputName)
				.append("queryCriteria", queryCriteria)
				.append("reportUser", reportUser).toString();
	}
}
