package torvania;

import clojure.lang.AFunction;
import clojure.lang.RT;

/**
 * (connection-uri-message cluster-map args): the line that the transactor prints once it has
 * started, with the URI that peers use.
 */
public final class transactor$connection_uri_message extends AFunction {
public Object invoke(Object clusterMap, Object args) {
	return "System started " + RT.var("torvania.transactor", "connection-uri").invoke(clusterMap, args);
}
}
