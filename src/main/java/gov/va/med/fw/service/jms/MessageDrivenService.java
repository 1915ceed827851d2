package gov.va.med.fw.service.jms;

import gov.va.med.fw.hl7.InvalidMessageException;
import gov.va.med.fw.hl7.builder.JMSMetaData;
import gov.va.med.fw.security.LoginManager;
import gov.va.med.fw.security.SecurityContextHelper;
import gov.va.med.fw.security.UserCredentials;
import gov.va.med.fw.service.ServiceDescriptor;
import gov.va.med.fw.service.config.SingletonApplicationContext;
import gov.va.med.fw.util.ExceptionHandler;
import gov.va.med.fw.util.ExceptionHandlerFactory;
import gov.va.med.fw.util.Reflector;
import gov.va.med.fw.util.builder.Builder;
import gov.va.med.fw.util.builder.BuilderException;

import java.lang.reflect.InvocationTargetException;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.lang.ClassUtils;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.access.BeanFactoryLocator;
import org.springframework.beans.factory.access.BeanFactoryReference;
import org.springframework.context.access.ContextSingletonBeanFactoryLocator;
import org.springframework.jndi.JndiLocatorSupport;

/**
 * EJB 2.0 Message Driven Bean (MDB) to receive JMS messages.
 * 
 * 
 */
public class MessageDrivenService implements MessageDrivenBean, MessageListener
{

   private static final long serialVersionUID = 8095918876990648447L;

   public static final String FACTORY_LOCATOR_SELECTOR = "locatorFactorySelector";

   public static final String FACTORY_LOCATOR_KEY = "locatorFactoryKey";

   /**
    * Message Driven Context
    */
   MessageDrivenContext messageDrivenContext = null;

   /**
    * Spring Bean Factory: primary bean resolver for this class.
    */
   BeanFactory messagingBeanFactory;

   /**
    * Used for container authentication.
    */
   private LoginManager loginManager;

   /**
    * set the message driven context
    * 
    * @param ctx
    *           message driven context
    * @return nothing
    */
   public void setMessageDrivenContext(MessageDrivenContext ctx)
   {
      messageDrivenContext = ctx;
   }

   /**
    * Processes a message posted to the queue
    * 
    * @param message
    *           message object received.
    * @return nothing
    */

   public void onMessage(Message message)
   {
      // Could have a very nice abstraction for this, just need to revisit the login manager:
      boolean isLoggedIn = false;

      try
      {
         if (message.getJMSDeliveryMode() == DeliveryMode.NON_PERSISTENT)
         {
            // a no-op as the mdb container will perform the acknowledged mode automatically.
         }

         preProcessMessage(message);

         // Get the Message Identifier (or Message Type)
         String msgType = getMessageType(message);

         // Create the Spring Bean Factory for the Service Descriptor to use to resolve the serviceBeanId
         if (messagingBeanFactory == null)
         {
            initializeMessagingBeanFactory();
         }

         // Resolve the ServiceDescriptor bean from the BeanFactory
         ServiceDescriptor desc = messagingBeanFactory.getBean(msgType, ServiceDescriptor.class);

         // Process the Builder to Create a Payload (either Object like ValueObject type or JAXBElement type object)
         Object builtPayload = processBuilder(desc.getBuilder(), message);

         UserCredentials initiater = null;
         if (builtPayload instanceof SecureMessageWrapper)
         {
            SecureMessageWrapper secureWrapper = (SecureMessageWrapper) builtPayload;
            builtPayload = secureWrapper.getPayload();
            initiater = secureWrapper.getUserCredentials();
         }
         else
         {
            // else initiator = Unknown or anonymous
            initiater = new UserCredentials();
            initiater.setAnonymous(true);
            initiater.setLogicalID(getMessageInitiater(message));
         }

         // process Security Authentication
         processAuthenticate(initiater);
         isLoggedIn = true;

         // Dispatch the payload to the service bean named by the descriptor.
         processServiceInvocation(desc, message, builtPayload);

      }
      catch (Throwable e)
      {
         processException(e, message);
         if (shouldFailConsumption(e))
         {
            // throwing RuntimeException - MDB container will fail the call and initiate JMS
            // failure recovery (ie - retry) if marked recoverable.
            // If not recoverable, its moved to error queue

            // This is a Run-Time Exception so the MDB container knows that it needs to fail
            // consumption.
            if (e instanceof RuntimeException)
               throw (RuntimeException) e;
            throw new RuntimeException(e);
         }

         // else - NOP means only logging
      }
      finally
      {
         // clean up after a message so threads don't inherit security
         try
         {
            if (isLoggedIn)
            {
               getLoginManager().logout();
            }
         }
         catch (Throwable e)
         {
            // do nothing, swallow exception
         }
      }

   }

