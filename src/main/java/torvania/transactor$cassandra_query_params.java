package torvania;

import clojure.lang.AFunction;
import clojure.lang.Keyword;
import clojure.lang.RT;

/**
 * (cassandra-query-params cluster-map): the query string with the Cassandra user and password, or
 * nil when there are none.
 */
public final class transactor$cassandra_query_params extends AFunction {
static final Keyword userKeyword = Keyword.intern("user");
static final Keyword passwordKeyword = Keyword.intern("password");

public Object invoke(Object clusterMap) {
	return transactor$aws_cred_query_params.query("user", RT.get(clusterMap, userKeyword), "password", RT.get(clusterMap, passwordKeyword));
}
}
