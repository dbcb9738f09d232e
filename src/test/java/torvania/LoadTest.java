/*
 * Loads the Clojure namespaces from Java and checks that they define what the rest of the program
 * calls by var. It checks that every listed var is bound, that with-semaphore is a macro, that the
 * writer-process multimethod has two methods and that the Master class resolves from
 * torvania.update. It also checks that maybe-require loads a present namespace, skips an absent
 * one and lets a load error through. Finally it checks that with-semaphore evaluates its semaphore
 * form once and releases it after a normal body and after a throw.
 */
package torvania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import clojure.lang.Namespace;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Var;
import java.util.concurrent.Semaphore;
import org.junit.jupiter.api.Test;

class LoadTest {
/**
 * Reads and evaluates one form; unqualified symbols resolve in whatever *ns* is bound at the time.
 */
static Object eval(String form) {
	return RT.var("clojure.core", "eval").invoke(RT.readString(form));
}

@Test
void requireLoadsBothNamespacesAndBindsEveryVar() {
	RT.var("clojure.core", "require").invoke(Symbol.intern("torvania.transactor"));
	String[] transactorVars = {"aws-creds", "start-lifecycle", "tprop->sysprop", "convert-transactor-props-to-system-props", "ensure-args",
		"shutdown-promise", "supported-protocol?", "aws-cred-query-params", "cassandra-query-params", "connection-uri", "connection-uri-message", "run*", "run"};
	for (String name : transactorVars) {
		assertTrue(RT.var("torvania.transactor", name).isBound(), name);
	}
	String[] updateVars = {"max-unprocessed-queue", "background", "reader", "process-new-index", "process-request-index", "processor",
		"fressianer", "notify-fressianer", "writer-process", "writer", "block-notifier", "DatabaseImpl", "explicit-request-index", "IMaster",
		"internal-start-database", "internal-stop-database", "get-database", "start-database", "CatalogService", "rename-database",
		"delete-database", "create-database", "acquire-transactor-semaphore", "with-semaphore", "run-admin-command", "create-master"};
	for (String name : updateVars) {
		assertTrue(RT.var("torvania.update", name).isBound(), name);
	}
	assertTrue(RT.var("torvania.update", "with-semaphore").isMacro());
	assertEquals("torvania.pidFile", eval("(torvania.transactor/tprop->sysprop :pid-file)"));
	// methods answers a map from dispatch value to method, so its count is the number of defined
	// methods.
	assertEquals(2, RT.count(RT.var("clojure.core", "methods").invoke(RT.var("torvania.update", "writer-process").deref())));
	assertEquals(torvania.update.Master.class, eval("(ns-resolve 'torvania.update 'Master)"));
	assertTrue((Boolean) eval("(every? (set (loaded-libs)) '[torvania.transactor torvania.update torvania.require])"));
}

@Test
void maybeRequireLoadsWhatIsThereSkipsWhatIsNotAndLetsLoadErrorsThrough() {
	RT.var("clojure.core", "require").invoke(Symbol.intern("torvania.require"));
	Var maybeRequire = RT.var("torvania.require", "maybe-require");
	maybeRequire.invoke(Symbol.intern("torvania.test-ext"), Symbol.intern("torvania.not-there"));
	assertEquals(Boolean.TRUE, RT.var("torvania.test-ext", "loaded").deref());
	// The absent namespace must not be recorded as loaded.
	assertFalse((Boolean) eval("(contains? (loaded-libs) 'torvania.not-there)"));
	assertThrows(Exception.class, () -> maybeRequire.invoke(Symbol.intern("torvania.broken-ext")));
}

@Test
void withSemaphoreReleasesAfterTheBodyAndAfterAThrow() {
	RT.var("clojure.core", "require").invoke(Symbol.intern("torvania.update"));
	Semaphore sem = new Semaphore(1);
	// Binds *ns* to torvania.update so that the evaluated forms resolve with-semaphore and
	// sem-for-test without a namespace prefix. The binding is popped in finally so other tests
	// keep their namespace.
	Var.pushThreadBindings(RT.map(RT.var("clojure.core", "*ns*"), Namespace.find(Symbol.intern("torvania.update"))));
	try {
		// Creates the var if needed and points it at this test's semaphore.
		RT.var("torvania.update", "sem-for-test").bindRoot(sem);
		// Zero permits inside the body show that the macro took the one permit before running it;
		// one permit afterwards shows that it released it.
		assertEquals(0, eval("(with-semaphore sem-for-test (.availablePermits sem-for-test))"));
		assertEquals(1, sem.availablePermits());
		// sem is evaluated once, and released when the body throws
		assertEquals(1L, eval("(let [n (atom 0)] (try (with-semaphore (do (swap! n inc) sem-for-test) (throw (ex-info \"body\" {}))) (catch Exception _ @n)))"));
		assertEquals(1, sem.availablePermits());
	} finally {
		Var.popThreadBindings();
	}
}
}
