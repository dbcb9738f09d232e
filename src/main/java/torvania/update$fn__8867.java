package torvania;

import clojure.lang.AFunction;
import torvania.update.DatabaseImpl;

/**
 * Builds the fn of the protocol method explicit-request-index: given the method cache, returns the fn that
 * calls DatabaseImpl.explicit_request_index on its first argument.
 */
public final class update$fn__8867 extends AFunction {
public Object invoke(Object cache) {
	return new AFunction() {
		public Object invoke(Object target) {
			return ((DatabaseImpl) target).explicit_request_index();
		}
	};
}
}
