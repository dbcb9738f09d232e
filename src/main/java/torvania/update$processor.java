/*
 * Serializes every change to db-ref on one thread. Each turn takes an entry from
 * priority-updates-queue first, then from unprocessed-updates-queue. Entries with new-index or
 * up-to-t go to the index Vars. Any other entry is a transaction, applied by transact in an STM
 * transaction. A success goes to both the log and notification queues; a failure is only answered
 * to the peer.
 */
package torvania;

import clojure.lang.IPersistentMap;
import clojure.lang.IPersistentSet;
import clojure.lang.IPersistentVector;
import clojure.lang.ISeq;
import clojure.lang.Keyword;
import clojure.lang.LockingTransaction;
import clojure.lang.PersistentVector;
import clojure.lang.RT;
import clojure.lang.Ref;
import clojure.lang.Var;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.apache.activemq.artemis.api.core.client.ClientProducer;
import org.apache.activemq.artemis.api.core.client.ClientSession;
import org.apache.activemq.artemis.api.core.client.ClientSessionFactory;

/**
 * (processor shutdown-hook & {:keys [...] :as processor-args}): takes from priority-updates-queue
 * before unprocessed-updates-queue. A transaction gets the next t and is applied to db-ref, then goes
 * to processed-updates-queue and fressian-for-notify-queue; one that fails is answered {:failed ...}
 * and leaves the database as it was. Index requests and new indexes go to their Vars.
 */
