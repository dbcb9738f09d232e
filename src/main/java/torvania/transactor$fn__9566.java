package torvania;

import clojure.lang.AFunction;
import clojure.lang.RT;
import clojure.lang.Var;

/**
 * (defonce shutdown-promise (promise)): the promise that run* waits on; the shutdown-hook that run*
 * hands to the master delivers it with the cause.
 */
public final class transactor$fn__9566 extends AFunction {
public Object invoke() {
	Var shutdownPromiseVar = RT.var("torvania.transactor", "shutdown-promise");
	if (!shutdownPromiseVar.hasRoot()) {
		shutdownPromiseVar.bindRoot(RT.var("clojure.core", "promise").invoke());
	}
	return shutdownPromiseVar;
}
}
