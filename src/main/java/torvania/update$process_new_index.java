/*
 * Adopts an index built by the indexer. Inside one STM transaction it sets index-t and index in
 * db-ref, drops from memory the datoms the index now covers or that belong to excised entities,
 * and clears the applied entities from the pending excise set. After that it releases index-sem,
 * queues a log rewrite when anything was excised, and starts another index request if a later t
 * was requested meanwhile.
 */
package torvania;

import clojure.lang.AFunction;
import clojure.lang.IPersistentMap;
import clojure.lang.IPersistentSet;
import clojure.lang.IPersistentVector;
import clojure.lang.ISeq;
import clojure.lang.Keyword;
import clojure.lang.PersistentVector;
import clojure.lang.RT;
import clojure.lang.Ref;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * (process-new-index {:keys [new-index excised]} {:keys [db-ref index-sem ...]}): adopts the new index
 * in db-ref, keeps only newer datoms in memory, releases index-sem, has the log rewritten without the
 * excised entities, and asks again when a later t was requested meanwhile.
 */
public final class update$process_new_index extends AFunction {
static final Keyword newIndexKeyword = Keyword.intern("new-index");
static final Keyword excisedKeyword = Keyword.intern("excised");
static final Keyword dbRefKeyword = Keyword.intern("db-ref");
static final Keyword indexSemKeyword = Keyword.intern("index-sem");
static final Keyword dbIdKeyword = Keyword.intern("db-id");
static final Keyword writerQueueKeyword = Keyword.intern("writer-queue");
static final Keyword requestedIndexTRefKeyword = Keyword.intern("requested-index-t-ref");
static final Keyword indexTKeyword = Keyword.intern("index-t");
static final Keyword indexKeyword = Keyword.intern("index");
static final Keyword memoryKeyword = Keyword.intern("memory");
static final Keyword exciseKeyword = Keyword.intern("excise");
static final Keyword typeKeyword = Keyword.intern("type");
static final Keyword exciseLogKeyword = Keyword.intern("excise-log");
static final Keyword upToTKeyword = Keyword.intern("up-to-t");

@SuppressWarnings("unchecked")
public Object invoke(Object result, Object options) {
	IPersistentMap newIndex = (IPersistentMap) RT.get(result, newIndexKeyword);
	IPersistentSet excised = (IPersistentSet) RT.get(result, excisedKeyword);
	// The t up to which the new index covers datoms.
	long indexT = RT.longCast(newIndex.valAt(indexTKeyword));
	Ref dbRef = (Ref) RT.get(options, dbRefKeyword);
	update$process_request_index.dosync(() -> {
		IPersistentMap db = (IPersistentMap) dbRef.deref();
		IPersistentVector memory = PersistentVector.EMPTY;
		for (ISeq s = RT.seq(db.valAt(memoryKeyword)); s != null; s = s.next()) {
			// Position 3 of a datom is its t. With indexT 10 and datoms at t 9, 10 and 11, only
			// the one at t 11 stays in memory.
			if (RT.longCast(RT.nth(s.first(), 3)) > indexT && !excised.contains(RT.nth(s.first(), 0))) {
				memory = memory.cons(s.first());
			}
		}
		// Only the entities this index applied leave the set; entities excised after the indexer's
		// snapshot remain pending.
		IPersistentSet excise = (IPersistentSet) db.valAt(exciseKeyword);
		for (ISeq s = RT.seq(excised); s != null; s = s.next()) {
			excise = excise.disjoin(s.first());
		}
		return dbRef.set(db.assoc(indexTKeyword, indexT).assoc(indexKeyword, newIndex.valAt(indexKeyword))
			.assoc(memoryKeyword, memory).assoc(exciseKeyword, excise));
	});
	((Semaphore) RT.get(options, indexSemKeyword)).release();
	// An empty excised set queues no :excise-log entry.
	if (excised.count() > 0) {
		((BlockingQueue<Object>) RT.get(options, writerQueueKeyword))
			.add(RT.map(typeKeyword, exciseLogKeyword, dbIdKeyword, RT.get(options, dbIdKeyword), excisedKeyword, excised));
	}
	// This Ref holds the highest up-to-t ever requested, as set by process-request-index.
	Object requested = ((Ref) RT.get(options, requestedIndexTRefKeyword)).deref();
	// The semaphore was released above, so this request can acquire it. With requested 15 and
	// indexT 10, a new index up to 15 is started.
	if (RT.longCast(requested) > indexT) {
		RT.var("torvania.update", "process-request-index").invoke(RT.map(upToTKeyword, requested), options);
	}
	return null;
}
}
