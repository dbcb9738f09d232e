/*
 * Writes batches of writer-queue entries to storage and answers peers. It takes one entry,
 * blocking if needed, and drains up to block-threshold more that are already waiting. Each entry
 * is dispatched to writer-process, then the log's list of t is stored once for the block. Only
 * after that is each :segment-log entry with a reply-to answered.
 */
package torvania;

import clojure.lang.IDeref;
import clojure.lang.IPersistentMap;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Var;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import org.apache.activemq.artemis.api.core.client.ClientProducer;
import org.apache.activemq.artemis.api.core.client.ClientSession;

/**
 * (writer shutdown-hook & {:keys [writer-queue block-threshold log cs olookup]}): takes an entry and up
 * to block-threshold more that wait, writer-process each, writes the log's list of t (log) to
 * storage (olookup) once for the block, then answers each peer {:t :tx-data} through cs.
 */
public final class update$writer extends Worker {
static final Keyword writerQueueKeyword = Keyword.intern("writer-queue");
static final Keyword blockThresholdKeyword = Keyword.intern("block-threshold");
static final Keyword logKeyword = Keyword.intern("log");
static final Keyword csKeyword = Keyword.intern("cs");
static final Keyword olookupKeyword = Keyword.intern("olookup");
static final Keyword typeKeyword = Keyword.intern("type");
static final Keyword segmentLogKeyword = Keyword.intern("segment-log");
static final Keyword dbIdKeyword = Keyword.intern("db-id");
static final Keyword replyToKeyword = Keyword.intern("reply-to");
static final Keyword tKeyword = Keyword.intern("t");
static final Keyword txDataKeyword = Keyword.intern("tx-data");
static final Var writerProcessVar = RT.var("torvania.update", "writer-process");

@SuppressWarnings("unchecked")
protected void run(IPersistentMap options) throws Exception {
	BlockingQueue<Object> writerQueue = (BlockingQueue<Object>) options.valAt(writerQueueKeyword);
	int blockThreshold = RT.intCast(options.valAt(blockThresholdKeyword));
	Storage storage = (Storage) options.valAt(olookupKeyword);
	ClientSession cs = (ClientSession) options.valAt(csKeyword);
	ClientProducer producer = cs.createProducer();
	for (;;) {
		List<Object> block = new ArrayList<>();
		block.add(writerQueue.take());
		// DrainTo does not wait. With block-threshold 10 and 25 entries waiting, a block holds 11
		// entries.
		writerQueue.drainTo(block, blockThreshold);
		List<Object> segments = new ArrayList<>();
		for (Object entry : block) {
			// Entries run in queue order, so a segment is stored before a later excise-log
			// rewrites it.
			writerProcessVar.invoke(entry, options);
			if (segmentLogKeyword.equals(RT.get(entry, typeKeyword))) {
				segments.add(entry);
			}
		}
		// A block of only :excise-log entries writes no log list and answers no one.
		if (segments.isEmpty()) {
			continue;
		}
		// The key uses the first segment's db-id for the whole block.
		storage.put(RT.get(segments.get(0), dbIdKeyword) + "/log", ((IDeref) options.valAt(logKeyword)).deref());
		for (Object segment : segments) {
			// Peers are answered only after the segment and the log list are stored.
			if (RT.get(segment, replyToKeyword) != null) {
				Object answer = RT.map(tKeyword, RT.get(segment, tKeyword), txDataKeyword, RT.get(segment, txDataKeyword));
				Messaging.send(cs, producer, (String) RT.get(segment, replyToKeyword), Storage.encode(answer));
			}
		}
	}
}
}
