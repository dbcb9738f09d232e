/*
 * Builds a Master from the storage, session factory and shutdown-hook, given as keyword pairs. It
 * then starts a background worker on the anycast admin queue. Each message body is decoded and
 * passed, with the master, to run-admin-command. The answer, or {:failed message} when that throws
 * a RuntimeException, is encoded and sent to the message's reply-to.
 */
package torvania;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.Keyword;
import clojure.lang.PersistentArrayMap;
import clojure.lang.RT;
import clojure.lang.RestFn;
import clojure.lang.Util;
import org.apache.activemq.artemis.api.core.client.ClientConsumer;
import org.apache.activemq.artemis.api.core.client.ClientMessage;
import org.apache.activemq.artemis.api.core.client.ClientProducer;
import org.apache.activemq.artemis.api.core.client.ClientSession;
import org.apache.activemq.artemis.api.core.client.ClientSessionFactory;
import torvania.update.Master;

/**
 * (create-master & {:keys [storage session shutdown-hook]}): the Master of the catalog and the running
 * databases; answers each admin message [cmd arg] with run-admin-command's result at its reply-to.
 */
public final class update$create_master extends RestFn {
static final Keyword storageKeyword = Keyword.intern("storage");
static final Keyword sessionKeyword = Keyword.intern("session");
static final Keyword shutdownHookKeyword = Keyword.intern("shutdown-hook");
static final Keyword failedKeyword = Keyword.intern("failed");

public int getRequiredArity() {
	return 0;
}

protected Object doInvoke(Object args) {
	IPersistentMap options = PersistentArrayMap.createAsIfByAssoc(RT.toArray(args));
	ClientSessionFactory sessionFactory = (ClientSessionFactory) options.valAt(sessionKeyword);
	IFn shutdownHook = (IFn) options.valAt(shutdownHookKeyword);
	Master master = new Master((Storage) options.valAt(storageKeyword), sessionFactory, shutdownHook);
	try {
		// the admin queue is there before create-master returns; its session is the admin loop's alone
		ClientSession session = sessionFactory.createSession();
		Messaging.anycastQueue(session, "admin");
		// background passes only the shutdownHook, so the worker's options map is empty.
		RT.var("torvania.update", "background").invoke(new Worker() {
			protected void run(IPersistentMap none) throws Exception {
				ClientConsumer consumer = session.createConsumer("admin");
				ClientProducer producer = session.createProducer();
				session.start();
				// receive() blocks with no timeout and returns null once the consumer is closed,
				// which ends the loop.
				for (ClientMessage message = consumer.receive(); message != null; message = consumer.receive()) {
					Object answer;
					try {
						answer = RT.var("torvania.update", "run-admin-command").invoke(master, Messaging.body(message));
					} catch (RuntimeException e) {
						// String.valueOf turns a null exception message into "null". Only
						// RuntimeExceptions become answers; any other Throwable ends the loop and
						// reaches the shutdown-hook through Worker.
						answer = RT.map(failedKeyword, String.valueOf(e.getMessage()));
					}
					// The message is acknowledged after the command runs, whether the command
					// succeeded or failed.
					message.acknowledge();
					// A message without reply-to is processed but gets no answer.
					if (Messaging.replyTo(message) != null) {
						Messaging.send(session, producer, Messaging.replyTo(message), Storage.encode(answer));
					}
				}
			}
		}, shutdownHook);
	} catch (Exception e) {
		throw Util.sneakyThrow(e);
	}
	return master;
}
}
