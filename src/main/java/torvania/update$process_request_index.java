package torvania;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.LockingTransaction;
import clojure.lang.RT;
import clojure.lang.Ref;
import clojure.lang.Util;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

/**
 * (process-request-index {:keys [up-to-t]} {:keys [index-sem db-ref ... indexer]}): records the
 * request in requested-index-t-ref; when index-sem is free, runs the indexer in the background on the
 * database as it is, and puts its result {:new-index :excised} on priority-updates-queue.
 */
public final class update$process_request_index extends AFunction {
static final Keyword upToTKeyword = Keyword.intern("up-to-t");
static final Keyword indexSemKeyword = Keyword.intern("index-sem");
static final Keyword dbRefKeyword = Keyword.intern("db-ref");
static final Keyword requestedIndexTRefKeyword = Keyword.intern("requested-index-t-ref");
static final Keyword priorityUpdatesQueueKeyword = Keyword.intern("priority-updates-queue");
static final Keyword indexerKeyword = Keyword.intern("indexer");

@SuppressWarnings("unchecked")
public Object invoke(Object request, Object options) {
	Ref requested = (Ref) RT.get(options, requestedIndexTRefKeyword);
	Object upToT = dosync(() -> requested.set(Math.max(RT.longCast(requested.deref()), RT.longCast(RT.get(request, upToTKeyword)))));
	Semaphore indexSem = (Semaphore) RT.get(options, indexSemKeyword);
	if (!indexSem.tryAcquire()) {
		// an index is being made: process-new-index asks again for what was requested meanwhile
		return null;
	}
	Object db = ((Ref) RT.get(options, dbRefKeyword)).deref();
	IFn indexer = (IFn) RT.get(options, indexerKeyword);
	BlockingQueue<Object> priority = (BlockingQueue<Object>) RT.get(options, priorityUpdatesQueueKeyword);
	return RT.var("torvania.update", "background").invoke(new AFunction() {
		public Object invoke() {
			try {
				priority.put(indexer.invoke(db, upToT));
				return null;
			} catch (Throwable e) {
				indexSem.release();
				throw Util.sneakyThrow(e);
			}
		}
	});
}

/** Runs body in an STM transaction. */
static Object dosync(Callable<Object> body) {
	try {
		return LockingTransaction.runInTransaction(body);
	} catch (Exception e) {
		throw Util.sneakyThrow(e);
	}
}
}
