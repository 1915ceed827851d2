package gov.va.med.fw.scheduling;

import gov.va.med.fw.batchprocess.BatchProcessDetail;
import gov.va.med.fw.batchprocess.BatchProcessInvoker;
import gov.va.med.fw.batchprocess.BatchProcessService;
import gov.va.med.fw.security.LoginManager;
import gov.va.med.fw.util.ReflectionException;
import gov.va.med.fw.util.Reflector;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.quartz.InterruptableJob;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Quartz job bean implementation that enables executing specified service methods (Callback methods).
 * <p>
 * Properties:
 * <ul>
 * <li>methodName - A method to call on the specified serviceName service.
 * <li>methodArguments - Specify this as a collection or array of arguments to pass to the specified method.
 * <li>serviceName - Specify the bean name of the desired service.
 * </ul>
 */
public class StatelessScheduledService extends QuartzJobBean implements Serializable, InterruptableJob {
	
	/**
	 * Job data map key under which per-trigger method arguments are passed, as a List or an Object
	 * array.
	 */
	public static final String ARGUMENTS_METHOD = "methodArguments";
	private static final String INVOKE_METHOD = "invoke";
	private static final String INTERRUPT_METHOD = "interrupt";
	private static final long serialVersionUID = -5611593072858343064L;
	
	private String serviceName = null;
	private String methodName = INVOKE_METHOD;
	private ApplicationContext applicationContext = null;
	/**
	 * A single argument is passed unwrapped, several are passed as an array; see executeInternal.
	 */
	private Object[] methodArguments = null;   // supports multiple and null arguments
	private String interruptMethod = INTERRUPT_METHOD;
	private BatchProcessInvoker batchProcessInvoker;
	private BatchProcessService batchProcessService;
	private LoginManager loginManager;
	