   /**
    * Allow subclass to override whether consumption should fail (default is to only log
    * consumption error)
    * 
    * @param rte
    */
   protected boolean shouldFailConsumption(Throwable rte)
   {
      return false;
   }

   /**
    * initialize the beanFactory
    * 
    * @return nothing
    */
   private void initializeMessagingBeanFactory()
   {
      BeanFactoryLocator factoryLocator = ContextSingletonBeanFactoryLocator
            .getInstance("classpath:messaging/beanRefContext.xml");
      BeanFactoryReference ref = factoryLocator.useBeanFactory("messaging.ApplicationContext");
      messagingBeanFactory = ref.getFactory();
   }

   /**
    * process and configure the LoginContext.
    * <ul>
    * <li>Configure Principal on ESB side</li>
    * <li>Configure Logical Source within ESB (if EI/Service credentials are determined to have
    * access)</li>
    * <ul>
    * 
    * @param cred
    *           with all required attributes to verify user identity
    * @throws LoginException
    *            if any error occurs
    * @return nothing
    */
   private void processAuthenticate(UserCredentials cred) throws LoginException
   {
      SecurityContextHelper.initSecurityContextOnThread(getLoginManager(), cred);
   }

   /**
    * initialize and return the loginManager bean.
    * 
    * @return LoginManager
    */
   private LoginManager getLoginManager()
   {
      if (loginManager == null)
      {
         // get the LoginManager Bean by Name (Spring explicitly uses the
         // non-qualified name of the interface for a particular implementation
         loginManager = SingletonApplicationContext.getInstance().getSingletonBeanFactory().getBean(
               ClassUtils.getShortClassName(LoginManager.class), LoginManager.class);
      }
      return loginManager;
   }

   /**
    * onEjbRemove
    * 
    * @return nothing
    */
   public void onEjbRemove()
   {
   }

   /**
    * onEjbCreate
    * 
    * @return nothing
    */
   public void onEjbCreate()
   {
   }

   /**
    * ejbCreate
    * 
    * @return nothing
    */
   public void ejbCreate()
   {
   }

   /**
    * pre-process message and check message validity
    * 
    * @param message
    * @return nothing
    */
   protected void preProcessMessage(Message message)
   {
      if (message == null
            || (!(message instanceof TextMessage) && (!(message instanceof BytesMessage)) && (!(message instanceof ObjectMessage))))
         processException(new InvalidMessageException("Invalid message"), message);
   }

   /**
    * invoke the service named by the descriptor with the payload
    * 
    * @param desc
    * @param message
    * @param structuredMsg
    *           any object type needed by the java delegate service
    * @throws Throwable
    * @return nothing
    */
   protected void processServiceInvocation(ServiceDescriptor desc, Message message, Object structuredMsg)
         throws Throwable
   {
      Object[] params = null;
      try
      {
         if (structuredMsg instanceof Object[]) // Its already in Array form
         {
            params = (Object[]) structuredMsg;
         }
         else
         {
            params = new Object[] { structuredMsg };
         }

         String serviceName = desc.getServiceName();
         String methodName = desc.getMethodName();

         Object service = messagingBeanFactory.getBean(serviceName);

         // invoke the service
         Reflector.invoke(service, methodName, params);
      }
      catch (InvocationTargetException e)
      {
         // NOTE: this tries to expose the underlying exception by
         // unwrapping the target when possible for better logging/debugging.
         throw e.getCause();
      }
   }

