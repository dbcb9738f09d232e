/*
 * Runs as a Worker. It takes notifications from block-notify-queue one at a time, sends each one's
 * :bytes to db-id.notify through a session of its own, and only then resets t-now to its :t. The
 * loop ends only by an exception. An interrupt during take ends it without calling the
 * shutdown-hook; any other failure reaches it.
 */
package torvania;

import clojure.lang.Atom;
import clojure.lang.IPersistentMap;
import clojure.lang.Keyword;
import clojure.lang.RT;
import java.util.concurrent.BlockingQueue;
import org.apache.activemq.artemis.api.core.client.ClientProducer;
import org.apache.activemq.artemis.api.core.client.ClientSession;
import org.apache.activemq.artemis.api.core.client.ClientSessionFactory;

/**
 * (block-notifier shutdown-hook & {:keys [db-id session block-notify-queue t-now db-ref]}): sends each
 * notification on db-id.notify and sets t-now to its t.
 */
public final class update$block_notifier extends Worker {
static final Keyword dbIdKeyword = Keyword.intern("db-id");
static final Keyword sessionKeyword = Keyword.intern("session");
static final Keyword blockNotifyQueueKeyword = Keyword.intern("block-notify-queue");
static final Keyword tNowKeyword = Keyword.intern("t-now");
static final Keyword bytesKeyword = Keyword.intern("bytes");
static final Keyword tKeyword = Keyword.intern("t");

@SuppressWarnings("unchecked")
protected void run(IPersistentMap options) throws Exception {
	BlockingQueue<Object> blockNotify = (BlockingQueue<Object>) options.valAt(blockNotifyQueueKeyword);
	String address = options.valAt(dbIdKeyword) + ".notify";
	// The session is closed when an exception leaves the loop, including an interrupt.
	try (ClientSession session = ((ClientSessionFactory) options.valAt(sessionKeyword)).createSession()) {
		ClientProducer producer = session.createProducer();
		for (;;) {
			// take blocks while the queue is empty and throws InterruptedException when the thread
			// is interrupted.
			Object notification = blockNotify.take();
			Messaging.send(session, producer, address, (byte[]) RT.get(notification, bytesKeyword));
			((Atom) options.valAt(tNowKeyword)).reset(RT.get(notification, tKeyword));
		}
	}
}
}