	/**
	 * Sets the application context used to look up services.
	 */
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}
	
	/**
	 * @return applicationContext
	 */
	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}
	
	/**
	 * Set the method name to execute.
	 */
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	/**
	 * Set the arguments to pass to the service serviceName/method.
	 */
	public void setMethodArguments(Object[] methodArguments) {
		this.methodArguments = methodArguments;
	}

	/**
	 * Set the service bean name to execute
	 */
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceName() {
		return serviceName;
	}
	
	/**
	 * @return The method to run for the job, when it is interrupted
	 */
	public String getInterruptMethod() {
		return interruptMethod;
	}
	
	/**
	 * @param interruptMethod The method to run for the job, when it is interrupted
	 */
	public void setInterruptMethod(String interruptMethod) {
		this.interruptMethod = interruptMethod;
	}
	
	/**
	 * Called by the Scheduler when the service has been interrupted
	 */
	public void interrupt() throws UnableToInterruptJobException {
		try {
			// The service bean is looked up on each interrupt, so it must exist under serviceName
			// at that moment.
			final Object serviceObject = getApplicationContext().getBean(getServiceName());
			Reflector.invoke(serviceObject, interruptMethod, null);
		} catch (NoSuchMethodException e) {
			UnableToInterruptJobException exception = 
				new UnableToInterruptJobException("A interrupt method to run is missing");
			exception.initCause(e);
			throw exception;
		} catch (ReflectionException e) {
			UnableToInterruptJobException exception = 
				new UnableToInterruptJobException("A interrupt method to run is in accessible");
			exception.initCause(e);
			throw exception;
		} catch (InvocationTargetException e) {
			UnableToInterruptJobException exception = 
				new UnableToInterruptJobException("Exception thrown in a interrupt method " +
						         interruptMethod);
			exception.initCause(e);
			throw exception;
		} catch (Exception e) {
			UnableToInterruptJobException exception = 
				new UnableToInterruptJobException("Exception thrown in a interrupt method " +
						         interruptMethod);
			exception.initCause(e);
			throw exception;
		} catch (Error e) {
			UnableToInterruptJobException exception = 
				new UnableToInterruptJobException("Exception thrown in a interrupt method " +
						         interruptMethod);
			exception.initCause(e);
			throw exception;
		}
	} // interrupt
	
	/**
	 * Invoke the method via callback.
	 *
	 * @see org.springframework.scheduling.quartz.QuartzJobBean#executeInternal(org.quartz.JobExecutionContext)
	 */
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		
		// All three must be set by configuration before the job can run; no defaults are looked
		// up.
		if (applicationContext == null || methodName == null || serviceName == null) {
			throw new JobExecutionException("Missing required properties to run a job");
		}
		
		// The job's own arguments come from the job's data map: Spring sets the property from the
		// merged map, where the trigger's arguments have replaced them.
		methodArguments = toArguments(context.getJobDetail().getJobDataMap().get(ARGUMENTS_METHOD));
		Object[] currentArguments = methodArguments;
		Object[] contextArguments = null;
		JobDataMap triggerData = context.getTrigger().getJobDataMap();
		
		if(triggerData.containsKey(ARGUMENTS_METHOD)) {
			contextArguments = toArguments(triggerData.get(ARGUMENTS_METHOD));
			
			// when the job has no methodArguments of its own the arguments come solely from the trigger
			if(methodArguments == null) {
				currentArguments = contextArguments;
				
			// if the context does not contain only job data the methodArguments and contextArguments must be merged
			} else if(isNotJobData(contextArguments)) {
				currentArguments = ArrayUtils.addAll(methodArguments, contextArguments);
			}
		}
		
		ScheduledProcessInvocationContext invContext = null;
		
		try {
			invContext = new ScheduledProcessInvocationContext();
			if (currentArguments != null) {	
				// One argument is unwrapped so the target method receives the object itself, not a
				// one-element array.
				invContext.setInvocationArguments( currentArguments.length == 1 ? currentArguments[0] : currentArguments);
			}
			
			String executionContext = (String)context.getMergedJobDataMap().get("executionContext");			
			if (StringUtils.isNotBlank(executionContext)) {
				invContext.setExecutionContext(executionContext);
			}
			
			invContext.setServiceName(serviceName);
			invContext.setMethodName(methodName);			
			invContext.setJobName(context.getJobDetail().getKey().getName());
			invContext.setJobGroup(context.getJobDetail().getKey().getGroup());
			
			doExecuteJob(invContext);
			
		} catch (NoSuchMethodException e) {
			// The false flag tells Quartz not to refire the job immediately after any of these
			// failures.
			throw new JobExecutionException("A service method to run is missing", e, false);
		} catch (ReflectionException e) {
			throw new JobExecutionException("A service method to run is in accessible", e, false);
		} catch (InvocationTargetException e) {
			throw new JobExecutionException("Failed to run a job in: " + methodName, e, false);
		} catch (Exception e) {
			throw new JobExecutionException("Failed to run a job in: " + methodName, e, false);
		} catch (Error e) {
			throw new JobExecutionException("Failed to run a job in: " + methodName, e, false);
		} finally {
			invContext = null;
		}
		
	} // executeInternal

	protected void doExecuteJob(ScheduledProcessInvocationContext invContext) throws Exception {
		
		// The BatchProcessInvoker path is preferred; the BatchProcessService is used only when no
		// invoker bean can be obtained.
		if(!containsBatchProcessInvoker()) {
			if (!containsBatchProcessService()) {
				throw new IllegalStateException("Missing BatchProcessService to execute job");
			} 

			getBatchProcessService().executeJob(invContext);
		} else {
			// the job is identified by its jobName only
			String jobName = invContext.getJobName();
			
			// if the retrieved detail is null, create and configure one.
			BatchProcessDetail detail = getBatchProcessInvoker().getBatchProcessDetail(jobName);
			if (detail == null) {
				detail = new BatchProcessDetail();
				detail.setJobName(invContext.getJobName());
				detail.setGroupName(invContext.getJobGroup());
			}
			
			try {
				// security is handled through anonymous login
				getLoginManager().loginAnonymous(Thread.currentThread().getName());
				getBatchProcessInvoker().invokeBatchProcessWithEvent(detail, invContext);
			} finally {
				getLoginManager().logout();
			}
		}
		
	}
	
	/**
	 * A List gives its elements; any other value is cast to Object[], so other types fail with
	 * ClassCastException.
	 */
	private static Object[] toArguments(Object arguments) {
		return arguments instanceof List ? ((List) arguments).toArray() : (Object[]) arguments;
	}

	/**
	 * Elements are compared with ObjectUtils.equals, so null elements are allowed; callers must
	 * ensure methodArguments is not null.
	 */
	private boolean isNotJobData(Object[] args) {
		
		if (methodArguments.length != args.length) {
			return true;
		}
		
		for(int i = 0; i < args.length; i++) {
			if(!ObjectUtils.equals(args[i], methodArguments[i])) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Any failure to obtain the bean, including a missing bean, counts as absent rather than an
	 * error.
	 */
	private boolean containsBatchProcessInvoker() {
		try {
			getBatchProcessInvoker();
			return true;
		} catch(Exception e) {
			return false;
		}

	}
	
	private boolean containsBatchProcessService() {
		try {
			getBatchProcessService();
			return true;
		} catch(Exception e) {
			return false;
		}

	}
	/**
	 * The bean is found by the short class name of the interface, so it must be registered under
	 * that exact name.
	 */
	private BatchProcessInvoker getBatchProcessInvoker() {
		if (batchProcessInvoker == null) {
			try {
				batchProcessInvoker = getApplicationContext().getBean(ClassUtils.getShortClassName(BatchProcessInvoker.class),
				                                                                   BatchProcessInvoker.class);
				
			} catch(IllegalStateException isex) {
				// An IllegalStateException from getBean is taken as a context not yet active; only
				// a configurable context can be refreshed and retried.
				if (!(getApplicationContext() instanceof ConfigurableApplicationContext)) {
					throw isex;
				}
				((ConfigurableApplicationContext)getApplicationContext()).refresh();
				batchProcessInvoker = getApplicationContext().getBean(ClassUtils.getShortClassName(BatchProcessInvoker.class),
																      BatchProcessInvoker.class);
			}
		}
		return batchProcessInvoker;
	}
	
	private BatchProcessService getBatchProcessService() {
		if (batchProcessService == null) {
			try {
				batchProcessService = getApplicationContext().getBean(ClassUtils.getShortClassName(BatchProcessService.class),
				                                                                   BatchProcessService.class);
			} catch(IllegalStateException isex) {
				if (!(getApplicationContext() instanceof ConfigurableApplicationContext)) {
					throw isex;
				}
				((ConfigurableApplicationContext)getApplicationContext()).refresh();
				batchProcessService = getApplicationContext().getBean(ClassUtils.getShortClassName(BatchProcessService.class),
																      BatchProcessService.class);
			}
		}
		return batchProcessService;
	}
	
	private LoginManager getLoginManager() {
		if (loginManager == null) {
			try {
				loginManager = getApplicationContext().getBean(ClassUtils.getShortClassName(LoginManager.class),
				                                                                   LoginManager.class);
			} catch(IllegalStateException isex) {
				if (!(getApplicationContext() instanceof ConfigurableApplicationContext)) {
					throw isex;
				}
				((ConfigurableApplicationContext)getApplicationContext()).refresh();
				loginManager = getApplicationContext().getBean(ClassUtils.getShortClassName(LoginManager.class),
																      LoginManager.class);
			}
		}
		return loginManager;
	}

}
