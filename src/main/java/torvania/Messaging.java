package torvania;

import org.apache.activemq.artemis.api.core.ActiveMQException;
import org.apache.activemq.artemis.api.core.QueueConfiguration;
import org.apache.activemq.artemis.api.core.RoutingType;
import org.apache.activemq.artemis.api.core.SimpleString;
import org.apache.activemq.artemis.api.core.client.ClientMessage;
import org.apache.activemq.artemis.api.core.client.ClientProducer;
import org.apache.activemq.artemis.api.core.client.ClientSession;

/**
 * Messages between the transactor and its peers: Fressian bodies on Artemis addresses.
 */
public final class Messaging {
private Messaging() {
}

/** Sends bytes (a Fressian body) to an address. */
public static void send(ClientSession session, ClientProducer producer, String address, byte[] body) throws ActiveMQException {
	ClientMessage message = session.createMessage(false);
	message.getBodyBuffer().writeBytes(body);
	producer.send(address, message);
}

/** The value of a message's Fressian body. */
public static Object body(ClientMessage message) {
	byte[] bytes = new byte[message.getBodyBuffer().readableBytes()];
	message.getBodyBuffer().readBytes(bytes);
	return Storage.decode(bytes);
}

/** The address that a message asks the answer to go to, or null. */
public static String replyTo(ClientMessage message) {
	SimpleString replyTo = message.getReplyTo();
	return replyTo == null ? null : replyTo.toString();
}

/** Creates the anycast queue that peers send to, when it is missing. */
public static void anycastQueue(ClientSession session, String name) throws ActiveMQException {
	if (!session.queueQuery(SimpleString.of(name)).isExists()) {
		session.createQueue(QueueConfiguration.of(name).setRoutingType(RoutingType.ANYCAST).setDurable(false));
	}
}
}
