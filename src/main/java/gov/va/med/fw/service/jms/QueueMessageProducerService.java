package gov.va.med.fw.service.jms;

import gov.va.med.fw.service.ServiceConfigurationException;
import gov.va.med.fw.service.ServiceException;
import gov.va.med.fw.util.StringUtils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.jms.DeliveryMode;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.springframework.jms.support.JmsUtils;

/**
 * Implementation of an object message producer service for JMS Queue delivery.
 */
public class QueueMessageProducerService extends AbstractMessageProducerService implements QueueMessageProducer
{

   private static final long serialVersionUID = 2808696406833332275L;

   private QueueDescriptor descriptor = null;

   public QueueDescriptor getDescriptor()
   {
      return this.descriptor;
   }

   public void setDescriptor(QueueDescriptor descriptor)
   {
      this.descriptor = descriptor;
   }

   @Override
   public void afterPropertiesSet() throws Exception
   {
      super.afterPropertiesSet();
      if (descriptor == null)
      {
         throw new ServiceConfigurationException("Required JMS descriptor property needs to be configured");
      }
   }

   /**
    * @see gov.va.med.fw.service.jms.QueueMessageProducer#send(java.lang.Object, java.util.Properties)
    * @param object
    *           is the object to put in the message (different types to use- possible types- string,
    *           bytes and Object.
    * @param properties
    *           request arguments used to filter the send requests. Example properties could be
    *           client info and app id
    * @exception ServiceException
    *               any errors (other than a serialization issue) causes an exception with a NESTED
    *               exception to be thrown //TODO need to define what gets thrown
    */
   @Override
   public void send(Object object, Properties properties) throws ServiceException
   {
      send(object, properties, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY,
            Message.DEFAULT_TIME_TO_LIVE);
   }

   @Override
   public void send(Object object, Properties properties, int deliverymode, int priority,
         long timeToLive) throws ServiceException
   {

      if ((object == null) || ((properties == null) || properties.isEmpty()))
      {
         throw new ServiceConfigurationException("Invalid message and properties");
      }

      QueueConnection connection = null;
      QueueSession session = null;
      Queue queue = null;

      // Specifies whether the JMS session is transacted. Always false if distributed XA
      // transactions are in use.
      // TODO determine if we should use AOP for Transaction management if we set transactedJMSSession
      // to true
      boolean transactedJMSSession = !super.isSupportsDistributedTransactions();
      // Specifies the acknowledgment mode for the JMS API session.
      int sessionAckMode = QueueSession.AUTO_ACKNOWLEDGE;

      List providerURLs = descriptor.getProviderURLs();
      Iterator itr = providerURLs.iterator();
      String providerURL = null;
      while (itr.hasNext())
      {
         providerURL = (String) itr.next();
         if (logger.isDebugEnabled())
         {
            logger.debug("Connecting to JMS server at: " + providerURL);
         }

         try
         {
            connection = descriptor.createQueueConnection(providerURL);
            session = descriptor.createQueueSession(connection, transactedJMSSession, sessionAckMode);
            // TODO now we look up the queue name for a given JNDI name to get the JMS
            // connection then we will send a message to a particular queue name
            // Do we need to see if we will always get the last successful query from the same ORB?
            // for example: will server 1 always fetch the connectionfactory and queue from server 1
            // only and not use server two to fetch it from?
            queue = descriptor.getQueue(providerURL);

         }
         catch (ServiceException e)
         {
            // swallow exception and keep on chugging...
            logger
                  .error("Unable to establish JMS connectivity to " + StringUtils.encode(providerURL)
                        + " due to exception: ", e);
            // close the connection immediately...
            JmsUtils.closeSession(session);
            session = null;
            JmsUtils.closeConnection(connection);
            connection = null;
            // Didn't work out yet, re-throw exception for now
            // TODO determine how to handle failed connections after there are no providerURLs left to try
            if (itr.hasNext())
            {
               logger.error("...Attempting fallback to lower priority providerURL");
               continue;
            }
            else
            {
               throw e;
            }
         }
         // if we got here... we're done.
         break;
      }
      // Create the QueueSender
      QueueSender sender = null;
      try
      {
         if (session != null)
         {
            sender = session.createSender(queue);
            // This sets the delivery mode for this raw JMS object; it will use it for all calls to
            // send()
            sender.setDeliveryMode(deliverymode);
            sender.setPriority(priority);
            sender.setTimeToLive(timeToLive);
            sender.setDisableMessageTimestamp(false);
            sender.setDisableMessageID(false);

            // Create JMS Message type by the user specified dataType in the QueueDescriptor object.
            Message jmsMessage = createJMSMessageByType(session, object, properties);

            // TODO We can make pluggable Transport delivery handler to use Sender handler for
            // logging and etc? Do we need to put request message into a container?
            sender.send(jmsMessage);
         }
      }
      catch (MessageFormatException e)
      {
         throw new JMSServiceException("Invalid meessage format.", e);
      }
      catch (InvalidDestinationException e)
      {
         throw new JMSServiceException("Invalid message queue.", e);
      }
      catch (JMSException e)
      {
         throw new JMSServiceException("Failed to send a meessage.", e);
      }
      catch (UnsupportedOperationException e)
      {
         // Invalid sender queue.
         throw new JMSServiceException("Missing a valid queue.", e);
      }
      finally
      {
         // Clean up the sender
         JmsUtils.closeMessageProducer(sender);
         sender = null;
         // Clean up the session
         close(session);
         session = null;
         // Clean up the connection
         JmsUtils.closeConnection(connection);
         connection = null;
      }
   }

