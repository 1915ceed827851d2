package gov.va.med.fw.service.jms;

/**
 * Specialized implementation of the MessageDrivenService for recoverable message consumption.
 * 
 *  
 * @see gov.va.med.fw.service.jms.MessageDrivenService
 */
public class RecoverableMessageDrivenService extends MessageDrivenService
{

   public RecoverableMessageDrivenService()
   {
      super();
   }

   /**
    * Fails consumption, so the broker redelivers the message.
    */
   protected boolean shouldFailConsumption(Throwable rte)
   {
      return true;
   }

}
