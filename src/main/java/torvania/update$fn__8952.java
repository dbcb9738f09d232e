package torvania;

import clojure.lang.AFunction;
import torvania.update.IMaster;

/**
 * Builds the fn of the protocol method internal-stop-database: given the method cache, returns the fn that
 * calls IMaster.internal_stop_database on its first argument.
 */
public final class update$fn__8952 extends AFunction {
public Object invoke(Object cache) {
	return new AFunction() {
		public Object invoke(Object target, Object db_id) {
			return ((IMaster) target).internal_stop_database(db_id);
		}
	};
}
}
