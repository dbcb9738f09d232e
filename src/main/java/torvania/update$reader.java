/*
 * Feeds transactions from peers into the processor. It consumes messages addressed to db-id.tx,
 * adds each message's reply-to address to its map body, and puts the result on
 * unprocessed-updates-queue. It stops when receive returns null.
 */
package torvania;

import clojure.lang.IPersistentMap;
import clojure.lang.Keyword;
import java.util.concurrent.BlockingQueue;
import org.apache.activemq.artemis.api.core.client.ClientConsumer;
import org.apache.activemq.artemis.api.core.client.ClientMessage;
import org.apache.activemq.artemis.api.core.client.ClientSession;
import org.apache.activemq.artemis.api.core.client.ClientSessionFactory;

/**
 * (reader shutdown-hook & {:keys [db-id session unprocessed-updates-queue]}): puts the transactions
 * that peers send to db-id.tx, with their reply-to address, on unprocessed-updates-queue.
 */
public final class update$reader extends Worker {
static final Keyword dbIdKeyword = Keyword.intern("db-id");
static final Keyword sessionKeyword = Keyword.intern("session");
static final Keyword unprocessedUpdatesQueueKeyword = Keyword.intern("unprocessed-updates-queue");
static final Keyword replyToKeyword = Keyword.intern("reply-to");

@SuppressWarnings("unchecked")
protected void run(IPersistentMap options) throws Exception {
	BlockingQueue<Object> unprocessed = (BlockingQueue<Object>) options.valAt(unprocessedUpdatesQueueKeyword);
	try (ClientSession session = ((ClientSessionFactory) options.valAt(sessionKeyword)).createSession()) {
		// With db-id db1, the consumer reads from db1.tx.
		ClientConsumer consumer = session.createConsumer(options.valAt(dbIdKeyword) + ".tx");
		// Without start the session delivers no messages to receive.
		session.start();
		// at most max-unprocessed-queue wait: put blocks on a full queue
		for (ClientMessage message = consumer.receive(); message != null; message = consumer.receive()) {
			// The body must be a map, since reply-to is associated into it.
			unprocessed.put(((IPersistentMap) Messaging.body(message)).assoc(replyToKeyword, Messaging.replyTo(message)));
			// Acknowledgement comes only after put returns, so a message is acknowledged only once
			// it is in the queue.
			message.acknowledge();
		}
	}
}
}
