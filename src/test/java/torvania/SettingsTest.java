/*
 * Checks how the transactor treats its settings. run refuses incomplete or unsupported settings
 * with an IllegalArgumentException naming the settings file. Selected keys become system
 * properties, and the connection URI for peers is built from the settings for the ddb and cass
 * protocols. Settings maps are read from edn strings, and call applies a torvania.transactor var
 * to the given arguments.
 */
package torvania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import clojure.lang.RT;
import clojure.lang.Symbol;
import com.amazonaws.auth.AWSCredentials;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SettingsTest {
/**
 * Complete ddb settings; each test removes, overrides or adds keys starting from here.
 */
static final String ddb = "{:protocol \"ddb\" :host \"127.0.0.1\" :port \"4334\" :aws-dynamodb-table \"tx\" :aws-dynamodb-region \"us-east-1\"}";
static final String cass = "{:protocol \"cass\" :host \"127.0.0.1\" :port \"4334\" :cassandra-table \"ks.tx\" :cassandra-host \"10.0.0.9\"}";

@BeforeAll
static void load() {
	RT.var("clojure.core", "require").invoke(Symbol.intern("torvania.transactor"));
}

static Object call(String name, Object... args) {
	return RT.var("torvania.transactor", name).applyTo(RT.seq(args));
}

/**
 * Merges extra key and value pairs over the base map. A pair with nil keeps the key but gives it a
 * nil value, which the checks treat as missing.
 */
static Object settings(String edn, String... more) {
	return RT.var("clojure.core", "merge").invoke(RT.readString(edn), RT.readString("{" + String.join(" ", more) + "}"));
}

/**
 * Runs the transactor with the settings and answers the refusal message; every message names the
 * file tx.properties.
 */
static String refusal(Object settings) {
	return assertThrows(IllegalArgumentException.class, () -> call("run", settings, "tx.properties")).getMessage();
}

@Test
void ensureArgsRefusesMissingKeysAndUnsupportedProtocols() {
	assertEquals("Missing host in settings file tx.properties", refusal(RT.var("clojure.core", "dissoc").invoke(RT.readString(ddb), RT.keyword(null, "host"))));
	// A protocol that is present but unsupported is reported differently from a missing one.
	assertEquals("Unsupported protocol mem in settings file tx.properties", refusal(settings(ddb, ":protocol \"mem\"")));
	assertEquals("Missing protocol in settings file tx.properties", refusal(settings(ddb, ":protocol nil")));
	assertEquals("Missing aws-dynamodb-region in settings file tx.properties", refusal(settings(ddb, ":aws-dynamodb-region nil")));
	assertEquals("Missing cassandra-table in settings file tx.properties", refusal(settings(cass, ":cassandra-table nil")));
	// Complete settings pass and are answered unchanged.
	assertEquals(RT.readString(cass), call("ensure-args", RT.readString(cass), "tx.properties"));
}

@Test
void settingsOfTpropToSyspropBecomeSystemProperties() {
	// Only the settings that tprop->sysprop knows become system properties, under a torvania.
	// prefix in camel case. So :memory-index-threshold becomes torvania.memoryIndexThreshold,
	// while :host becomes no property at all.
	call("convert-transactor-props-to-system-props", settings(ddb, ":memory-index-threshold \"32\" :pid-file \"tx.pid\""));
	assertEquals("32", System.getProperty("torvania.memoryIndexThreshold"));
	assertEquals("tx.pid", System.getProperty("torvania.pidFile"));
	assertNull(System.getProperty("torvania.host"));
	assertNull(System.getProperty("host"));
}

@Test
void connectionUriOfDdbGivesPeersTheirKeys() {
	Object clusterMap = transactor$run_STAR_.clusterMap(RT.readString(ddb));
	assertEquals("torvania:ddb://us-east-1/tx/<DB-NAME>", call("connection-uri", clusterMap, RT.readString(ddb)));
	Object withKeys = settings(ddb, ":aws-dynamodb-peer-access-key-id \"AK\" :aws-dynamodb-peer-secret-key \"s/k+1\" :aws-secret-key \"own\"");
	// Only the peer key pair goes into the URI, url-encoded, so s/k+1 becomes s%2Fk%2B1. The
	// transactor's own :aws-secret-key stays out.
	assertEquals("System started torvania:ddb://us-east-1/tx/<DB-NAME>?aws_access_key_id=AK&aws_secret_key=s%2Fk%2B1",
		call("connection-uri-message", transactor$run_STAR_.clusterMap(withKeys), withKeys));
	AWSCredentials creds = (AWSCredentials) call("aws-creds", "AK", "SK");
	assertEquals("AK:SK", creds.getAWSAccessKeyId() + ":" + creds.getAWSSecretKey());
}

@Test
void connectionUriOfCassGivesPeersUserAndPassword() {
	// Without :cassandra-port the URI uses port 9042, and with null settings no user or password
	// is added.
	assertEquals("torvania:cass://10.0.0.9:9042/ks.tx/<DB-NAME>", call("connection-uri", transactor$run_STAR_.clusterMap(RT.readString(cass)), null));
	Object withUser = settings(cass, ":cassandra-port \"9142\" :cassandra-user \"tor\" :cassandra-password \"p&w\"");
	// The & in the password is encoded as %26, so it cannot split the query string.
	assertEquals("torvania:cass://10.0.0.9:9142/ks.tx/<DB-NAME>?user=tor&password=p%26w", call("connection-uri", transactor$run_STAR_.clusterMap(withUser), withUser));
}
}
