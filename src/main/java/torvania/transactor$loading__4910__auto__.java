package torvania;

import clojure.lang.AFunction;
import clojure.lang.Compiler;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Var;

/**
 * The ns form of torvania.transactor: refer clojure.core and require what the namespace uses.
 */
public class transactor$loading__4910__auto__ extends AFunction {
/** The namespaces that the ns form requires. */
protected Object[] requires() {
	return new Object[]{Symbol.intern("torvania.require"), Symbol.intern("torvania.update")};
}
public Object invoke() {
	// with-loading-context: classes named while requiring resolve from this class's loader
	Var.pushThreadBindings(RT.mapUniqueKeys(Compiler.LOADER, getClass().getClassLoader()));
	try {
		RT.var("clojure.core", "refer").invoke(Symbol.intern("clojure.core"));
		return RT.var("clojure.core", "require").applyTo(RT.seq(requires()));
	} finally {
		Var.popThreadBindings();
	}
}
}
