/*
 * Runs JMS producers, a topic publisher, message-driven services and secure event builders against
 * an embedded, non-persistent ActiveMQ broker named fwjms. The class setup starts the broker once
 * and opens one shared connection and session. Producers reach it through ActiveMQ's JNDI context
 * factory, whose dynamicQueues/ and dynamicTopics/ names create destinations on demand, while a
 * URL naming an absent broker serves as a dead server for failover. The static CALLS and HANDLED
 * queues are filled on broker threads by the handle method, by the listeners and by the proxy
 * context. Tests clear them first and poll them with timeouts.
 */
package gov.va.med.fw.service.jms;

import static org.junit.Assert.*;

import gov.va.med.fw.security.UserCredentials;
import gov.va.med.fw.security.UserPrincipal;
import gov.va.med.fw.service.ServiceConfigurationException;
import gov.va.med.fw.service.ServiceException;
import gov.va.med.fw.service.trigger.SecureTriggerCCNEventBuilder;
import gov.va.med.fw.service.trigger.SecureTriggerECISEventBuilder;
import gov.va.med.fw.hl7.builder.JMSMetaData;
import gov.va.med.fw.util.ExceptionHandler;
import gov.va.med.fw.util.ExceptionHandlerFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.ejb.MessageDrivenContext;
import javax.jms.*;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.activemq.jndi.ActiveMQInitialContextFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.security.core.context.SecurityContextHolder;

/** Producers, consumers and builders on an embedded broker; also the "recorder" service bean. */
public class MessagingTest {
	/**
	 * With create=false the vm transport does not start a broker of its own, so DEAD never
	 * connects and URL works only once start() has run fwjms.
	 */
	private static final String URL = "vm://fwjms?create=false", DEAD = "vm://fwjmsdead?create=false";
	private static final BlockingQueue CALLS = new LinkedBlockingQueue(), HANDLED = new LinkedBlockingQueue();
	private static BrokerService broker;
	private static Connection conn;
	private static Session session;

