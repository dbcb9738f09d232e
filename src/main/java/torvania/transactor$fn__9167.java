package torvania;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Ref;
import clojure.lang.Symbol;

/**
 * Runs in the load transaction: adds the namespace's symbol to clojure.core/*loaded-libs*.
 */
public class transactor$fn__9167 extends AFunction {
/** The symbol of the namespace that has loaded. */
protected Symbol lib() {
	return Symbol.intern("torvania.transactor");
}
public Object invoke() {
	Ref loadedLibs = (Ref) RT.var("clojure.core", "*loaded-libs*").deref();
	return loadedLibs.commute((IFn) RT.var("clojure.core", "conj").getRawRoot(), RT.list(lib()));
}
}
