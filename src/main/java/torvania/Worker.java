package torvania;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.PersistentArrayMap;
import clojure.lang.RT;
import clojure.lang.RestFn;

/**
 * A worker of a database: (worker shutdown-hook & {:keys [...]}) loops until its thread is
 * interrupted, when its database stops; it calls the shutdown-hook with the cause when it fails.
 */
public abstract class Worker extends RestFn {
public int getRequiredArity() {
	return 1;
}

protected Object doInvoke(Object shutdownHook, Object options) {
	try {
		run(PersistentArrayMap.createAsIfByAssoc(RT.toArray(options)));
	} catch (Throwable cause) {
		boolean stopped = Thread.currentThread().isInterrupted() || cause instanceof InterruptedException
			|| cause.getCause() instanceof InterruptedException;
		if (!stopped) {
			((IFn) shutdownHook).invoke(cause);
		}
	}
	return null;
}

/** The worker's loop over its keyword options. */
protected abstract void run(IPersistentMap options) throws Exception;
}
