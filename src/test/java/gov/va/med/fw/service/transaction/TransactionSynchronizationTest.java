/*
 * Tests the transaction synchronizations behind CacheManagerImpl on an in-memory H2 database.
 * Trigger events queued in a transaction reach the router's default service after commit, or
 * before it in distributed mode, and are dropped on rollback. Timestamps and items stored for a
 * transaction are hidden from a REQUIRES_NEW inner transaction, restored to the outer one when the
 * inner one ends, kept apart per thread, and cleared at completion. wire() connects the router and
 * the three synchronizations to one cache and empties tx_row. JUnit builds a fresh instance per
 * test, so every field starts new.
 */
package gov.va.med.fw.service.transaction;

import static org.junit.Assert.*;

import gov.va.med.fw.cache.CacheManagerImpl;
import gov.va.med.fw.service.trigger.TriggerRouterImpl;
import gov.va.med.fw.service.trigger.TriggerRouterImplTest.Ev;
import gov.va.med.fw.service.trigger.TriggerRouterImplTest.Rec;

import java.sql.Timestamp;
import java.util.*;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.*;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.*;

public class TransactionSynchronizationTest {

	static final DriverManagerDataSource DS = new DriverManagerDataSource("jdbc:h2:mem:fwTxSync;DB_CLOSE_DELAY=-1");
	final DataSourceTransactionManager tm = new DataSourceTransactionManager(DS);
	final TransactionTemplate tx = new TransactionTemplate(tm);
	final JdbcTemplate jdbc = new JdbcTemplate(DS);
	final CacheManagerImpl cache = new CacheManagerImpl();
	final TransactionSynchronizationForEvents events = new TransactionSynchronizationForEvents();
	final TriggerRouterImpl router = new TriggerRouterImpl();
	final Rec service = new Rec();

	@Before
	public void wire() throws Exception {
		// With an empty service map, the default Rec service receives every routed event.
		router.setTriggerableServices(new HashMap());
		router.setDefaultTriggerableService(service);
		router.setTriggerEventCacheManager(cache);
		events.setTriggerRouter(router);
		events.setCacheManager(cache);
		TransactionSynchronizationForTimestamp ts = new TransactionSynchronizationForTimestamp();
		ts.setCacheManager(cache);
		TransactionSynchronizationForCacheManager items = new TransactionSynchronizationForCacheManager();
		items.setCacheManager(cache);
		cache.setTransactionSynchronizationForEvents(events);
		cache.setTransactionSynchronizationForTimestamp(ts);
		cache.setTransactionSynchronizationForCacheManager(items);
		// The transaction name matches the item key "fwTxSync" that the last test expects to be
		// cleared at completion, while the "other" item stays.
		tx.setName("fwTxSync");
		jdbc.execute("create table if not exists tx_row(id int)");
		jdbc.execute("delete from tx_row");
	}

