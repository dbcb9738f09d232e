/*
 * Encodes a notification for each transaction taken from fressian-for-notify-queue. The
 * notification is a map of t and tx-data. It goes on block-notify-queue beside a plain t, so
 * consumers can order entries without decoding them.
 */
package torvania;

import clojure.lang.IPersistentMap;
import clojure.lang.Keyword;
import clojure.lang.RT;
import java.util.concurrent.BlockingQueue;

/**
 * (notify-fressianer shutdown-hook & {:keys [fressian-for-notify-queue block-notify-queue]}): the
 * Fressian bytes of each transaction's notification {:t :tx-data} go on block-notify-queue.
 */
public final class update$notify_fressianer extends Worker {
static final Keyword fressianForNotifyQueueKeyword = Keyword.intern("fressian-for-notify-queue");
static final Keyword blockNotifyQueueKeyword = Keyword.intern("block-notify-queue");
static final Keyword bytesKeyword = Keyword.intern("bytes");
static final Keyword tKeyword = Keyword.intern("t");
static final Keyword txDataKeyword = Keyword.intern("tx-data");

@SuppressWarnings("unchecked")
protected void run(IPersistentMap options) throws Exception {
	BlockingQueue<Object> forNotify = (BlockingQueue<Object>) options.valAt(fressianForNotifyQueueKeyword);
	BlockingQueue<Object> blockNotify = (BlockingQueue<Object>) options.valAt(blockNotifyQueueKeyword);
	for (;;) {
		Object update = forNotify.take();
		// Excise, reply-to and db-id, which the processor's result also holds, are left out of the
		// notification.
		Object notification = RT.map(tKeyword, RT.get(update, tKeyword), txDataKeyword, RT.get(update, txDataKeyword));
		// Put blocks when block-notify-queue is full, which stalls this loop until space frees.
		blockNotify.put(RT.map(tKeyword, RT.get(update, tKeyword), bytesKeyword, Storage.encode(notification)));
	}
}
}
