package torvania;

import clojure.lang.Symbol;

/**
 * Runs in the load transaction: adds torvania.update to clojure.core/*loaded-libs*.
 */
public final class update$fn__8726 extends transactor$fn__9167 {
protected Symbol lib() {
	return Symbol.intern("torvania.update");
}
}
