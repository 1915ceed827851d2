package gov.va.med.fw.rule;

import gov.va.med.fw.cache.CacheStrategy;
import gov.va.med.fw.service.AbstractListenerService;
import gov.va.med.fw.service.event.ServiceEvent;

import ilog.rules.debug.IlrBuilderToolFactory;
import ilog.rules.debug.IlrLocalTracerToolFactory;
import ilog.rules.engine.IlrContext;
import ilog.rules.engine.IlrParameterMap;
import ilog.rules.engine.IlrRuleset;
import ilog.rules.engine.IlrToolConnectionException;
import ilog.rules.engine.IlrUserRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;
import org.springframework.core.io.ClassPathResource;

/**
 * The manager for a rule flow.
 */
public class RuleFlowManager extends AbstractListenerService{


	//maps rule flow names to rule file paths; as per Spring this map may come as a managed map
	private Map rulesets = null;
	
	//caches parsed rulesets keyed by rule flow name
	private CacheStrategy ruleSetsCache = null;	
	
	

	/**
	 * @param rulesets the rule flow name to rule file mapping
	 */
	public void setRulesets(Map rulesets) {
		this.rulesets = rulesets;
	}
	

	/**
	 * @param cache the ruleSetsCache to set
	 */
	public void setRuleSetsCache(CacheStrategy cache) {
		this.ruleSetsCache = cache;
	}


	/**
	 * Fires a requested rule flow.
	 * 
	 * @param ruleflow name of a rule flow
	 * @param parameter rule parameter to use for this rule
	 * @return result of this rule flow / null if no result available 
	 * @throws RuleException
	 */
	public Object fireRule(String ruleflow, RuleParameter parameter)throws RuleException {
		Map result = null;
		StringWriter errorWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(errorWriter);
		// The context is obtained before the try, so a loading or parsing failure propagates
		// directly and skips the trace logging and cleanup in finally.
		IlrContext engine = getRuleContext(ruleflow);//takes rule set and returns a cached/classpath-loaded one
		Throwable error = null;
		try{

			// Set parameters in rule session/context				
			IlrParameterMap inParams = new IlrParameterMap();							
			inParams.setParameter(parameter.getInputName(), parameter);
			RuleState state = parameter.getState();
			// Cleared before each run so that a value from an earlier run on the same state is not
			// carried into this one.
			state.setRuleExecuted(false);	
			inParams.setParameter(state.getName(), state);				

			// Load rule engine's context with state/parameters
			engine.setParameters(inParams);

			// Set ruleset/parameter exeception handler
			RuleExceptionHandler handler = parameter.getExceptionHandler();
			handler.setRuleFlowName(ruleflow);
			engine.setExceptionHandler(handler);

			// Connect debugger tool
			if(parameter.isDebugEnabled()){			
				try{
					// If the debugger cannot connect, the failure is logged and the rules still
					// run without it.
					engine.connectTool(new IlrBuilderToolFactory(10));
				}catch (IlrToolConnectionException e){
					if(logger.isErrorEnabled()){
						logger.error("Failed to connect to a rule engine ", e);
					}					
				}			
			}

			// Connect tracer tool
			engine.connectTool(new IlrLocalTracerToolFactory(printWriter));

			//must set 'in session' flag here to avoid reload of rule set affecting this session
			parameter.getState().setInSession(true);
			
			// Execute the rules engine		
			//NOTE:  inParams are still in session context!!  DO NOT RESET CONTEXT
			//until results are extracted!!
			IlrParameterMap outParams = engine.execute();
			//extract results while engine context is still in session mode!  
			result = outParams.getMap();

		}catch(IlrUserRuntimeException e){
			
			//this is usual case if a rule engine exception is thrown; 
			//it is possible to attempt to extract more detailed information
			
			if(logger.isErrorEnabled()){
				logger.error("ILog Exception for target member: " + e.getTargetMember());
				logger.error("ILog Exception caused by: " + e.getTargetException());					
			}
			error = e;
			// Only a RuleValidationException raised inside a rule becomes a plain RuleException
			// with its own message. Any other user exception is reported as a configuration error.
			if(e.getTargetException() instanceof RuleValidationException){
				throw new RuleException(e.getMessage(), e.getTargetException(), ruleflow, parameter);
			} else {
				throw new RuleConfigurationException("An un-expected error occured in rule flow: " + ruleflow, e, ruleflow, parameter);
			}
		}catch(Exception e){
			
			//here we catch a core exception thrown not out of the rule flow
			error = e;			
			// Anything else, such as a null state or a null exception handler on the parameter, is
			// reported as RuleConfigurationException.
			throw new RuleConfigurationException("Failed to obtain a rule flow named" + ruleflow, e, ruleflow, parameter);

		}finally{	
			// Tracer output is logged at error level after any failure, but on success only when
			// debug is enabled.
			if(error != null){
				logger.error("Invoked rule flow: " + ruleflow);
				logger.error("Start Rule Trace Info:");				
				logger.error(errorWriter.toString());				
				logger.error("End Rule Trace Info:");

			} else if(logger.isDebugEnabled()){
				logger.debug("Invoked rule flow: " + ruleflow);
				logger.debug("Start Rule Trace Info:");				
				logger.debug(errorWriter.toString());				
				logger.debug("End Rule Trace Info:");

			}		
			
			//leave the session before the context is reset (a missing state was reported above)
			if(parameter.getState() != null) parameter.getState().setInSession(false);
			// Reset the context to allow garbage collection		
			engine.reset();
			// The in-session flag is cleared first, then the context is reset and ended. This runs
			// after failures too, so the context never outlives the call.
			engine.resetForPool();
			engine.end();
			
		}//end finally		
		
		// Reached only on success: the engine's output parameter map.
		return result;
	}


