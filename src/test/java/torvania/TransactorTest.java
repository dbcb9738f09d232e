/*
 * Runs the transactor on its own thread with ddb settings and a fresh table, then talks to it as a
 * peer over a messaging session. Admin commands go to the admin address, transactions to db-id.tx,
 * and notifications are read from db-id.notify. All tests share one transactor, storage and
 * session held in static fields, so each test uses its own database names; the restart test stops
 * and starts that same transactor. The helpers send an edn body and wait up to 30 seconds for the
 * reply, and index asks for an index and polls storage until root points to it.
 */
package torvania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import clojure.lang.IPersistentMap;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Var;
import java.nio.file.Files;
import java.nio.file.Path;
import org.apache.activemq.artemis.api.core.QueueConfiguration;
import org.apache.activemq.artemis.api.core.RoutingType;
import org.apache.activemq.artemis.api.core.client.ActiveMQClient;
import org.apache.activemq.artemis.api.core.client.ClientConsumer;
import org.apache.activemq.artemis.api.core.client.ClientMessage;
import org.apache.activemq.artemis.api.core.client.ClientRequestor;
import org.apache.activemq.artemis.api.core.client.ClientSession;
import org.apache.activemq.artemis.api.core.client.ClientSessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The transactor on the DynamoDB stand-in (bash stubs/start.sh ddb), run as the start runs it, and a peer. */
class TransactorTest {
static final Path pidFile = Path.of("target", "test-transactor.pid");
static final String table = "tx" + System.nanoTime();
/**
 * A heartbeat every 200 ms keeps the heartbeat test short, and :pid-file makes run write the
 * process id.
 */
static final Object props = RT.readString("{:protocol \"ddb\" :host \"127.0.0.1\" :port \"4335\" :aws-dynamodb-table \"" + table + "\""
	+ " :aws-dynamodb-region \"us-east-1\" :aws-dynamodb-override-endpoint \"http://127.0.0.1:8000\" :aws-access-key-id \"local\""
	+ " :aws-secret-key \"local\" :heartbeat-interval-msec \"200\" :pid-file \"" + pidFile + "\"}");
static Storage storage;
static Thread transactor;
static ClientSessionFactory factory;
static ClientSession session;

static Object edn(String s) {
	return RT.readString(s);
}

static Keyword key(String name) {
	return Keyword.intern(name);
}

/** Runs the transactor with the settings and waits for its first heartbeat. */
static void startTransactor() throws Exception {
	// run blocks until shutdown, so it gets its own thread.
	transactor = new Thread(() -> RT.var("torvania.transactor", "run").invoke(props, "test.properties"));
	transactor.start();
	// The first heartbeat under the storage key transactor is taken as the sign that the
	// transactor is ready for peers.
	while (storage.get("transactor") == null) {
		Thread.sleep(100);
	}
	factory = ActiveMQClient.createServerLocator("tcp://127.0.0.1:4335").createSessionFactory();
	session = factory.createSession();
	session.start();
}

/** Shuts the transactor down through the promise that the shutdown-hook delivers. */
static void stopTransactor() throws Exception {
	// The factory is closed first, so no session of this test is open when the transactor shuts
	// down. join waits at most 30 seconds.
	factory.close();
	RT.var("clojure.core", "deliver").invoke(RT.var("torvania.transactor", "shutdown-promise").deref(), "test is done");
	transactor.join(30000);
}

@BeforeAll
static void start() throws Exception {
	RT.var("clojure.core", "require").invoke(Symbol.intern("torvania.transactor"));
	storage = Storage.connect(transactor$run_STAR_.clusterMap(props));
	startTransactor();
}

@AfterAll
static void stop() throws Exception {
	stopTransactor();
}

static Object request(String address, Object body) throws Exception {
	ClientMessage message = session.createMessage(false);
	message.getBodyBuffer().writeBytes(Storage.encode(body));
	// Blocks for the reply for up to 30 seconds; Messaging.body decodes it.
	return Messaging.body(new ClientRequestor(session, address).request(message, 30000));
}

static Object admin(String command) throws Exception {
	return request("admin", edn(command));
}

static Object transact(Object dbId, String txData) throws Exception {
	return request(dbId + ".tx", RT.map(key("tx-data"), edn(txData)));
}

static Object startedDatabase(String name) throws Exception {
	Object dbId = RT.get(admin("[:create-database {:db-name \"" + name + "\"}]"), key("db-id"));
	assertEquals(key("running"), RT.get(admin("[:start-database \"" + dbId + "\"]"), key("status")));
	return dbId;
}

/** Asks for an index and waits until db-id/root points to it. */
static Object index(Object dbId) throws Exception {
	// request-index answers the t it indexes up to, and root changes to that t only after the
	// index has been stored.
	Object t = admin("[:request-index \"" + dbId + "\"]");
	while (!t.equals(storage.get(dbId + "/root"))) {
		Thread.sleep(50);
	}
	return storage.get(dbId + "/index/" + t);
}

@Test
void startWritesPidFileAndHeartbeat() throws Exception {
	assertEquals(ProcessHandle.current().pid() + "", Files.readString(pidFile).trim());
	Object heartbeat = storage.get("transactor");
	assertEquals("127.0.0.1:4335", RT.get(heartbeat, key("endpoint")));
	// After 600 ms, three heartbeat intervals, the overwritten value is gone and the stored
	// heartbeat equals the old one again.
	storage.put("transactor", "overwritten");
	Thread.sleep(600);
	assertEquals(heartbeat, storage.get("transactor"));
}

@Test
void adminCommandsKeepTheCatalog() throws Exception {
	Object created = admin("[:create-database {:db-name \"orders\"}]");
	Object dbId = RT.get(created, key("db-id"));
	// A repeated create answers the same map.
	assertEquals(created, admin("[:create-database {:db-name \"orders\"}]"));
	assertEquals(dbId, RT.get(storage.get("catalog"), "orders"));
	assertEquals(dbId, RT.get(admin("[:rename-database {:db-name \"orders\" :new-name \"sales\"}]"), key("db-id")));
	// After the rename, only sales is in the catalog, and it keeps the same id.
	assertEquals(edn("{\"sales\" \"" + dbId + "\"}"), RT.var("clojure.core", "select-keys").invoke(storage.get("catalog"), edn("[\"orders\" \"sales\"]")));
	Object started = admin("[:start-database \"" + dbId + "\"]");
	assertEquals(key("running"), RT.get(started, key("status")));
	assertEquals(started, admin("[:start-database \"" + dbId + "\"]"));
	admin("[:delete-database {:db-name \"sales\"}]");
	// A second delete of the same name still does not fail.
	assertFalse(RT.booleanCast(RT.get(admin("[:delete-database {:db-name \"sales\"}]"), key("failed"))));
	assertFalse(((IPersistentMap) storage.get("catalog")).containsKey("sales"));
	// Starting a deleted id answers :error, not :running.
	assertTrue(RT.get(admin("[:start-database \"" + dbId + "\"]"), key("error")) != null);
}

@Test
void adminCommandFailures() throws Exception {
	admin("[:create-database {:db-name \"taken\"}]");
	admin("[:create-database {:db-name \"other\"}]");
	// Each command must fail: a rename of an unknown name, a create without :db-name, a rename
	// onto a taken name, a delete without :db-name, an index for a database that was not started,
	// and an unknown command.
	for (String command : new String[]{"[:rename-database {:db-name \"nothing\" :new-name \"x\"}]", "[:create-database {}]",
			"[:rename-database {:db-name \"other\" :new-name \"taken\"}]", "[:delete-database {}]", "[:request-index \"not-started\"]", "[:frob]"}) {
		assertTrue(RT.get(admin(command), key("failed")) != null, command);
	}
	// The refused rename onto taken leaves other in the catalog.
	assertTrue(((IPersistentMap) storage.get("catalog")).containsKey("other"));
}

@Test
void transactionsAreAnsweredLoggedAndNotified() throws Exception {
	Object dbId = startedDatabase("pipeline");
	String queue = "listener-" + dbId;
	// A temporary multicast queue on the notify address gives this listener its own copy of every
	// notification.
	session.createQueue(QueueConfiguration.of(queue).setAddress(dbId + ".notify").setRoutingType(RoutingType.MULTICAST).setDurable(false).setTemporary(true));
	ClientConsumer listener = session.createConsumer(queue);
	Object answer = transact(dbId, "[[:db/add 1 :name \"ann\"] [:db/add 2 :name \"bob\"]]");
	// Each datom is [e a v t added], and both adds get t 1.
	assertEquals(edn("{:t 1 :tx-data [[1 :name \"ann\" 1 true] [2 :name \"bob\" 1 true]]}"), answer);
	assertEquals(answer, Messaging.body(listener.receive(10000)));
	assertEquals(edn("[1]"), storage.get(dbId + "/log"));
	assertEquals(RT.get(answer, key("tx-data")), RT.get(storage.get(dbId + "/log/1"), key("tx-data")));
	// The failed transactions take no t, since the retract after them gets t 2.
	assertTrue(RT.get(transact(dbId, "[[:db/add 3 :name \"cy\"] [:db/frob 1]]"), key("failed")) != null);
	assertTrue(RT.get(transact(dbId, "[[:db/add 3]]"), key("failed")) != null);
	assertEquals(2L, RT.get(transact(dbId, "[[:db/retract 2 :name \"bob\"]]"), key("t")));
	assertEquals(2L, RT.get(Messaging.body(listener.receive(10000)), key("t")));
}

@Test
void indexAppliesRetractsAndExcisions() throws Exception {
	Object dbId = startedDatabase("indexed");
	transact(dbId, "[[:db/add 1 :name \"ann\"] [:db/add 2 :name \"bob\"] [:db/add 2 :age 40]]");
	assertEquals(edn("[[1 :name \"ann\" 1 true] [2 :name \"bob\" 1 true] [2 :age 40 1 true]]"), index(dbId));
	transact(dbId, "[[:db/retract 2 :age 40]]");
	assertEquals(edn("[[1 :name \"ann\" 1 true] [2 :name \"bob\" 1 true]]"), index(dbId));
	transact(dbId, "[[:db/excise 1] [:db/add 2 :age 41]]");
	// At t 3 entity 1 is excised, and the retract at t 2 already dropped age 40. The index keeps
	// entity 2's name from t 1 and its new age from t 3.
	assertEquals(edn("[[2 :name \"bob\" 1 true] [2 :age 41 3 true]]"), index(dbId));
	// the excised entity leaves the log too, once the writer has rewritten it
	Thread.sleep(500);
	// The rewritten segment 1 keeps entity 2's datoms, including the age 40 that a later t
	// retracted; only entity 1 is gone.
	assertEquals(edn("[[2 :name \"bob\" 1 true] [2 :age 40 1 true]]"), RT.get(storage.get(dbId + "/log/1"), key("tx-data")));
}

@Test
void memoryThresholdStartsAnIndex() throws Exception {
	// The threshold of 2 is set only around this start and cleared afterwards, so later databases
	// in this class keep the default.
	System.setProperty("torvania.memoryIndexThreshold", "2");
	Object dbId;
	try {
		dbId = startedDatabase("threshold");
	} finally {
		System.clearProperty("torvania.memoryIndexThreshold");
	}
	transact(dbId, "[[:db/add 1 :name \"ann\"]]");
	transact(dbId, "[[:db/add 2 :name \"bob\"]]");
	// Polls for root at most 100 times, 50 ms apart.
	for (int i = 0; i < 100 && storage.get(dbId + "/root") == null; i++) {
		Thread.sleep(50);
	}
	// With the threshold at 2, the index is written up to t 2.
	assertEquals(2L, storage.get(dbId + "/root"));
}

@Test
void restartGoesOnFromTheIndexAndTheLog() throws Exception {
	Object dbId = startedDatabase("recovered");
	transact(dbId, "[[:db/add 1 :name \"ann\"] [:db/add 2 :name \"bob\"]]");
	index(dbId);
	transact(dbId, "[[:db/retract 2 :name \"bob\"] [:db/excise 1]]");
	Object heartbeat = storage.get("transactor");
	stopTransactor();
	// The old promise stays delivered, so a fresh one is bound before run starts again.
	RT.var("torvania.transactor", "shutdown-promise").bindRoot(RT.var("clojure.core", "promise").invoke());
	// Clearing the heartbeat makes startTransactor wait for the new transactor's heartbeat.
	storage.put("transactor", null);
	startTransactor();
	assertNotEquals(heartbeat, storage.get("transactor"));
	// create-database finds the name and answers the same id. start-database then rebuilds the
	// database from the index at t 1 and log segment 2.
	startedDatabase("recovered");
	// t goes on from the replayed log, so the next transaction gets 3, not 1.
	assertEquals(3L, RT.get(transact(dbId, "[[:db/add 3 :name \"cy\"]]"), key("t")));
	// The index at t 1 held entities 1 and 2. The retract and the excision at t 2 remove both,
	// leaving only the new datom.
	assertEquals(edn("[[3 :name \"cy\" 3 true]]"), index(dbId));
}
}
