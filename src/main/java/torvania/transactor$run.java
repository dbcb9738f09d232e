package torvania;

import clojure.lang.AFunction;
import clojure.lang.RT;

/**
 * (run props propsfile): checks the settings, makes system properties of those that are, and runs
 * the transactor until it is shut down.
 */
public final class transactor$run extends AFunction {
public Object invoke(Object props, Object propsfile) {
	RT.var("torvania.transactor", "ensure-args").invoke(props, propsfile);
	RT.var("torvania.transactor", "convert-transactor-props-to-system-props").invoke(props);
	return RT.var("torvania.transactor", "run*").invoke(props);
}
}
