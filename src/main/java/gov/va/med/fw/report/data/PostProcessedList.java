package gov.va.med.fw.report.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of post processed report records that keeps the raw records they were made from.
 */
public class PostProcessedList extends ArrayList {

	private static final long serialVersionUID = -6002183386577612484L;

	private List rawData = null;

	/**
	 * @param processed the post processed records, the elements of this list
	 * @param raw the records as retrieved
	 */
	public PostProcessedList(List processed, List raw) {
		super(processed);
		this.rawData = raw;
	}

	/**
	 * @return the records as retrieved
	 */
	public List getRawData() {
		return rawData;
	}
}
