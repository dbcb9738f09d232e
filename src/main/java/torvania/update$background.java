package torvania;

import clojure.lang.IFn;
import clojure.lang.ISeq;
import clojure.lang.RestFn;

/**
 * (background f & args): runs (apply f args) on a thread of its own and returns that thread at once.
 */
public final class update$background extends RestFn {
public int getRequiredArity() {
	return 1;
}
protected Object doInvoke(Object f, Object args) {
	Thread thread = new Thread(() -> ((IFn) f).applyTo((ISeq) args));
	// a worker does not keep the JVM up: run* waits on its own promise
	thread.setDaemon(true);
	thread.start();
	return thread;
}
}
