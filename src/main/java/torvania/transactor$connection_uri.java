/*
 * Builds the URI that peers connect with from the cluster-map. Its last path segment is the
 * literal placeholder <DB-NAME>, and a query string of storage credentials is added when there are
 * any.
 */
package torvania;

import clojure.lang.AFunction;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Var;

/**
 * (connection-uri cluster-map args): the URI that peers connect with, torvania:ddb://region/table/DB
 * or torvania:cass://host:port/table/DB, with the query params of the storage.
 */
public final class transactor$connection_uri extends AFunction {
static final Keyword protocolKeyword = Keyword.intern("protocol");
static final Keyword ddbKeyword = Keyword.intern("ddb");
static final Keyword tableKeyword = Keyword.intern("table");
static final Keyword regionKeyword = Keyword.intern("region");
static final Keyword hostKeyword = Keyword.intern("host");
static final Keyword portKeyword = Keyword.intern("port");
static final Var awsCredQueryParamsVar = RT.var("torvania.transactor", "aws-cred-query-params");
static final Var cassandraQueryParamsVar = RT.var("torvania.transactor", "cassandra-query-params");

public Object invoke(Object clusterMap, Object args) {
	// :protocol is compared with the keyword :ddb; any other value gives the cass form with
	// host:port.
	boolean ddb = ddbKeyword.equals(RT.get(clusterMap, protocolKeyword));
	String uri = ddb
		? "torvania:ddb://" + RT.get(clusterMap, regionKeyword) + "/" + RT.get(clusterMap, tableKeyword) + "/<DB-NAME>"
		: "torvania:cass://" + RT.get(clusterMap, hostKeyword) + ":" + RT.get(clusterMap, portKeyword) + "/" + RT.get(clusterMap, tableKeyword) + "/<DB-NAME>";
	// DynamoDB params come from the settings (the peer keys), Cassandra params from the
	// cluster-map. A null query leaves the URI without "?". For example, user u and password p
	// give ...?user=u&password=p.
	Object query = ddb ? awsCredQueryParamsVar.invoke(args) : cassandraQueryParamsVar.invoke(clusterMap);
	return query == null ? uri : uri + "?" + query;
}
}
