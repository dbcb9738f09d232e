package torvania;

import clojure.lang.AFunction;
import torvania.update.IMaster;

/**
 * Builds the fn of the protocol method internal-start-database: given the method cache, returns the fn that
 * calls IMaster.internal_start_database on its first argument.
 */
public final class update$fn__8937 extends AFunction {
public Object invoke(Object cache) {
	return new AFunction() {
		public Object invoke(Object target, Object db_id, Object peer_prom) {
			return ((IMaster) target).internal_start_database(db_id, peer_prom);
		}
	};
}
}
