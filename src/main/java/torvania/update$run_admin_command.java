package torvania;

import clojure.lang.AFunction;
import clojure.lang.IPersistentSet;
import clojure.lang.Keyword;
import clojure.lang.PersistentHashSet;
import clojure.lang.RT;

/**
 * (run-admin-command master [cmd & [arg]]): runs an admin command of a peer on the master, or on its
 * running database for :request-index.
 */
public final class update$run_admin_command extends AFunction {
static final Keyword requestIndexKeyword = Keyword.intern("request-index");
static final Keyword failedKeyword = Keyword.intern("failed");
/** The commands that are the protocol method of the same name on the master. */
static final IPersistentSet masterCommands = PersistentHashSet.create(Keyword.intern("create-database"),
	Keyword.intern("rename-database"), Keyword.intern("delete-database"), Keyword.intern("start-database"));

public Object invoke(Object master, Object command) {
	Object cmd = RT.nth(command, 0);
	Object arg = RT.nth(command, 1, null);
	if (requestIndexKeyword.equals(cmd)) {
		Object db = RT.var("torvania.update", "get-database").invoke(master, arg);
		if (db == null) {
			return RT.map(failedKeyword, "Database not started: " + arg);
		}
		return RT.var("torvania.update", "explicit-request-index").invoke(db);
	}
	if (!masterCommands.contains(cmd)) {
		throw new IllegalArgumentException("No matching clause: " + cmd);
	}
	return RT.var("torvania.update", ((Keyword) cmd).getName()).invoke(master, arg);
}
}
