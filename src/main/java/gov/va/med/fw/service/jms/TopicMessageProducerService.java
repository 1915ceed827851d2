package gov.va.med.fw.service.jms;

import gov.va.med.fw.service.ServiceConfigurationException;
import gov.va.med.fw.service.ServiceException;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.jms.DeliveryMode;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.springframework.jms.support.JmsUtils;

/**
 * Implementation of an object message producer service for JMS Topic publication.
 */
public class TopicMessageProducerService extends AbstractMessageProducerService implements TopicMessageProducer 
{

    private static final long serialVersionUID = 2808696406833332275L;
    
    private TopicDescriptor descriptor = null;
    
    public TopicDescriptor getDescriptor()
    {
        return this.descriptor;
    }

    public void setDescriptor( TopicDescriptor descriptor )
    {
        this.descriptor = descriptor;
    }

    @Override
    public void afterPropertiesSet() throws Exception 
    {
        super.afterPropertiesSet();
        if( descriptor == null )
        {
            throw new ServiceConfigurationException( "Required JMS descriptor property needs to be configured" );
        }
    }

    /**
     * @see gov.va.med.fw.service.jms.TopicMessageProducer#publish(java.lang.Object, java.util.Properties)
     * @param object 
     *          is the object to put in the message (different types to use- possible types- string, bytes and Object.
     * @param properties 
     *          request arguments used to filter the publish requests.  Example properties could be client info and app id
     * @exception ServiceException 
     *          any errors (other than a serialization issue) causes an exception with a NESTED exception to be
     *           thrown //TODO need to define what gets thrown
     */
    @Override
    public void publish(Object object, Properties properties) throws ServiceException 
    {
        publish(object, properties, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE);
    }
    
    @Override
    public void publish(Object object, Properties properties, int deliverymode, int priority, long timeToLive) 
            throws ServiceException 
    {
        if ((object == null) || ((properties == null) || properties.isEmpty())) 
        {
            throw new ServiceConfigurationException("Invalid message and properties");
        }

        TopicConnection connection = null;
        TopicSession session = null;

        // Specifies whether the JMS session is transacted. Always false if distributed XA
        // transactions are in use.
        // TODO determine if we should use AOP for Transaction management if we set transactedJMSSession
        // to true
        boolean transactedJMSSession = !super.isSupportsDistributedTransactions();
        // Specifies the acknowledgment mode for the JMS API session.
        int sessionAckMode = Session.AUTO_ACKNOWLEDGE;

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
               connection = descriptor.createTopicConnection( providerURL );
               session = descriptor.createTopicSession(connection, transactedJMSSession, sessionAckMode);
           }
           catch (ServiceException e)
           {
               // swallow exception and keep on chugging...
               logger.error( "Unable to establish JMS connectivity to " + providerURL + " due to exception: ", e );
               // close the connection immediately...
               JmsUtils.closeSession( session );
               session = null;
               JmsUtils.closeConnection( connection );
               connection = null;
               // Didn't work out yet, re-throw exception for now
               // TODO determine how to handle failed connections after there are no providerURLs left to try
               if( itr.hasNext() )
               {
                  logger.error( "...Attempting fallback to lower priority providerURL" );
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
                
        // Create the TopicPublisher
        TopicPublisher publisher = null;
        try 
        {
            if (session != null) 
            {
                publisher = session.createPublisher(descriptor.getTopic(providerURL));
                // This sets the delivery mode for this raw JMS object; it will use it for all calls to publish()
                publisher.setDeliveryMode(deliverymode);
                publisher.setPriority(priority);                
                publisher.setTimeToLive(timeToLive);
                publisher.setDisableMessageTimestamp(false);
                publisher.setDisableMessageID(false);

                // Create JMS Message type by the user specified dataType in the TopicDescriptor object.
                Message jmsMessage = createJMSMessageByType(session, object, properties);

                publisher.publish(jmsMessage);
                
                /* TODO
                 * We can make pluggable Transport delivery handler to use Publisher handler for logging and etc?
                 * Need to determine if we should unwind properties here and store as an additional 
                 * JMS message parameter.    
                 * Do we need to put request message into a container?
                 * Need to determine if we should make the JMS Message non-persistent
                 * Checking for serializable only applies to persistent...non-persistent messages may well use
                 * just the Stream/Bytes/Text with ok performance.
                 */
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
            // Invalid publisher destination.
            throw new JMSServiceException("Missing a valid queue.", e);
        }
        finally
        {
            // Clean up the publisher   
            JmsUtils.closeMessageProducer( publisher );
            publisher = null;
            // Clean up the session
            close(session);
            session = null;
            // Clean up the connection
            JmsUtils.closeConnection(connection);
            connection = null;
        }
    }

}
