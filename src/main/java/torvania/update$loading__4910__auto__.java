package torvania;

import clojure.lang.Symbol;

/**
 * The ns form of torvania.update: refer clojure.core and require clojure.data.fressian.
 */
public final class update$loading__4910__auto__ extends transactor$loading__4910__auto__ {
protected Object[] requires() {
	return new Object[]{Symbol.intern("clojure.data.fressian")};
}
}
