package torvania;

import clojure.lang.AFunction;
import torvania.update.IMaster;

/**
 * Builds the fn of the protocol method get-database: given the method cache, returns the fn that
 * calls IMaster.get_database on its first argument.
 */
public final class update$fn__8965 extends AFunction {
public Object invoke(Object cache) {
	return new AFunction() {
		public Object invoke(Object target, Object db_id) {
			return ((IMaster) target).get_database(db_id);
		}
	};
}
}