public final class update$processor extends Worker {
static final Keyword unprocessedUpdatesQueueKeyword = Keyword.intern("unprocessed-updates-queue");
static final Keyword priorityUpdatesQueueKeyword = Keyword.intern("priority-updates-queue");
static final Keyword processedUpdatesQueueKeyword = Keyword.intern("processed-updates-queue");
static final Keyword fressianForNotifyQueueKeyword = Keyword.intern("fressian-for-notify-queue");
static final Keyword dbRefKeyword = Keyword.intern("db-ref");
static final Keyword dbIdKeyword = Keyword.intern("db-id");
static final Keyword sessionKeyword = Keyword.intern("session");
static final Keyword newIndexKeyword = Keyword.intern("new-index");
static final Keyword upToTKeyword = Keyword.intern("up-to-t");
static final Keyword txDataKeyword = Keyword.intern("tx-data");
static final Keyword replyToKeyword = Keyword.intern("reply-to");
static final Keyword failedKeyword = Keyword.intern("failed");
static final Keyword tKeyword = Keyword.intern("t");
static final Keyword memoryKeyword = Keyword.intern("memory");
static final Keyword exciseKeyword = Keyword.intern("excise");
static final Keyword addOp = Keyword.intern("db", "add");
static final Keyword retractOp = Keyword.intern("db", "retract");
static final Keyword exciseOp = Keyword.intern("db", "excise");
/**
 * The Vars are resolved at class initialization and called through the Var, so a rebound root is
 * used.
 */
static final Var processNewIndexVar = RT.var("torvania.update", "process-new-index");
static final Var processRequestIndexVar = RT.var("torvania.update", "process-request-index");

@SuppressWarnings("unchecked")
protected void run(IPersistentMap options) throws Exception {
	BlockingQueue<Object> priority = (BlockingQueue<Object>) options.valAt(priorityUpdatesQueueKeyword);
	BlockingQueue<Object> unprocessed = (BlockingQueue<Object>) options.valAt(unprocessedUpdatesQueueKeyword);
	BlockingQueue<Object> processed = (BlockingQueue<Object>) options.valAt(processedUpdatesQueueKeyword);
	BlockingQueue<Object> forNotify = (BlockingQueue<Object>) options.valAt(fressianForNotifyQueueKeyword);
	Ref dbRef = (Ref) options.valAt(dbRefKeyword);
	// Null when the system property is unset, which turns off threshold-driven index requests.
	Long memoryIndexThreshold = Long.getLong("torvania.memoryIndexThreshold");
	try (ClientSession session = ((ClientSessionFactory) options.valAt(sessionKeyword)).createSession()) {
		ClientProducer producer = session.createProducer();
		for (;;) {
			Object next = priority.poll();
			// The priority queue is polled without waiting. The 100 ms wait on transactions bounds
			// how long a new index or index request can sit unseen.
			Object update = next != null ? next : unprocessed.poll(100, TimeUnit.MILLISECONDS);
			// A timeout with nothing queued just loops again.
			if (update == null) {
				continue;
			}
			if (RT.get(update, newIndexKeyword) != null) {
				processNewIndexVar.invoke(update, options);
			} else if (RT.get(update, upToTKeyword) != null) {
				processRequestIndexVar.invoke(update, options);
			} else {
				Object replyTo = RT.get(update, replyToKeyword);
				Object result;
				try {
					// Transact calls Ref.set, which needs a running transaction. An exception
					// aborts it, so db-ref keeps its old value and t is not consumed.
					result = LockingTransaction.runInTransaction(() -> transact(dbRef, RT.get(update, txDataKeyword)));
				} catch (RuntimeException e) {
					if (replyTo != null) {
						// The peer gets the exception's message, or the exception's text when the
						// message is null.
						Messaging.send(session, producer, (String) replyTo, Storage.encode(RT.map(failedKeyword, String.valueOf(e.getMessage() == null ? e : e.getMessage()))));
					}
					// A failed transaction reaches neither downstream queue.
					continue;
				}
				// Reply-to and db-id are attached for the writer, which needs them for the storage
				// key and the answer.
				result = ((IPersistentMap) result).assoc(replyToKeyword, replyTo).assoc(dbIdKeyword, options.valAt(dbIdKeyword));
				processed.put(result);
				// The same result map feeds both the fressianer and the notify fressianer.
				forNotify.put(result);
				// a memory that reaches the threshold asks for an index
				if (memoryIndexThreshold != null && RT.count(RT.get(dbRef.deref(), memoryKeyword)) >= memoryIndexThreshold) {
					// For example, with a threshold of 1000, a transaction at t 42 that brings
					// memory to 1000 datoms requests an index up to 42.
					processRequestIndexVar.invoke(RT.map(upToTKeyword, RT.get(result, tKeyword)), options);
				}
			}
		}
	}
}

/** Applies tx-data at the next t, in a transaction: an unknown op throws and changes nothing. */
static Object transact(Ref dbRef, Object txData) {
	IPersistentMap db = (IPersistentMap) dbRef.deref();
	// Every datom of this transaction shares one t, the previous t plus one, so 41 gives 42.
	long t = RT.longCast(db.valAt(tKeyword)) + 1;
	IPersistentVector datoms = PersistentVector.EMPTY;
	IPersistentVector excised = PersistentVector.EMPTY;
	IPersistentVector memory = (IPersistentVector) db.valAt(memoryKeyword);
	IPersistentSet excise = (IPersistentSet) db.valAt(exciseKeyword);
	for (ISeq s = RT.seq(txData); s != null; s = s.next()) {
		Object op = RT.nth(s.first(), 0);
		if (addOp.equals(op) || retractOp.equals(op)) {
			// The datom is [e a v t added], where added is true for :db/add and false for
			// :db/retract.
			Object datom = RT.vector(RT.nth(s.first(), 1), RT.nth(s.first(), 2), RT.nth(s.first(), 3), t, addOp.equals(op));
			datoms = datoms.cons(datom);
			memory = memory.cons(datom);
		} else if (exciseOp.equals(op)) {
			excised = excised.cons(RT.nth(s.first(), 1));
			// Consing onto a set collapses duplicate entities; the excised vector in the result
			// keeps them.
			excise = (IPersistentSet) excise.cons(RT.nth(s.first(), 1));
		} else {
			// Ops earlier in the same tx-data are lost too, because dbRef.set below is never
			// reached.
			throw new IllegalArgumentException("Unknown op " + op);
		}
	}
	// Memory and excise grow across transactions until process-new-index trims them.
	dbRef.set(db.assoc(tKeyword, t).assoc(memoryKeyword, memory).assoc(exciseKeyword, excise));
	return RT.map(tKeyword, t, txDataKeyword, datoms, exciseKeyword, excised);
}
}
