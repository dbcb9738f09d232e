package torvania;

import clojure.lang.AFunction;
import torvania.update.CatalogService;

/**
 * Builds the fn of the protocol method create-database: given the method cache, returns the fn that
 * calls CatalogService.create_database on its first argument.
 */
public final class update$fn__9026 extends AFunction {
public Object invoke(Object cache) {
	return new AFunction() {
		public Object invoke(Object target, Object arg) {
			return ((CatalogService) target).create_database(arg);
		}
	};
}
}
