package torvania;

import clojure.lang.AFunction;
import clojure.lang.PersistentArrayMap;
import clojure.lang.RT;
import clojure.lang.Var;

/**
 * The defonce of the protocol DatabaseImpl: binds the protocol Var to {} when it has no root yet.
 */
public class update$fn__8864 extends AFunction {
/** The name of the protocol's Var in torvania.update. */
protected String protocol() {
	return "DatabaseImpl";
}
public Object invoke() {
	Var protocolVar = RT.var("torvania.update", protocol());
	if (!protocolVar.hasRoot()) {
		protocolVar.bindRoot(PersistentArrayMap.EMPTY);
	}
	return protocolVar;
}
}
