/*
 * Tests that ConfigurableTransactionProxyFactoryBean gives its transactionTimeout to transactional
 * methods whose attributes set none, using an in-memory H2 data source. Each Probe method reports
 * the seconds left on the ConnectionHolder bound to that data source during the call. A timeout of
 * -1 leaves the transactions without a timeout.
 */
package gov.va.med.fw.service.transaction;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;
import org.springframework.jdbc.datasource.*;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class ConfigurableTransactionProxyFactoryBeanTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes.
	 */
	static final DriverManagerDataSource DS = new DriverManagerDataSource("jdbc:h2:mem:fwTxProxy;DB_CLOSE_DELAY=-1");

	public interface Probe { int req(); int reqNew(); int own(); }

	/** Each method answers the seconds left to its transaction, -1 without a timeout. */
	static class Timeouts implements Probe {
		int left() {
			ConnectionHolder h = (ConnectionHolder) TransactionSynchronizationManager.getResource(DS);
			// Spring rounds the time left up to whole seconds, so a fresh 30-second timeout reads
			// 30.
			return h.hasTimeout() ? h.getTimeToLiveInSeconds() : -1;
		}
		public int req() { return left(); }
		public int reqNew() { return left(); }
		public int own() { return left(); }
	}

	ConfigurableTransactionProxyFactoryBean proxy(int timeout) {
		ConfigurableTransactionProxyFactoryBean f = new ConfigurableTransactionProxyFactoryBean();
		f.setTransactionManager(new DataSourceTransactionManager(DS));
		f.setTarget(new Timeouts());
		f.setTransactionTimeout(timeout);
		Properties p = new Properties();
		p.setProperty("req", "PROPAGATION_REQUIRED");
		p.setProperty("reqNew", "PROPAGATION_REQUIRES_NEW,readOnly");
		p.setProperty("own", "PROPAGATION_REQUIRED,timeout_5");
		// "find" matches no Probe method and uses PROPAGATION_SUPPORTS; it is left out of the set
		// checked below.
		p.setProperty("find", "PROPAGATION_SUPPORTS");
		f.setTransactionAttributes(p);
		f.afterPropertiesSet();
		return f;
	}

	@Test
	public void defaultTimeoutAppliedToTransactionsWithoutOne() {
		ConfigurableTransactionProxyFactoryBean f = proxy(30);
		Probe p = (Probe) f.getObject();
		assertEquals(30, p.req());
		assertEquals(30, p.reqNew());
		// The method's own timeout_5 wins over the default of 30.
		assertEquals(5, p.own());
		assertEquals(new HashSet(Arrays.asList("req", "reqNew", "own")), f.getMethodNamesThatInitiateTransactions());
		p = (Probe) proxy(-1).getObject();
		assertEquals(-1, p.req());
		assertEquals(-1, p.reqNew());
	}
}