	/** The service the descriptors name: records the payload and the logged-in logical id. */
	public void handle(Object payload) {
		// A UserPrincipal must be logged in; the record is the payload, a space and its logical
		// id, such as "hi app1".
		Object p = SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		CALLS.add(payload + " " + ((UserPrincipal) p).getUserCredentials().getLogicalID());
		// The "fail" payload is recorded before it throws, so tests see both the call and the
		// error path.
		if ("fail".equals(payload)) {
			throw new UnsupportedOperationException("fail");
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		broker = new BrokerService();
		broker.setBrokerName("fwjms");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		ActiveMQConnectionFactory f = new ActiveMQConnectionFactory(URL);
		// Trusting all packages lets ObjectMessage bodies such as Date be deserialised on receipt.
		f.setTrustAllPackages(true);
		f.getRedeliveryPolicy().setInitialRedeliveryDelay(0);
		// Redelivery is immediate and happens at most once, so a message that keeps failing is
		// delivered twice in all.
		f.getRedeliveryPolicy().setMaximumRedeliveries(1);
		conn = f.createConnection();
		conn.start();
		session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	@AfterClass
	public static void stop() throws Exception {
		conn.close();
		broker.stop();
	}

	private static QueueDescriptor queue(String name, String... urls) {
		QueueDescriptor d = new QueueDescriptor();
		d.setProviderURLs(Arrays.asList(urls));
		d.setInitialContextFactory(ActiveMQInitialContextFactory.class.getName());
		d.setFactoryName("ConnectionFactory");
		d.setQueueName("dynamicQueues/" + name);
		return d;
	}

	private static Properties props() {
		Properties p = new Properties();
		p.put("app", "fw");
		return p;
	}

	/**
	 * Waits up to five seconds and checks that the "app" property set by props() was copied onto
	 * the message.
	 */
	private static Message receive(MessageConsumer c) throws JMSException {
		Message m = c.receive(5000);
		assertEquals("fw", m.getStringProperty("app"));
		return m;
	}

	@Test
	public void queueSendsEachTypeFallsBackAndChecksInput() throws Exception {
		QueueMessageProducerService svc = new QueueMessageProducerService();
		try {
			svc.afterPropertiesSet();
			fail();
		} catch (ServiceConfigurationException e) {
		}
		// The dead URL is listed first, so every send below must fall back to the live one.
		svc.setDescriptor(queue("fw.q1", DEAD, URL));
		svc.afterPropertiesSet();
		MessageConsumer c = session.createConsumer(session.createQueue("fw.q1"));
		// Both passes, with and without distributed transaction support, send text, a Date and a
		// byte array, which must arrive in that order as Text, Object and Bytes messages.
		for (int xa = 0; xa < 2; xa++) {
			svc.setSupportsDistributedTransactions(xa == 1);
			svc.send("text", props());
			svc.send(new Date(5), props());
			svc.send(new byte[] { 7 }, props());
			assertEquals("text", ((TextMessage) receive(c)).getText());
			assertEquals(new Date(5), ((ObjectMessage) receive(c)).getObject());
			assertEquals(7, ((BytesMessage) receive(c)).readByte());
		}
		// A null payload and an empty property set are each rejected with
		// ServiceConfigurationException.
		Object[][] bad = { { null, props() }, { "x", new Properties() } };
		for (int i = 0; i < bad.length; i++) {
			try {
				svc.send(bad[i][0], (Properties) bad[i][1]);
				fail();
			} catch (ServiceConfigurationException e) {
			}
		}
		// With both URLs dead there is nowhere to fall back to, so the send raises
		// ServiceException.
		svc.setDescriptor(queue("fw.q1", DEAD, DEAD));
		try {
			svc.send("x", props());
			fail();
		} catch (ServiceException e) {
		}
	}

	@Test
	public void queueSendsTextThroughJndiEnvironment() throws Exception {
		QueueMessageProducerService svc = new QueueMessageProducerService();
		svc.setDescriptor(queue("fw.q2", URL));
		MessageConsumer c = session.createConsumer(session.createQueue("fw.q2"));
		// This overload takes an extra argument and sends text; an Integer payload is refused with
		// JMSServiceException instead.
		svc.send("hello", props(), "any");
		assertEquals("hello", ((TextMessage) c.receive(5000)).getText());
		try {
			svc.send(new Integer(1), props(), "any");
			fail();
		} catch (JMSServiceException e) {
		}
	}

	@Test
	public void topicPublishReachesSubscriber() throws Exception {
		TopicDescriptor d = new TopicDescriptor();
		d.setProviderURLs(Arrays.asList(URL));
		d.setInitialContextFactory(ActiveMQInitialContextFactory.class.getName());
		d.setFactoryName("ConnectionFactory");
		d.setTopicName("dynamicTopics/fw.t");
		TopicMessageProducerService svc = new TopicMessageProducerService();
		svc.setDescriptor(d);
		// The consumer subscribes before publishing because a non-durable topic subscriber only
		// receives messages published after it subscribes.
		MessageConsumer c = session.createConsumer(session.createTopic("fw.t"));
		svc.publish("news", props());
		assertEquals("news", ((TextMessage) receive(c)).getText());
	}

	/** Runs the bean as the listener of a consumer, as its container does; records how it ended. */
	private static MessageProducer listen(String queue, final MessageDrivenService mds) throws JMSException {
		// One proxy serves as the message-driven context, the exception handler factory and the
		// handler; every call returns the proxy itself, so a handler lookup yields the same
		// object, and each handleException call records its first argument in HANDLED.
		mds.setMessageDrivenContext((MessageDrivenContext) Proxy.newProxyInstance(MessagingTest.class
				.getClassLoader(), new Class[] { MessageDrivenContext.class, ExceptionHandlerFactory.class,
				ExceptionHandler.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				if (m.getName().equals("handleException")) {
					HANDLED.add(args[0]);
				}
				return proxy;
			}
		}));
		Session s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
		s.createConsumer(s.createQueue(queue)).setMessageListener(new MessageListener() {
			public void onMessage(Message m) {
				// The end defaults to "failed " so that an exception from onMessage is still
				// recorded as it propagates; the record also shows the authentication left on the
				// thread, which the tests expect to be null.
				String end = "failed ";
				try {
					mds.onMessage(m);
					end = "done ";
				} finally {
					CALLS.add(end + SecurityContextHolder.getContext().getAuthentication());
				}
			}
		});
		return s.createProducer(s.createQueue(queue));
	}

	/**
	 * The expected records show Message_Type choosing the target service and Message_Initiater
	 * becoming the logical id, app1.
	 */
	private static void send(MessageProducer p, String type, String text) throws JMSException {
		Message m = session.createTextMessage(text);
		m.setStringProperty("Message_Type", type);
		m.setStringProperty("Message_Initiater", "app1");
		p.send(m);
	}

	/**
	 * Each expected record is awaited for up to 30 seconds and must come in the given order.
	 */
	private static void expect(String... calls) throws InterruptedException {
		for (int i = 0; i < calls.length; i++) {
			assertEquals(calls[i], CALLS.poll(30, TimeUnit.SECONDS));
		}
	}

	@Test
	public void messageDrivenServiceDispatchesUnderLoginAndRecovers() throws Exception {
		CALLS.clear();
		HANDLED.clear();
		MessageProducer p = listen("fw.mds", new MessageDrivenService());
		send(p, "echo", "hi");
		expect("hi app1", "done null");
		String das = "{\"dasfilestreaminformation\":1,\"ccncontractor\":\"ABC\",\"x\":2}";
		send(p, "secure", das);
		// For the secure type the logical id comes from the body's ccncontractor value, ABC, not
		// from the initiator.
		expect(das + " ABC", "done null");
		send(p, "nope", "hi");
		// An unknown type calls nothing; the lookup error goes to the handler and the message
		// still completes.
		expect("done null");
		assertTrue(HANDLED.poll(5, TimeUnit.SECONDS) instanceof NoSuchBeanDefinitionException);
		send(p, "echo", "fail");
		// The plain service hands the thrown exception to the handler and returns normally, so the
		// listener records "done".
		expect("fail app1", "done null");
		assertTrue(HANDLED.poll() instanceof UnsupportedOperationException);

		p = listen("fw.rmds", new RecoverableMessageDrivenService());
		send(p, "echo", "fail");
		// The recoverable service lets the failure propagate, so the listener records "failed",
		// and with one redelivery the pair repeats once, after which nothing more arrives within
		// 300 ms.
		expect("fail app1", "failed null", "fail app1", "failed null");
		assertNull(CALLS.poll(300, TimeUnit.MILLISECONDS));
	}

	private static void assertWrapped(String logicalId, Object payload, Object built) {
		SecureMessageWrapper w = (SecureMessageWrapper) built;
		UserCredentials u = w.getUserCredentials();
		assertEquals(payload, w.getPayload());
		// Both builders are expected to attach anonymous credentials whose logical id names the
		// sender.
		assertTrue(u.isAnonymous());
		assertEquals(logicalId, u.getLogicalID());
	}

	@Test
	public void secureBuildersWrapBodyWithCredentials() throws Exception {
		SecureTriggerCCNEventBuilder ccn = new SecureTriggerCCNEventBuilder();
		ActiveMQTextMessage t = new ActiveMQTextMessage();
		t.setText("{\"ccncontractor\":\"XYZ\"}");
		// Without a dasfilestreaminformation key the default CCNService is used even when a
		// contractor is present; with both keys the contractor XYZ becomes the id, and the key
		// alone falls back to the default.
		assertWrapped("CCNService", t.getText(), ccn.build(new JMSMetaData(t)));
		t.setText("{\"dasfilestreaminformation\":1,\"ccncontractor\":\"XYZ\",\"x\":2}");
		assertWrapped("XYZ", t.getText(), ccn.build(new JMSMetaData(t)));
		t.setText("{\"dasfilestreaminformation\":1}");
		assertWrapped("CCNService", t.getText(), ccn.build(new JMSMetaData(t)));
		ActiveMQObjectMessage o = new ActiveMQObjectMessage();
		o.setObject(new Date(9));
		assertWrapped("ECISService", new Date(9), new SecureTriggerECISEventBuilder().build(new JMSMetaData(o)));
	}
}
