package torvania;

import clojure.lang.AFunction;
import torvania.update.IMaster;

/**
 * Builds the fn of the protocol method start-database: given the method cache, returns the fn that
 * calls IMaster.start_database on its first argument.
 */
public final class update$fn__8978 extends AFunction {
public Object invoke(Object cache) {
	return new AFunction() {
		public Object invoke(Object target, Object db_id) {
			return ((IMaster) target).start_database(db_id);
		}
	};
}
}
