/*
 * Round-trips one Clojure value through Storage.connect for the ddb and cass protocols. What is
 * put under a key must come back equal, and a key never written must read as null.
 */
package torvania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import clojure.lang.RT;
import clojure.lang.Symbol;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Needs the stand-ins: bash stubs/start.sh */
class StorageTest {
/**
 * Mixes numbers, keywords, strings, booleans, a vector, a set and a list, so each kind must
 * survive encoding.
 */
static final Object value = RT.readString("{:t 3 :tx-data [[1 :name \"ann\" 3 true]] :excise #{7} :list (1 2)}");

@BeforeAll
static void load() {
	RT.var("clojure.core", "require").invoke(Symbol.intern("torvania.transactor"));
}

static void roundTrip(Storage storage) {
	storage.put("db/log/3", value);
	assertEquals(value, storage.get("db/log/3"));
	// A vector equals any sequential collection of the same items, so this passes whether the list
	// comes back as a list or a vector.
	assertEquals(RT.readString("[1 2]"), RT.get(storage.get("db/log/3"), RT.keyword(null, "list")));
	assertNull(storage.get("db/log/4"));
}

@Test
void dynamoDbOnAFreshTable() {
	// The nanoTime suffix gives every run a fresh table, so no earlier data can answer the reads.
	roundTrip(Storage.connect(RT.readString("{:protocol :ddb :table \"t" + System.nanoTime() + "\" :region \"us-east-1\""
		+ " :endpoint \"http://127.0.0.1:8000\" :access-key-id \"local\" :secret-key \"local\"}")));
}

@Test
void cassandraOnAFreshKeyspace() {
	roundTrip(Storage.connect(RT.readString("{:protocol :cass :host \"127.0.0.1\" :port \"9042\" :table \"k" + System.nanoTime() + ".tx\"}")));
}
}
