/*
 * Runs the scheduling configuration on a Quartz JDBC job store in an in-memory H2 database loaded
 * with the Quartz H2 table script. The scheduler bean definition is given the test data source,
 * its own scheduler name and a custom scheduler factory before the context refreshes, so these
 * edits must come before refresh. The test checks that the persistent job store is in use and that
 * a scheduled trigger's next fire time is stored in QRTZ_TRIGGERS. It also checks that an
 * immediate run reaches the recording service and that a failing configurator leaves no trigger
 * behind.
 */
package gov.va.med.fw.scheduling;

import static org.junit.Assert.*;

import java.util.*;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.quartz.*;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

public class PersistentJobStoreTest {

	@Test
	public void storesJobsInDatabase() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the tables created by the script alive for the scheduler's later
		// connections.
		DriverManagerDataSource ds = new DriverManagerDataSource("jdbc:h2:mem:schedQuartz;DB_CLOSE_DELAY=-1");
		new ResourceDatabasePopulator(new ClassPathResource("org/quartz/impl/jdbcjobstore/tables_h2.sql")).execute(ds);
		GenericXmlApplicationContext ctx = new GenericXmlApplicationContext();
		ctx.load("scheduling/scheduling.xml");
		ctx.getBeanDefinition("scheduler").getPropertyValues().add("dataSource", ds).add("schedulerName", "schedJdbc")
				.add("schedulerFactoryClass", CustomSchedulerFactory.class);
		ctx.refresh();
		try {
			QuartzSchedulingService service = ctx.getBean(QuartzSchedulingService.class);
			assertEquals(PersistentJobStore.class, service.getScheduler().getMetaData().getJobStoreClass());
			JobDetail job = SchedulingServiceTest.job("dbJob", "run");
			Date first = service.schedule(job, Arrays.asList("x"), 1, "dbTrigger", "tg");
			// The first fire time returned by schedule must equal NEXT_FIRE_TIME in milliseconds,
			// which shows the trigger was written to the database.
			assertEquals(first.getTime(), (long) new JdbcTemplate(ds).queryForObject("select NEXT_FIRE_TIME from QRTZ_TRIGGERS where "
					+ "TRIGGER_NAME=? and TRIGGER_GROUP=? and JOB_NAME=?", Long.class, "dbTrigger", "tg", "dbJob"));
			service.fireJobWithImmediateTrigger(job);
			// The immediate trigger carries no arguments, so the target records an empty list;
			// poll waits up to 10 seconds.
			assertEquals(Collections.emptyList(), ctx.getBean(RecordingService.class).calls.poll(10, TimeUnit.SECONDS));

			SchedulerConfigurator c = new SchedulerConfigurator();
			c.setScheduler(service.getScheduler());
			c.setTransactionManager(new DataSourceTransactionManager(ds));
			// The trigger and the job are registered in one call under the transaction manager;
			// since the job cannot be stored, the call fails and the trigger must not remain.
			c.setTriggers(new Trigger[] { SchedulingServiceTest.trigger("rolledBack", job, first) });
			// its data cannot be serialized, so it cannot be stored
			c.setJobDetails(new JobDetail[] { JobBuilder.newJob(StatelessScheduledService.class).storeDurably()
					.usingJobData(new JobDataMap(Collections.singletonMap("x", new Object()))).build() });
			try {
				c.afterPropertiesSet();
				fail();
			} catch (SchedulerException expected) {
			}
			assertNull(service.getTrigger("rolledBack", "tg"));
		} finally {
			ctx.close();
		}
	}
}
