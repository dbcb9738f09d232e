package torvania.update;

import clojure.lang.IPersistentMap;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Ref;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import org.apache.activemq.artemis.api.core.client.ClientSession;

/**
 * One running database: the options that its workers share, and their threads.
 */
public final class Database implements DatabaseImpl {
static final Keyword dbRefKeyword = Keyword.intern("db-ref");
static final Keyword priorityUpdatesQueueKeyword = Keyword.intern("priority-updates-queue");
static final Keyword csKeyword = Keyword.intern("cs");
static final Keyword tKeyword = Keyword.intern("t");
static final Keyword upToTKeyword = Keyword.intern("up-to-t");

public final IPersistentMap options;
final List<Thread> workers;

public Database(IPersistentMap options, List<Thread> workers) {
	this.options = options;
	this.workers = workers;
}

/** Asks for an index up to the current t, through priority-updates-queue; answers that t. */
@SuppressWarnings("unchecked")
public Object explicit_request_index() {
	Object t = RT.get(((Ref) options.valAt(dbRefKeyword)).deref(), tKeyword);
	((BlockingQueue<Object>) options.valAt(priorityUpdatesQueueKeyword)).add(RT.map(upToTKeyword, t));
	return t;
}

/** Ends the workers, then the writer's session. */
void stop() {
	workers.forEach(Thread::interrupt);
	try {
		((ClientSession) options.valAt(csKeyword)).close();
	} catch (Exception e) {
		System.err.println("Closing the writer's session: " + e);
	}
}
}