	/** Runs the callback in a transaction of the given template, rolled back if asked. */
	void inTx(TransactionTemplate t, final boolean rollback, final Runnable work) {
		t.execute(new TransactionCallbackWithoutResult() {
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				work.run();
				if (rollback) status.setRollbackOnly();
			}
		});
	}

	/**
	 * Wraps checked exceptions in IllegalStateException so the call fits in a Runnable; the
	 * distributed test relies on that type escaping the transaction.
	 */
	void trigger(Ev e) {
		try {
			router.triggerEventAfterTransactionCommits(e);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Test
	public void eventRoutedOnlyAfterCommit() {
		final Ev e = new Ev("A");
		inTx(tx, false, new Runnable() { public void run() {
			trigger(e);
			assertTrue(service.got.isEmpty());
		}});
		assertEquals(Arrays.asList(e), service.got);
		// The rolled-back event is never delivered, the count stays at 1, and no events remain in
		// the cache.
		inTx(tx, true, new Runnable() { public void run() { trigger(new Ev("A")); }});
		assertEquals(1, service.got.size());
		assertFalse(cache.hasTriggerEvents());
	}

	@Test
	public void distributedRoutesBeforeCommitAndItsFailureRollsBack() {
		// In distributed mode events are routed before commit, so a failing service aborts the
		// transaction and the row inserted in it is rolled back, leaving the count at 0.
		events.setSupportsDistributedTransactions(true);
		final Ev e = new Ev("A");
		inTx(tx, false, new Runnable() { public void run() { trigger(e); }});
		assertEquals(Arrays.asList(e), service.got);
		service.fail = true;
		try {
			inTx(tx, false, new Runnable() { public void run() {
				jdbc.update("insert into tx_row values (1)");
				trigger(new Ev("A"));
			}});
			fail();
		} catch (IllegalStateException expected) {}
		assertEquals(0, jdbc.queryForObject("select count(*) from tx_row", Integer.class).intValue());
	}

	@Test
	public void nothingQueuedOutsideATransaction() throws Exception {
		try {
			// Outside a transaction, queueing an event or a timestamp raises IllegalStateException
			// and stores nothing.
			router.triggerEventAfterTransactionCommits(new Ev("A"));
			fail();
		} catch (IllegalStateException expected) {}
		try {
			cache.storeTransactionTimestamp(new Timestamp(1L));
			fail();
		} catch (IllegalStateException expected) {}
		assertFalse(cache.hasTimestamp());
		final Ev e = new Ev("A");
		inTx(tx, false, new Runnable() { public void run() { trigger(e); }});
		assertEquals(Arrays.asList(e), service.got);
	}

	@Test
	public void requiresNewNestedTwiceGivesEachItsOwnBack() {
		final Ev o2 = new Ev("A"), m2 = new Ev("A"), n2 = new Ev("A");
		final TransactionTemplate tx2 = new TransactionTemplate(tm);
		tx2.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW);
		inTx(tx, false, new Runnable() { public void run() {
			trigger(o2);
			cache.storeTransactionTimestamp(new Timestamp(1L));
			inTx(tx2, false, new Runnable() { public void run() {
				trigger(m2);
				cache.storeTransactionTimestamp(new Timestamp(2L));
				inTx(tx2, false, new Runnable() { public void run() {
					trigger(n2);
					cache.storeTransactionTimestamp(new Timestamp(3L));
				}});
				// The innermost transaction commits first and delivers n2 alone; its timestamp 3
				// is gone and the middle one's 2 is back.
				assertEquals(Arrays.asList(n2), service.got);
				assertEquals(2L, cache.removeTimestamp().getTime());
			}});
			// The delivery order n2, m2, o2 follows the order in which the nested transactions
			// commit, from the inside out.
			assertEquals(Arrays.asList(n2, m2), service.got);
			assertEquals(1L, cache.removeTimestamp().getTime());
		}});
		assertEquals(Arrays.asList(n2, m2, o2), service.got);
	}

	@Test
	public void threadsGetTheirOwnSuspendedStateBack() throws Exception {
		final TransactionTemplate tx2 = new TransactionTemplate(tm);
		tx2.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW);
		// The barrier makes both threads hold a suspended outer transaction at the same time
		// before either resumes.
		final CyclicBarrier bothSuspended = new CyclicBarrier(2);
		final Map back = Collections.synchronizedMap(new HashMap());
		final Ev[] own = { new Ev("A"), new Ev("A") };
		Thread[] threads = new Thread[2];
		for (int i = 0; i < 2; i++) {
			final int n = i;
			threads[i] = new Thread() { public void run() {
				// The outer transaction is rolled back, so its event is not delivered and can
				// still be removed from the cache after the inner one ends.
				inTx(tx, true, new Runnable() { public void run() {
					trigger(own[n]);
					cache.storeTransactionTimestamp(new Timestamp(n));
					inTx(tx2, false, new Runnable() { public void run() {
						try {
							bothSuspended.await(10, TimeUnit.SECONDS);
						} catch (Exception e) {
							throw new IllegalStateException(e);
						}
					}});
					back.put(n, Arrays.asList(cache.removeTriggerEvents(), cache.removeTimestamp()));
				}});
			}};
			threads[i].start();
		}
		for (int i = 0; i < 2; i++) {
			threads[i].join();
			// Each thread must get back only its own event and the timestamp equal to its index,
			// for example thread 1 gets Timestamp(1).
			assertEquals(Arrays.asList(Collections.singleton(own[i]), new Timestamp(i)), back.get(i));
		}
	}

	@Test
	public void timestampAndTransactionItemClearedAtCompletion() {
		final Timestamp t1 = new Timestamp(1L);
		final TransactionTemplate tx2 = new TransactionTemplate(tm);
		tx2.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW);
		// The first pass commits and the second rolls back; both must clear the timestamp and the
		// transaction-named item.
		for (int i = 0; i < 2; i++) {
			inTx(tx, i == 1, new Runnable() { public void run() {
				cache.storeTransactionTimestamp(t1);
				cache.cacheItem("fwTxSync", "item");
				cache.cacheItem("other", "kept");
				inTx(tx2, false, new Runnable() { public void run() {
					// The inner REQUIRES_NEW transaction starts with no timestamp, and the one it
					// stores does not replace the outer t1.
					assertFalse(cache.hasTimestamp());
					cache.storeTransactionTimestamp(new Timestamp(2L));
				}});
				assertSame(t1, cache.removeTimestamp());
				// Storing t1 again ensures that the check after completion tests the clearing, not
				// the removal just done.
				cache.storeTransactionTimestamp(t1);
			}});
			assertFalse(cache.hasTimestamp());
			assertNull(cache.getItem("fwTxSync"));
			assertEquals("kept", cache.getItem("other"));
		}
	}
}
