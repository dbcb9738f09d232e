package torvania;

import clojure.lang.AFunction;
import clojure.lang.Keyword;
import clojure.lang.RT;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * (aws-cred-query-params settings): the query string that gives peers their AWS keys, or nil when
 * the settings give none.
 */
public final class transactor$aws_cred_query_params extends AFunction {
static final Keyword peerAccessKeyIdKeyword = Keyword.intern("aws-dynamodb-peer-access-key-id");
static final Keyword peerSecretKeyKeyword = Keyword.intern("aws-dynamodb-peer-secret-key");

public Object invoke(Object settings) {
	return query("aws_access_key_id", RT.get(settings, peerAccessKeyIdKeyword), "aws_secret_key", RT.get(settings, peerSecretKeyKeyword));
}

/** "name=value&..." of the pairs whose value is set, URL-encoded; null when none is. */
static String query(Object... pairs) {
	StringBuilder query = new StringBuilder();
	for (int i = 0; i < pairs.length; i += 2) {
		if (pairs[i + 1] != null) {
			query.append(query.length() == 0 ? "" : "&").append(pairs[i]).append('=')
				.append(URLEncoder.encode(pairs[i + 1].toString(), StandardCharsets.UTF_8));
		}
	}
	return query.length() == 0 ? null : query.toString();
}
}
