package torvania;

import clojure.lang.AFunction;
import torvania.update.CatalogService;

/**
 * Builds the fn of the protocol method delete-database: given the method cache, returns the fn that
 * calls CatalogService.delete_database on its first argument.
 */
public final class update$fn__9013 extends AFunction {
public Object invoke(Object cache) {
	return new AFunction() {
		public Object invoke(Object target, Object arg) {
			return ((CatalogService) target).delete_database(arg);
		}
	};
}
}