	/**
	 * Fires a requested rule flow.
	 * 
	 * @param ruleflow name of a rule flow
	 * @param parameters collection of rule parameters to use for this rule
	 * @return result of this rule flow / null if no result available 
	 * @throws RuleException
	 */
	public Object fireRule(String ruleflow, RuleParameters parameters)throws RuleException {
		Map result = null;
		StringWriter errorWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(errorWriter);
		Throwable error = null;
		IlrContext engine = getRuleContext(ruleflow);//takes rule set and returns a cached/classpath-loaded one
		try{

			// Set parameters in rule session/context				
			IlrParameterMap inParams = new IlrParameterMap();				
			// Each parameter is registered under its own input name, so the rules see all of them
			// in one run.
			Collection params = parameters.getRuleParameters().values();
			for(Iterator i = params.iterator(); i.hasNext();){					
				RuleParameter param = (RuleParameter)i.next();
				inParams.setParameter(param.getInputName(), param);
			}					
			RuleState state = parameters.getState();
			state.setRuleExecuted(false);										
			inParams.setParameter(state.getName(), state);					

			// Load rule engine's context with state/parameters
			engine.setParameters(inParams);

			// Set ruleset/parameter exeception handler
			RuleExceptionHandler handler = parameters.getExceptionHandler();
			handler.setRuleFlowName(ruleflow);
			engine.setExceptionHandler(handler);

			// Connect debugger tool
			if(parameters.isDebugEnabled()){			
				try{
					engine.connectTool(new IlrBuilderToolFactory(10));
				}catch (IlrToolConnectionException e){
					if(logger.isErrorEnabled()){
						logger.error("Failed to connect to a rule engine ", e);
					}				
				}			
			}

			// Connect tracer tool
			engine.connectTool(new IlrLocalTracerToolFactory(printWriter));

			//must set 'in session' flag here to avoid reload of rule set affecting this session
			setRuleParametersInSession(parameters, true);

			// Execute the rules engine		
			//NOTE:  inParams are still in session context!!  DO NOT RESET CONTEXT
			//until results are extracted!!
			IlrParameterMap outParams = engine.execute();
			//extract results while engine context is still in session mode!  
			result = outParams.getMap();

		}catch(IlrUserRuntimeException e){
			
			//this is usual case if a rule engine exception is thrown; 
			//it is possible to attempt to extract more detailed information
			
			if(logger.isErrorEnabled()){
				logger.error("ILog Exception for target member: " + e.getTargetMember());
				logger.error("ILog Exception caused by: " + e.getTargetException());					
			}
			error = e;
			if(e.getTargetException() instanceof RuleValidationException){
				// The parameters are copied into an array so that the exception carries every
				// parameter of this run.
				throw new RuleException(e.getMessage(), 
						e.getTargetException(), ruleflow, 
						(RuleParameter[])parameters.getRuleParameters().values().toArray(new RuleParameter[0]));
			} else {
				throw new RuleConfigurationException("An un-expected error occured in rule flow: " + ruleflow, e, ruleflow, 
						(RuleParameter[])parameters.getRuleParameters().values().toArray(new RuleParameter[0]));
			}
		}catch(Exception e){
			
			//here we catch a core exception thrown not out of the rule flow					
			error = e;
			throw new RuleConfigurationException("Failed to obtain a rule flow named: " + ruleflow, e, ruleflow, 
					(RuleParameter[])parameters.getRuleParameters().values().toArray(new RuleParameter[0]));

		}finally{	
			if(error != null){
				logger.error("Invoked rule flow: " + ruleflow);
				logger.error("Start Rule Trace Info:");				
				logger.error(errorWriter.toString());				
				logger.error("End Rule Trace Info:");

			} else if(logger.isDebugEnabled()){
				logger.debug("Invoked rule flow: " + ruleflow);
				logger.debug("Start Rule Trace Info:");				
				logger.debug(errorWriter.toString());				
				logger.debug("End Rule Trace Info:");

			}		
			
			//leave the session before the context is reset
			setRuleParametersInSession(parameters, false);			
			// Reset the context to allow garbage collection		
			engine.reset();			
			engine.resetForPool();
			engine.end();
			
		}//end finally		
		
		return result;
	}


	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	public void afterPropertiesSet() throws Exception {
		// Rejects a null or empty mapping at startup, so lookups never meet a missing map.
		Validate.notEmpty(rulesets, "A ruleset to rule file mapping map must be configured");
		Validate.notNull(ruleSetsCache, "A ruleset cache must be configured");		
	}
	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		rulesets = null;
		ruleSetsCache = null;		
	}


	/**
	 * this service is an event handler itself 
	 * 
	 * @see gov.va.med.fw.service.AbstractListenerService#processServiceEvent(gov.va.med.fw.service.event.ServiceEvent)
	 */
	protected void processServiceEvent(ServiceEvent event){
		// Events of other types are ignored. A single parameter takes precedence over a parameter
		// collection, and an event with neither does nothing.
		if(event instanceof RuleEvent){
			RuleEvent ruleEvent = (RuleEvent)event;
			try{				
				RuleParameter param = ruleEvent.getRuleParameter();
				if(param != null){
					fireRule(ruleEvent.getRuleflow(), param);
				} else {
					RuleParameters params = ruleEvent.getRuleParameters();
					if(params != null){
						fireRule(ruleEvent.getRuleflow(), params);
					}
				}
				
			} catch(RuleException re){
				// A RuleException is passed to processException with the event source instead of
				// propagating to the publisher.
				processException(re, event.getSource());
			}					
		}
	}


	/**
	 * Sets the 'in session' flag on every rule parameter and on the parameters' state.
	 * @param parameters
	 * @param flag
	 */
	private void setRuleParametersInSession(RuleParameters parameters, boolean flag) {
		Collection params = parameters.getRuleParameters().values();
		for(Iterator i = params.iterator();i.hasNext();){				
			RuleParameter param = (RuleParameter)i.next();
			// Each parameter's own state and the collection's state are set, so none stays in
			// session after the run; a missing state is skipped (fireRule reports the set's).
			if(param.getState() != null) param.getState().setInSession(flag);
		}					
		if(parameters.getState() != null) parameters.getState().setInSession(flag);		
	}

	/**
	 * Returns a new context for a cached ruleset, parsing and caching the ruleset if needed.
	 * @param ruleFlow
	 * @return a rule context
	 * @throws RuleConfigurationException
	 */
	private IlrContext getRuleContext(String ruleFlow) throws RuleConfigurationException {		
		// The cache is read without locking; only parsing and caching a missing ruleset happen
		// under the cache's monitor.
		Object item = ruleSetsCache.getItem(ruleFlow);		
		IlrRuleset ruleset = (item instanceof IlrRuleset ? (IlrRuleset)item : null);
		if(ruleset == null){
			InputStream stream = null;
			synchronized(ruleSetsCache){
				try{
					String ruleFile = (String)rulesets.get(ruleFlow);								
					ruleset = new IlrRuleset();
					//load the rule file from the classpath
					ClassPathResource resource = new ClassPathResource(ruleFile);					
					stream = resource.getInputStream();
					StringWriter errorWriter = new StringWriter();
					PrintWriter printWriter = new PrintWriter(errorWriter);
					ruleset.setMessageWriter(printWriter);
					boolean parsed = ruleset.parseStream(stream);
					// Parse messages gathered in errorWriter become the exception message, and a
					// ruleset that fails to parse is never cached.
					if(!parsed){
						throw new RuleConfigurationException(errorWriter.toString());
					}
					ruleSetsCache.cacheItem(ruleFlow, ruleset);
					if(logger.isDebugEnabled()){
						logger.debug("Rule set " + ruleFlow+ " was parsed successfully");
					}
				} catch(IOException ioxp){
					throw new RuleConfigurationException("Failed to load a rule file", ioxp);
				}finally{
					if(stream != null){
						IOUtils.closeQuietly(stream);
					}
				}
			}			
		}		
		// A fresh context is built over the shared cached ruleset on every call; fireRule ends it
		// in its finally block.
		return new IlrContext(ruleset);
	}
	

}
