package torvania;

import clojure.lang.AFunction;
import clojure.lang.Namespace;
import clojure.lang.RT;
import torvania.update.Database;

/**
 * The form that defines the type Database: imports torvania.update.Database into the namespace.
 */
public class update$fn__8879 extends AFunction {
/** The type that the form defines. */
protected Class<?> type() {
	return Database.class;
}
public Object invoke() {
	return ((Namespace) RT.CURRENT_NS.deref()).importClass(type());
}
}
