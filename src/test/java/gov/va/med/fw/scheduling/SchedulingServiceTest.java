/*
 * Drives QuartzSchedulingService over a scheduler built from the scheduling XML context, which
 * also supplies a RecordingService bean, a job bean and a cron trigger bean. A job listener added
 * before each test counts runs in each job's data under n and queues every finished execution in
 * runs. It queues every JobExecutionException in failures, so tests can wait for runs and check
 * for errors. The tests cover scheduling, pausing and resuming, invocation contexts, method
 * arguments, non-durable and stateful jobs, interruption, dynamic cron triggers and
 * SchedulerConfigurator. The context is closed after each test, so every test begins with a new
 * one.
 */
package gov.va.med.fw.scheduling;

import static gov.va.med.fw.scheduling.TriggerStatus.*;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.quartz.TriggerBuilder.newTrigger;

import gov.va.med.fw.service.trigger.TriggerEvent;
import gov.va.med.fw.service.trigger.TriggerIdentity;

import java.util.Collections;
import java.util.Date;
import java.util.concurrent.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.*;
import org.quartz.listeners.JobListenerSupport;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.scheduling.quartz.JobDetailFactoryBean;
import org.springframework.scheduling.quartz.SimpleTriggerFactoryBean;

public class SchedulingServiceTest {
	private final BlockingQueue<JobExecutionContext> runs = new LinkedBlockingQueue<JobExecutionContext>();
	private final BlockingQueue<Object> failures = new LinkedBlockingQueue<Object>();
	private ClassPathXmlApplicationContext ctx;
	private QuartzSchedulingService service;
	private Scheduler scheduler;
	private RecordingService target;
	/**
	 * Taken when the test instance is built; the cron test expects the trigger to start at least
	 * 500 ms after this.
	 */
	private long started = System.currentTimeMillis();

