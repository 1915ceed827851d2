package gov.va.med.fw.scheduling;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

public class PersistentJobStoreTest {

	@Test
	public void storesJobsInDatabase() throws Exception {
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
			JdbcTemplate jdbc = new JdbcTemplate(ds);
			assertEquals(first.getTime(), (long) jdbc.queryForObject("select NEXT_FIRE_TIME from QRTZ_TRIGGERS where "
					+ "SCHED_NAME=? and TRIGGER_NAME=? and TRIGGER_GROUP=? and JOB_NAME=?", Long.class, "schedJdbc", "dbTrigger",
					"tg", "dbJob"));
			service.fireJobWithImmediateTrigger(job);
			assertEquals(Collections.emptyList(), ctx.getBean(RecordingService.class).calls.poll(10, TimeUnit.SECONDS));

			SchedulerConfigurator configurator = new SchedulerConfigurator();
			configurator.setScheduler(service.getScheduler());
			configurator.setTransactionManager(new DataSourceTransactionManager(ds));
			configurator.setTriggers(new Trigger[] { SchedulingServiceTest.trigger("rolledBack", job, first) });
			configurator.setJobDetails(new JobDetail[] { JobBuilder.newJob(StatelessScheduledService.class).build() });
			try {
				configurator.afterPropertiesSet();
				fail();
			} catch (SchedulerException expected) {
			}
			assertNull(service.getTrigger("rolledBack", "tg"));
		} finally {
			ctx.close();
		}
	}
}
