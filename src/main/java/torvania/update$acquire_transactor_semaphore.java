package torvania;

import clojure.lang.AFunction;
import clojure.lang.Util;
import java.util.concurrent.Semaphore;

/**
 * (acquire-transactor-semaphore sem): waits until the semaphore is acquired.
 */
public final class update$acquire_transactor_semaphore extends AFunction {
public Object invoke(Object sem) {
	try {
		((Semaphore) sem).acquire();
		return null;
	} catch (InterruptedException e) {
		throw Util.sneakyThrow(e);
	}
}
}
