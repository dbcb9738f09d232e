/*
 * Turns each processed transaction into Fressian bytes for the writer. It blocks on
 * processed-updates-queue, encodes a map of the update's t, tx-data and excise, and puts the whole
 * update, marked :segment-log with those bytes, on writer-queue. The loop has no exit of its own.
 */
package torvania;

import clojure.lang.IPersistentMap;
import clojure.lang.Keyword;
import clojure.lang.RT;
import java.util.concurrent.BlockingQueue;

/**
 * (fressianer shutdown-hook & {:keys [processed-updates-queue writer-queue indexer db-id]}): turns each
 * processed transaction into the Fressian bytes of its log segment, a :segment-log entry of
 * writer-queue.
 */
public final class update$fressianer extends Worker {
static final Keyword processedUpdatesQueueKeyword = Keyword.intern("processed-updates-queue");
static final Keyword writerQueueKeyword = Keyword.intern("writer-queue");
static final Keyword typeKeyword = Keyword.intern("type");
static final Keyword segmentLogKeyword = Keyword.intern("segment-log");
static final Keyword bytesKeyword = Keyword.intern("bytes");
static final Keyword tKeyword = Keyword.intern("t");
static final Keyword txDataKeyword = Keyword.intern("tx-data");
static final Keyword exciseKeyword = Keyword.intern("excise");

@SuppressWarnings("unchecked")
protected void run(IPersistentMap options) throws Exception {
	BlockingQueue<Object> processed = (BlockingQueue<Object>) options.valAt(processedUpdatesQueueKeyword);
	BlockingQueue<Object> writerQueue = (BlockingQueue<Object>) options.valAt(writerQueueKeyword);
	for (;;) {
		IPersistentMap update = (IPersistentMap) processed.take();
		// Only these three keys are encoded, so reply-to and db-id stay out of the stored bytes.
		Object segment = RT.map(tKeyword, update.valAt(tKeyword), txDataKeyword, update.valAt(txDataKeyword), exciseKeyword, update.valAt(exciseKeyword));
		// The rest of the update travels along because the writer needs db-id for the storage key,
		// and reply-to, t and tx-data to answer the peer.
		writerQueue.put(update.assoc(typeKeyword, segmentLogKeyword).assoc(bytesKeyword, Storage.encode(segment)));
	}
}
}