   /**
    * retrieves the appropriate exception handler and logs
    * 
    * @param e
    *           the exception to report
    * @param input
    *           the data that caused the exception
    */
   protected void processException(Throwable e, Object input)
   {
      System.out.println("MessageDrivenService: processException: " + e.getMessage());
      try
      {
         ExceptionHandlerFactory exceptionFactory = null;
         ExceptionHandler handler = null;
         if (messageDrivenContext == null)
         {
            InitialContext ctx = new InitialContext();
            exceptionFactory = (ExceptionHandlerFactory) ctx.lookup(ExceptionHandlerFactory.class.getName());
            handler = exceptionFactory.getExceptionHandler(e.getClass().getName());
         }
         else
         {
            exceptionFactory = (ExceptionHandlerFactory) messageDrivenContext.lookup(ExceptionHandlerFactory.class
                  .getName());
            handler = exceptionFactory.getExceptionHandler(e.getClass().getName());
         }
         handler.handleException(e, e.getMessage(), input);
      }
      catch (Throwable t)
      {
         // for exception within the handler
         System.out.println("MessageDrivenService processException: internal exception");
      }
   }

   /**
    * process the builder.
    * 
    * @param builder
    *           builder
    * @param jmsMsg
    *           the message to convert
    * @throws IllegalArgumentException
    * @throws BuilderException
    * @return the built payload
    */
   protected Object processBuilder(Builder builder, Message jmsMsg) throws IllegalArgumentException, BuilderException
   {
      if (builder == null || jmsMsg == null)
      {
         throw new IllegalArgumentException("Missing required parameters (builder/jms message)");
      }
      return builder.build(new JMSMetaData(jmsMsg));
   }

   /**
    * get the message type contained in the message property.
    * 
    * @param msg
    * @throws InvalidMessageException
    * @return the message type
    */
   protected String getMessageType(Message msg) throws InvalidMessageException
   {
      String type = null;
      try
      {
         type = msg.getStringProperty(getMessageTypeKey());
      }
      catch (JMSException e)
      {
         throw new InvalidMessageException("Failed to get a message type from a message", e);
      }
      return type;
   }

   /**
    * get the message initiator contained in the message property.
    * 
    * @param msg
    * @return the initiator, or null if it could not be read
    */
   protected String getMessageInitiater(Message msg)
   {
      String initiater = null;
      try
      {
         initiater = msg.getStringProperty(getMessageInitiaterKey());
      }
      catch (JMSException e)
      {
         System.out.println("MessageDrivenService: getMessageInitiater: " + e.getMessage());
      }
      return initiater;
   }

   /**
    * @return "Message_Type"
    */
   protected String getMessageTypeKey()
   {
      return "Message_Type";
   }

   /**
    * @return "Message_Initiater"
    */
   protected String getMessageInitiaterKey()
   {
      return "Message_Initiater";
   }

   /**
    * retrieves the environment entry from java:comp/env.
    * 
    * @param key
    * @return the environment entry
    */
   protected String getEnvEntry(String key)
   {
      String envEntry = null;

      try
      {
         if (messageDrivenContext == null)
         {
            Context ctx = new InitialContext();
            envEntry = (String) ctx.lookup(JndiLocatorSupport.CONTAINER_PREFIX + key);
         }
         else
         {
            envEntry = (String) messageDrivenContext.lookup(JndiLocatorSupport.CONTAINER_PREFIX + key);
         }
      }
      catch (Exception e)
      {
         throw new RuntimeException("Failed to get Environment Entry for: " + key, e);
      }
      return envEntry;
   }

   /**
    * ejbRemove
    * 
    * @throws EJBException
    * @return nothing
    */
   public void ejbRemove() throws EJBException
   {

   }

}