	@Before
	public void start() throws Exception {
		ctx = new ClassPathXmlApplicationContext("scheduling/scheduling.xml");
		service = ctx.getBean(QuartzSchedulingService.class);
		scheduler = service.getScheduler();
		target = ctx.getBean(RecordingService.class);
		scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
			public String getName() { return "runs"; }
			public void jobToBeExecuted(JobExecutionContext c) {
				JobDataMap m = c.getJobDetail().getJobDataMap();
				// Counts runs in the job's own data map. For a stateful job the count carries
				// over, so its second run reads 2.
				m.put("n", m.containsKey("n") ? m.getInt("n") + 1 : 1);
			}
			public void jobWasExecuted(JobExecutionContext c, JobExecutionException e) {
				runs.add(c);
				// Only failed runs add an entry, so an empty queue means no job threw.
				if (e != null) failures.add(e);
			}
		});
	}

	@After
	public void stop() { ctx.close(); }

	/**
	 * Durable job whose data names the target bean and the method to call on it; all jobs built
	 * here share group jg.
	 */
	static JobDetail job(String name, String method) {
		return JobBuilder.newJob(StatelessScheduledService.class).withIdentity(name, "jg").storeDurably()
				.usingJobData("serviceName", "target").usingJobData("methodName", method).build();
	}

	/**
	 * With no schedule set, Quartz builds a trigger that fires once at start, in group tg.
	 */
	static Trigger trigger(String name, JobDetail job, Date start) {
		return newTrigger().withIdentity(name, "tg").forJob(job).startAt(start).build();
	}

	@Test
	public void schedulesJobs() throws Exception {
		// The job bean calls the target with no arguments, recorded as an empty list.
		service.fireJobWithImmediateTrigger(ctx.getBean("job", JobDetail.class));
		assertEquals(emptyList(), target.calls.poll(5, SECONDS));

		JobDetail later = job("later", "run");
		long now = System.currentTimeMillis();
		// A value of 0.01 gives a start about 60 s after now, within 5 s. The list is stored in
		// the trigger's data as an Object array under methodArguments.
		service.schedule(later, asList("a", "b"), 0.01, "t1", "tg");
		Trigger t1 = service.getTrigger("t1", "tg");
		assertEquals(60000, t1.getStartTime().getTime() - now, 5000);
		assertEquals(later.getKey(), t1.getJobKey());
		assertArrayEquals(new Object[] { "a", "b" }, (Object[]) t1.getJobDataMap().get("methodArguments"));
		// Null arguments are accepted and the trigger still gets a fire time.
		assertNotNull(service.schedule(later, null, 0.01, "t3", "tg"));

		Date hour = new Date(now + 3600000);
		assertEquals(hour, service.schedule(trigger("t2", later, hour)));
		// A second trigger with an existing key returns null instead of failing.
		assertNull(service.schedule(trigger("t2", later, hour)));
		JobDetailFactoryBean f = new JobDetailFactoryBean();
		f.setBeanName("fb");
		f.setJobClass(StatelessScheduledService.class);
		f.afterPropertiesSet();
		// The factory bean is scheduled under its bean name fb, and the job is then found with a
		// null group.
		assertEquals(hour, service.schedule(f, newTrigger().forJob("fb").startAt(hour).build()));
		assertNotNull(service.getJobDetail("fb", null));
	}

	@Test
	public void managesJobsAndTriggers() throws Exception {
		JobDetail job = job("m", "run");
		Date hour = new Date(System.currentTimeMillis() + 3600000);
		assertEquals(hour, service.schedule(job, trigger("mt", job, hour)));
		assertTrue(service.getJobGroupNames().contains("jg"));
		assertEquals(asList("m"), service.getJobNames("jg"));
		assertTrue(service.getTriggerGroupNames().contains("tg"));
		assertArrayEquals(new String[] { "mt" }, service.getTriggerNames("tg"));
		// Each pause form, by job, by trigger group or for all jobs, shows as PAUSED on mt, and
		// each matching resume restores NORMAL.
		assertStatus(NORMAL_STATUS);
		assertEquals(hour, service.getTriggerStatus("mt", "tg").getNextFireTime());
		service.pauseJob("m", "jg");
		assertStatus(PAUSED_STATUS);
		service.resumeJob("m", "jg");
		assertStatus(NORMAL_STATUS);
		service.pauseTriggerGroup("tg");
		assertStatus(PAUSED_STATUS);
		service.resumeTriggerGroup("tg");
		assertStatus(NORMAL_STATUS);
		service.pauseAllJobs();
		assertStatus(PAUSED_STATUS);
		service.resumeAllJobs();
		assertStatus(NORMAL_STATUS);

		Date later = new Date(hour.getTime() + 60000);
		// Rescheduling returns the new first fire time, and unschedule returns true only while the
		// trigger exists.
		assertEquals(later, service.reschedule("mt", "tg", trigger("mt", job, later)));
		assertTrue(service.unschedule("mt", "tg"));
		assertFalse(service.unschedule("mt", "tg"));
		// An unknown trigger yields a status object whose status is null, not a null object.
		assertNull(service.getTriggerStatus("mt", "tg").getStatus());

		QuartzSchedulingService unset = new QuartzSchedulingService();
		// Both passes expect IllegalArgumentException: first with nothing set, then after setting
		// the scheduler and immediate trigger key.
		for (int i = 0; i < 2; i++) {
			try {
				unset.afterPropertiesSet();
				fail();
			} catch (IllegalArgumentException expected) {
			}
			unset.setScheduler(scheduler);
			unset.setImmediateTriggerKey("immediate");
		}
	}

	private void assertStatus(String status) throws SchedulerException {
		assertEquals(status, service.getTriggerStatus("mt", "tg").getStatus());
	}

	@Test
	public void firesInvocationContexts() throws Exception {
		final ScheduledProcessInvocationContext context = new ScheduledProcessInvocationContext();
		// The new job copies the job bean under its own name and group; arguments a and b reach
		// the target, and the execution context lands in the merged job data.
		context.setJobDetailBeanName("job");
		context.setJobName("ctxJob");
		context.setJobGroup("ctxGroup");
		context.setInvocationArguments(new Object[] { "a", "b" });
		context.setExecutionContext("ec");
		service.fireJobWithImmediateTrigger(context);
		JobExecutionContext run = runs.poll(5, SECONDS);
		assertEquals(new JobKey("ctxJob", "ctxGroup"), run.getJobDetail().getKey());
		assertEquals("ec", run.getMergedJobDataMap().get("executionContext"));
		assertEquals(asList("a", "b"), target.calls.poll(5, SECONDS));

		context.setJobName("eventJob");
		context.setInvocationArguments(null);
		// A TriggerEvent whose payload is the context fires the same way, and with null arguments
		// the target gets a call with none.
		service.fireJobWithImmediateTrigger(new TriggerEvent() {
			public TriggerIdentity getTriggerIdentity() { return null; }
			public void preTriggerInit() { }
			public Object getPayload() { return context; }
		});
		assertEquals("eventJob", runs.poll(5, SECONDS).getJobDetail().getKey().getName());
		assertEquals(emptyList(), target.calls.poll(5, SECONDS));
		// A single value that is not an array is passed as one argument.
		context.setInvocationArguments("c3");
		service.fireJobWithImmediateTrigger(context);
		assertEquals(asList("c3"), target.calls.poll(5, SECONDS));
		assertTrue(failures.isEmpty());
	}

	/**
	 * Puts methodArguments in the trigger's data so it can be combined with arguments held in the
	 * job's data.
	 */
	private static Trigger argumentsTrigger(JobDetail job, Object arguments) {
		return newTrigger().forJob(job).usingJobData(new JobDataMap(Collections.singletonMap("methodArguments",
				arguments))).build();
	}

	@Test
	public void callsServiceMethods() throws Exception {
		Class[] types = { StatelessScheduledService.class, StatefulScheduledService.class };
		// For both job types, job data alone gives run(job); adding trigger data gives run(job,
		// trigger), so trigger arguments follow job arguments.
		for (int i = 0; i < types.length; i++) {
			JobDetail job = job("args" + i, "run").getJobBuilder().ofType(types[i]).build();
			job.getJobDataMap().put("methodArguments", new Object[] { "job" });
			service.fireJobWithImmediateTrigger(job);
			assertEquals(asList("job"), target.calls.poll(5, SECONDS));
			service.schedule(argumentsTrigger(job, asList("trigger")));
			assertEquals(asList("job", "trigger"), target.calls.poll(5, SECONDS));
		}
		JobDetail bare = job("bare", "run");
		// A null element stays in place and is passed as a null argument.
		service.schedule(bare, argumentsTrigger(bare, new Object[] { null, "N" }));
		assertEquals(asList(null, "N"), target.calls.poll(5, SECONDS));

		// An unknown method name surfaces as a JobExecutionException caused by
		// NoSuchMethodException.
		service.fireJobWithImmediateTrigger(job("missing", "nosuch"));
		assertTrue(((JobExecutionException) failures.poll(5, SECONDS)).getCause() instanceof NoSuchMethodException);
	}

	@Test
	public void firesNonDurableJobsEachTime() throws Exception {
		// Firing the same non-durable job twice must run it twice, each time calling slow.
		JobDetail slow = job("nd", "slow").getJobBuilder().storeDurably(false).build();
		service.fireJobWithImmediateTrigger(slow);
		service.fireJobWithImmediateTrigger(slow);
		assertEquals(asList("slow"), target.calls.poll(5, SECONDS));
		assertEquals(asList("slow"), target.calls.poll(5, SECONDS));
		// A one-shot trigger factory with a non-durable job, registered through the configurator,
		// runs that job once with no arguments and no failure.
		SimpleTriggerFactoryBean b = new SimpleTriggerFactoryBean();
		b.setBeanName("nd");
		b.setJobDetail(job("ndc", "run").getJobBuilder().storeDurably(false).build());
		b.setRepeatCount(0);
		b.afterPropertiesSet();
		configure(true, new Trigger[] { b.getObject() });
		assertEquals(emptyList(), target.calls.poll(5, SECONDS));
		assertTrue(failures.isEmpty());
	}

	@Test
	public void serializesAndInterruptsJobs() throws Exception {
		// Two triggers fire the stateful job at once. The second run reads n as 2 and maxRunning
		// stays 1, so the runs did not overlap and job data carried over.
		JobDetail stateful = job("stateful", "slow").getJobBuilder().ofType(StatefulScheduledService.class).build();
		service.schedule(stateful, trigger("s1", stateful, new Date()));
		service.schedule(trigger("s2", stateful, new Date()));
		runs.poll(5, SECONDS);
		assertEquals(2, runs.poll(5, SECONDS).getJobDetail().getJobDataMap().get("n"));
		assertEquals(1, target.maxRunning.get());

		target.calls.clear();
		JobDetail slow = job("slow", "slow");
		service.fireJobWithImmediateTrigger(slow);
		target.calls.poll(5, SECONDS);
		// interrupt returns true for the running job and releases the target's latch, so slow ends
		// early.
		assertTrue(service.interrupt(slow));
		assertEquals(0, target.interrupted.getCount());
	}

	@Test
	public void firesDynamicCronTriggers() throws Exception {
		// The cron bean takes its bean name in the default group and the do-nothing misfire rule.
		DynamicCronTriggerBean cron = (DynamicCronTriggerBean) ctx.getBean("cronTrigger");
		assertEquals(new TriggerKey("cronTrigger", Scheduler.DEFAULT_GROUP), cron.getKey());
		assertEquals(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING, cron.getMisfireInstruction());
		assertTrue(cron.getStartTime().getTime() >= started + 500);
		assertNotNull(service.schedule(ctx.getBean("job", JobDetail.class), cron));
		JobExecutionContext first = runs.poll(5, SECONDS), second = runs.poll(5, SECONDS);
		assertEquals(cron.getKey(), second.getTrigger().getKey());
		// Consecutive runs are scheduled 1000 ms apart.
		assertEquals(1000, second.getScheduledFireTime().getTime() - first.getScheduledFireTime().getTime());

		// A factory-built trigger without a job cannot pass afterPropertiesSet.
		DynamicCronTriggerFactoryBean f = new DynamicCronTriggerFactoryBean();
		f.setBeanName("x");
		f.setCronExpression("0 0 * * * ?");
		f.afterPropertiesSet();
		try {
			((DynamicCronTriggerBean) f.getObject()).afterPropertiesSet();
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void configuratorRegistersTriggersOnce() throws Exception {
		JobDetail job = job("cj", "run");
		Date hour = new Date(System.currentTimeMillis() + 3600000), later = new Date(hour.getTime() + 60000);
		// Registers the job with cron trigger b in the default group and simple triggers a and c
		// in tg.
		configure(true, triggers(job, hour, "0 0 0 * * ?"));
		assertNotNull(scheduler.getJobDetail(job.getKey()));
		scheduler.pauseTrigger(new TriggerKey("c", "tg"));
		// Without overwrite nothing changes. With overwrite only a takes the later start: b keeps
		// its first cron expression, and c, which was paused, keeps its start and stays paused.
		configure(false, triggers(job, later, "0 0 1 * * ?"));
		assertEquals(hour, service.getTrigger("a", "tg").getStartTime());
		configure(true, triggers(job, later, "0 0 1 * * ?"));
		assertEquals(later, service.getTrigger("a", "tg").getStartTime());
		assertEquals("0 0 0 * * ?", ((CronTrigger) service.getTrigger("b", "DEFAULT")).getCronExpression());
		assertEquals(hour, service.getTrigger("c", "tg").getStartTime());
		assertEquals(Trigger.TriggerState.PAUSED, scheduler.getTriggerState(new TriggerKey("c", "tg")));
	}

	@Test
	public void configuratorSchedulesTriggersOfListedJobsAndReportsFailures() throws Exception {
		JobDetail listed = job("listed", "run");
		Date hour = new Date(System.currentTimeMillis() + 3600000);
		// A trigger is scheduled when its job is listed in the same call; a trigger for a job
		// neither listed nor stored fails with SchedulerException.
		configure(false, new Trigger[] { trigger("l", listed, hour) }, listed);
		assertEquals(hour, service.getTrigger("l", "tg").getStartTime());
		try {
			configure(false, new Trigger[] { trigger("u", job("unlisted", "run"), hour) });
			fail();
		} catch (SchedulerException expected) {
		}
	}

	private Trigger[] triggers(JobDetail job, Date start, String cron) throws Exception {
		DynamicCronTriggerFactoryBean b = new DynamicCronTriggerFactoryBean();
		b.setBeanName("b");
		b.setJobDetail(job);
		b.setCronExpression(cron);
		b.afterPropertiesSet();
		return new Trigger[] { b.getObject(), trigger("a", job, start), trigger("c", job, start) };
	}

	/**
	 * Each call builds a new configurator on the shared scheduler, and afterPropertiesSet
	 * registers the jobs and triggers in one step.
	 */
	private void configure(boolean overwrite, Trigger[] triggers, JobDetail... jobs) throws Exception {
		SchedulerConfigurator c = new SchedulerConfigurator();
		c.setScheduler(scheduler);
		c.setOverwriteExistingJobs(overwrite);
		c.setTriggers(triggers);
		c.setJobDetails(jobs);
		c.afterPropertiesSet();
	}
}
