/*
 * Checks Hibernate report data access against an in-memory H2 database holding five rows, named a
 * through e with ids 0 to 4. A small DAO subclass supplies an HQL query bound to the
 * configuration's query criteria and upper-cases each name after retrieval. The first test drives
 * getRecords through pagination, post-processing switches, an empty result and bad criteria. The
 * second drives scroll with a callback. The session factory is built once for the class and closed
 * after all tests, so both tests read the same rows.
 */
package gov.va.med.fw.report;

import static org.junit.Assert.*;

import gov.va.med.fw.persistent.QueryIncrementTracker;
import gov.va.med.fw.persistent.QueryInfo;
import gov.va.med.fw.persistent.ScrollableCallback;
import gov.va.med.fw.report.data.PostProcessedList;
import gov.va.med.fw.report.data.ReportDataException;
import gov.va.med.fw.report.data.hibernate.HibernateReportDataDAO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;

public class HibernateReportDataDAOTest {

	/**
	 * Mapped as entity ReportRow on table RPT_ROW: the HQL in both tests names the entity, while
	 * the setup inserts by table name through plain JDBC.
	 */
	@Entity(name = "ReportRow")
	@Table(name = "RPT_ROW")
	public static class Row {
		@Id
		Long id;
		String name;
	}

	/** Names matching the criteria, upper-cased by the post processing. */
	static class NameDAO extends HibernateReportDataDAO {
		/**
		 * The whole criteria object is bound to :p. The first test expects a criteria that is not
		 * a String to fail at execution as ReportDataException.
		 */
		protected Query buildQuery(ReportConfiguration config, Session session) {
			return session.createQuery("select r.name from ReportRow r where r.name like :p order by r.id")
					.setParameter("p", config.getQueryCriteria());
		}

		/**
		 * Builds a new list and leaves the raw one as it was, so the test can read [b, c] through
		 * PostProcessedList.getRawData beside the returned [B, C]; the String cast means every
		 * result must be a name.
		 */
		public List postDataRetrieval(List results, ReportConfiguration config) {
			List upper = new ArrayList();
			for (Iterator i = results.iterator(); i.hasNext();) {
				upper.add(((String) i.next()).toUpperCase());
			}
			return upper;
		}
	}

	private static SessionFactory sessionFactory;

	@BeforeClass
	public static void setUp() {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so rows
		// inserted through JdbcTemplate stay visible to later Hibernate sessions.
		DriverManagerDataSource ds = new DriverManagerDataSource("jdbc:h2:mem:reportDataDao;DB_CLOSE_DELAY=-1");
		LocalSessionFactoryBuilder builder = new LocalSessionFactoryBuilder(ds);
		builder.addAnnotatedClass(Row.class);
		builder.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
		// create-drop builds RPT_ROW when the factory is built, so the inserts must come after
		// buildSessionFactory; the table is dropped when the factory closes.
		builder.setProperty("hibernate.hbm2ddl.auto", "create-drop");
		sessionFactory = builder.buildSessionFactory();
		String[] names = { "a", "b", "c", "d", "e" };
		for (int i = 0; i < names.length; i++) {
			// Ids follow array positions, so the queries' order by r.id yields a, b, c, d, e.
			new JdbcTemplate(ds).update("insert into RPT_ROW (id, name) values (?, ?)", new Object[] {
					new Long(i), names[i] });
		}
	}

	@AfterClass
	public static void tearDown() {
		sessionFactory.close();
	}

	/**
	 * Each call wires a fresh DAO with the shared factory and an empty application context before
	 * afterPropertiesSet, so switches flipped in one test never reach another.
	 */
	private NameDAO dao() throws Exception {
		NameDAO dao = new NameDAO();
		dao.setSessionFactory(sessionFactory);
		dao.setApplicationContext(new StaticApplicationContext());
		dao.afterPropertiesSet();
		return dao;
	}

	@Test
	public void getRecordsPagesAndPostProcesses() throws Exception {
		NameDAO dao = dao();
		ReportConfiguration config = new ReportConfiguration();
		config.setQueryCriteria("%");
		// Offset 1 and size 2 over a..e select b and c, which post-processing turns into B and C.
		List page = dao.getRecords(config, 1, 2);
		assertEquals(Arrays.asList("B", "C"), page);
		assertEquals(Arrays.asList("b", "c"), ((PostProcessedList) page).getRawData());
		// With pagination off the offset still skips a, but size 2 no longer caps the result,
		// giving B through E.
		dao.setPaginated(false);
		assertEquals(Arrays.asList("B", "C", "D", "E"), dao.getRecords(config, 1, 2));
		dao.setPostProcessRequired(false);
		// Offset 3 skips a, b, c; the size of 1 is ignored, and without post-processing d and e
		// stay lowercase.
		assertEquals(Arrays.asList("d", "e"), dao.getRecords(config, 3, 1));

		dao.setPostProcessRequired(true);
		config.setQueryCriteria("z%");
		// No name starts with z, and the empty result comes back as is, not wrapped in
		// PostProcessedList.
		List none = dao.getRecords(config, 0, 10);
		assertTrue(none.isEmpty());
		assertFalse(none instanceof PostProcessedList);

		config.setQueryCriteria(new Object());
		try {
			dao.getRecords(config, 0, 10);
			fail("a failing query");
		} catch (ReportDataException expected) {
		}
		// Null criteria must raise IllegalArgumentException itself rather than being wrapped in
		// ReportDataException.
		config.setQueryCriteria(null);
		try {
			dao.getRecords(config, 0, 10);
			fail("null criteria");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void scrollDeliversRowsToCallback() throws Exception {
		QueryInfo query = new QueryInfo();
		// The name > a condition selects b to e. The callback never stops the scroll, so the
		// returned total is 4 and the first column of every row is collected in order.
		query.setQuery("select r.name from ReportRow r where r.name > :n order by r.id");
		query.setParamNames(new String[] { "n" });
		query.setParamValues(new Object[] { "a" });
		query.setFetchSize(1);
		final List seen = new ArrayList();
		Integer total = dao().scroll(new ScrollableCallback() {
			public boolean continueScrolling(QueryIncrementTracker tracker) {
				return true;
			}

			public void handleScrolledData(QueryIncrementTracker tracker) {
				for (Iterator i = tracker.getIncrementalData().iterator(); i.hasNext();) {
					seen.add(((Object[]) i.next())[0]); // a scrolled row is an array
				}
			}
		}, query, null);
		assertEquals(4, total.intValue());
		assertEquals(Arrays.asList("b", "c", "d", "e"), seen);
	}
}
