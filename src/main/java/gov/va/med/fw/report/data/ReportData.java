package gov.va.med.fw.report.data;

/**
 * Marker of the data a report is filled with.
 */
public interface ReportData {
}
