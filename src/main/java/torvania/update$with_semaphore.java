package torvania;

import clojure.lang.IObj;
import clojure.lang.ISeq;
import clojure.lang.PersistentVector;
import clojure.lang.RT;
import clojure.lang.RestFn;
import clojure.lang.Symbol;

/**
 * The macro (with-semaphore sem & body): acquires sem through acquire-transactor-semaphore, runs body
 * and releases sem in finally; sem is evaluated once.
 */
public final class update$with_semaphore extends RestFn {
static final Symbol letSymbol = Symbol.intern("clojure.core", "let");
static final Symbol acquireSymbol = Symbol.intern("torvania.update", "acquire-transactor-semaphore");
static final Symbol trySymbol = Symbol.intern("try");
static final Symbol finallySymbol = Symbol.intern("finally");
static final Symbol dotSymbol = Symbol.intern(".");
static final Symbol releaseSymbol = Symbol.intern("release");
public int getRequiredArity() {
	// &form and &env come before sem
	return 3;
}
protected Object doInvoke(Object form, Object env, Object sem, Object body) {
	Object s = ((IObj) Symbol.intern("sem__" + RT.nextID() + "__auto__"))
		.withMeta(RT.map(RT.keyword(null, "tag"), Symbol.intern("java.util.concurrent.Semaphore")));
	ISeq release = RT.list(finallySymbol, RT.list(dotSymbol, s, releaseSymbol));
	ISeq tryBody = PersistentVector.create((ISeq) body).cons(release).seq();
	return RT.list(letSymbol, RT.vector(s, sem), RT.list(acquireSymbol, s), RT.cons(trySymbol, tryBody));
}
}