   public void send(Object object, Properties properties, String anyString) throws ServiceException
   {

      if ((object == null) || ((properties == null) || properties.isEmpty()))
      {
         throw new ServiceConfigurationException("Invalid message and properties");
      }
      QueueConnection queueConnection = null;
      QueueSession session = null;
      Context context = null;
      try
      {
         QueueConnectionFactory queueConnectionFactory = null;
         String queue = null;

         /*
          * Create initial context
          */
         Hashtable<String, String> env = descriptor.getContextHashTable();
         context = new InitialContext(env);

         /*
          * Look up connection factory
          */
         queueConnectionFactory = (QueueConnectionFactory) context.lookup(descriptor.getFactoryName());
         queue = descriptor.getQueueName();

         if (queueConnectionFactory != null)
         {
            /*
             * Look up destinations
             */
            System.out.println("Connected to " + descriptor.getFactoryName());

            Queue queueOut = (Queue) context.lookup(queue);

            if (queueOut == null)
            {
               System.out.println(queue + " not found");
               throw new NamingException(queue + " not found");
            }

            System.out.println("Connected to 1");
            System.out.println("Queue is " + queueOut.getQueueName());

            /*
             * Create JMS strutures
             */
            queueConnection = queueConnectionFactory.createQueueConnection();
            if (queueConnection == null)
            {
               throw new NamingException("QueueConnection could not be created");
            }

            session = queueConnection.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
            if (session == null)
            {
               throw new JMSException("QueueSession could not be created");
            }
            System.out.println("Queue Session is created");

            String _message = (String) object;
            TextMessage textMessage = session.createTextMessage(_message);

            queueConnection.start();

            QueueSender sender = session.createSender(queueOut);
            if (sender == null)
            {
               throw new JMSException("Message Sender could not be created");
            }

            System.out.println("message send out is " + _message);
            sender.send(textMessage);
            System.out.println("A text message \"" + textMessage.getText() + "\" was sent to "
                  + queueOut.getQueueName());

         }
      }
      catch (Exception e)
      {
         throw new JMSServiceException("Failed to send a meessage.", e);
      }
      finally
      {
         // Clean up the session, connection and naming context
         JmsUtils.closeSession(session);
         JmsUtils.closeConnection(queueConnection);
         QueueDescriptor.close(context);
      }
   }

}
