package torvania;

import clojure.lang.AFunction;
import clojure.lang.Keyword;
import clojure.lang.MultiFn;
import clojure.lang.RT;
import clojure.lang.Var;

/**
 * (defmulti writer-process ...): (writer-process entry writer-options) dispatches on the :type of an
 * entry of the writer queue. Methods are added by load().
 */
public final class update$fn__8822 extends AFunction {
static final Keyword typeKeyword = Keyword.intern("type");
static final AFunction dispatchOnType = new AFunction() {
	public Object invoke(Object entry, Object writerOptions) {
		return RT.get(entry, typeKeyword);
	}
};
public Object invoke() {
	Var writerProcessVar = RT.var("torvania.update", "writer-process");
	// defmulti keeps a MultiFn that is already bound, with its methods
	if (!(writerProcessVar.hasRoot() && writerProcessVar.getRawRoot() instanceof MultiFn)) {
		writerProcessVar.bindRoot(new MultiFn("writer-process", dispatchOnType, Keyword.intern("default"), RT.var("clojure.core", "global-hierarchy")));
	}
	return writerProcessVar;
}
}
