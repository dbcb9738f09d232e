package torvania;

import clojure.lang.AFunction;
import clojure.lang.IPersistentMap;
import clojure.lang.ISeq;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Var;

/**
 * (ensure-args props propsfile): refuses settings that lack a required key or name an unsupported
 * protocol, with a message that names it and the settings file; answers props.
 */
public final class transactor$ensure_args extends AFunction {
static final Keyword protocolKeyword = Keyword.intern("protocol");
static final Var supportedProtocolVar = RT.var("torvania.transactor", "supported-protocol?");
/** The keys of every settings file. */
static final Object requiredKeys = RT.vector(protocolKeyword, Keyword.intern("host"), Keyword.intern("port"));
/** The keys that each protocol needs besides. */
static final IPersistentMap protocolKeys = RT.map(
	"ddb", RT.vector(Keyword.intern("aws-dynamodb-table"), Keyword.intern("aws-dynamodb-region")),
	"cass", RT.vector(Keyword.intern("cassandra-table"), Keyword.intern("cassandra-host")));

public Object invoke(Object props, Object propsfile) {
	ensureKeys(props, requiredKeys, propsfile);
	Object protocol = RT.get(props, protocolKeyword);
	if (!RT.booleanCast(supportedProtocolVar.invoke(protocol))) {
		throw new IllegalArgumentException("Unsupported protocol " + protocol + " in settings file " + propsfile);
	}
	ensureKeys(props, protocolKeys.valAt(protocol), propsfile);
	return props;
}

static void ensureKeys(Object props, Object keys, Object propsfile) {
	for (ISeq s = RT.seq(keys); s != null; s = s.next()) {
		if (RT.get(props, s.first()) == null) {
			throw new IllegalArgumentException("Missing " + ((Keyword) s.first()).getName() + " in settings file " + propsfile);
		}
	}
}
}
