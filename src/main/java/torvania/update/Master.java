/*
 * Keeps the catalog of databases, a map from db-name to a random db-id string stored under the
 * storage key catalog, and the map running of started Database objects by db-id. Every catalog
 * command and start_database runs its body inside withSemaphore, so catalog reads and writes,
 * starts and stops happen one at a time. start_database calls through the torvania.update protocol
 * var, which reaches internal_start_database. That method rebuilds the database state from
 * storage, launches the workers and delivers the Database on a promise that start_database waits
 * on. The indexer closure later writes new indexes to the same storage keys that a start reads.
 */
package torvania.update;

import clojure.lang.AFunction;
import clojure.lang.Atom;
import clojure.lang.IDeref;
import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IPersistentSet;
import clojure.lang.IPersistentVector;
import clojure.lang.ISeq;
import clojure.lang.Keyword;
import clojure.lang.PersistentArrayMap;
import clojure.lang.PersistentHashSet;
import clojure.lang.PersistentVector;
import clojure.lang.RT;
import clojure.lang.Ref;
import clojure.lang.Util;
import clojure.lang.Var;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.function.Supplier;
import org.apache.activemq.artemis.api.core.client.ClientSession;
import org.apache.activemq.artemis.api.core.client.ClientSessionFactory;
import torvania.Messaging;
import torvania.Storage;

/**
 * The master: the catalog of databases (db-name to db-id, under the storage key catalog) and the
 * databases that run, started and stopped under the transactor semaphore.
 */
public final class Master implements IMaster, CatalogService {
static final Keyword dbNameKeyword = Keyword.intern("db-name");
static final Keyword newNameKeyword = Keyword.intern("new-name");
static final Keyword dbIdKeyword = Keyword.intern("db-id");
static final Keyword failedKeyword = Keyword.intern("failed");
static final Keyword statusKeyword = Keyword.intern("status");
static final Keyword errorKeyword = Keyword.intern("error");
static final Keyword tKeyword = Keyword.intern("t");
static final Keyword indexTKeyword = Keyword.intern("index-t");
static final Keyword indexKeyword = Keyword.intern("index");
static final Keyword newIndexKeyword = Keyword.intern("new-index");
static final Keyword memoryKeyword = Keyword.intern("memory");
static final Keyword exciseKeyword = Keyword.intern("excise");
static final Keyword excisedKeyword = Keyword.intern("excised");
static final Keyword txDataKeyword = Keyword.intern("tx-data");
/**
 * Clojure vars looked up once when the class loads. withSemaphore acquires through the first; the
 * second runs each worker and answers its Thread.
 */
static final Var acquireTransactorSemaphoreVar = RT.var("torvania.update", "acquire-transactor-semaphore");
static final Var backgroundVar = RT.var("torvania.update", "background");
/** The workers of a database, in the order they start. */
static final String[] workerNames = {"processor", "fressianer", "writer", "notify-fressianer", "block-notifier", "reader"};
/**
 * Handed to every worker as :block-threshold.
 */
static final long blockThreshold = 100;

final Storage storage;
final ClientSessionFactory session;
final IFn shutdownHook;
/**
 * One permit, so at most one catalog command or start holds it at a time. internal_start_database
 * and internal_stop_database take no permit themselves and rely on their caller holding it.
 */
final Semaphore semaphore = new Semaphore(1);
/**
 * A concurrent map, because get_database reads it without the semaphore while starts and stops
 * change it.
 */
final Map<Object, Database> running = new ConcurrentHashMap<>();

public Master(Storage storage, ClientSessionFactory session, IFn shutdownHook) {
	this.storage = storage;
	this.session = session;
	this.shutdownHook = shutdownHook;
}

/** What (with-semaphore semaphore body) does. */
<T> T withSemaphore(Supplier<T> body) {
	// Acquired before the try, so if acquiring throws, no permit is released that was never taken.
	acquireTransactorSemaphoreVar.invoke(semaphore);
	try {
		return body.get();
	} finally {
		// Released in finally, so a body that throws or returns a :failed map still frees the
		// permit.
		semaphore.release();
	}
}

IPersistentMap catalog() {
	Object catalog = storage.get("catalog");
	// An absent catalog reads as an empty map, so the first create-database works on fresh
	// storage.
	return catalog == null ? PersistentArrayMap.EMPTY : (IPersistentMap) catalog;
}

static Object failed(String message) {
	return RT.map(failedKeyword, message);
}

/**
 * Idempotent: an existing name answers its stored id without writing, and only a new name gets a
 * random UUID and a catalog write. Creating orders twice answers the same {:db-name :db-id} map
 * both times.
 */
public Object create_database(Object arg) {
	Object name = RT.get(arg, dbNameKeyword);
	if (name == null) {
		return failed("Missing :db-name");
	}
	// Reading, checking and writing the catalog in one semaphore hold stops two creates of the
	// same name through this master from storing two ids.
	return withSemaphore(() -> {
		IPersistentMap catalog = catalog();
		Object id = catalog.valAt(name);
		if (id == null) {
			id = UUID.randomUUID().toString();
			storage.put("catalog", catalog.assoc(name, id));
		}
		return RT.map(dbNameKeyword, name, dbIdKeyword, id);
	});
}

/**
 * Moves the id to the new key, so the database keeps its db-id, its storage keys and any running
 * workers.
 */
public Object rename_database(Object arg) {
	Object name = RT.get(arg, dbNameKeyword), newName = RT.get(arg, newNameKeyword);
	if (name == null || newName == null) {
		return failed("Missing :db-name or :new-name");
	}
	return withSemaphore(() -> {
		IPersistentMap catalog = catalog();
		Object id = catalog.valAt(name);
		if (id == null) {
			return failed("No database named " + name);
		}
		// Renaming a name to itself also fails here, because that name is already in the catalog.
		if (catalog.containsKey(newName)) {
			return failed("A database is named " + newName);
		}
		storage.put("catalog", catalog.without(name).assoc(newName, id));
		return RT.map(dbNameKeyword, newName, dbIdKeyword, id);
	});
}

/**
 * Always answers :status :deleted, also for a name not in the catalog, so a repeated delete does
 * not fail.
 */
public Object delete_database(Object arg) {
	Object name = RT.get(arg, dbNameKeyword);
	if (name == null) {
		return failed("Missing :db-name");
	}
	return withSemaphore(() -> {
		IPersistentMap catalog = catalog();
		Object id = catalog.valAt(name);
		if (id != null) {
			// The catalog entry goes first. The running database is then stopped through the
			// protocol var while the permit is still held, as IMaster asks of its internal
			// helpers.
			storage.put("catalog", catalog.without(name));
			RT.var("torvania.update", "internal-stop-database").invoke(this, id);
		}
		return RT.map(dbNameKeyword, name, statusKeyword, Keyword.intern("deleted"));
	});
}

public Object start_database(Object db_id) {
	return withSemaphore(() -> {
		// Looks for the id among the catalog's values, which scans every entry. An id whose name
		// was deleted gets :error rather than :failed.
		if (!((Map<?, ?>) catalog()).containsValue(db_id)) {
			return RT.map(errorKeyword, "Unknown database " + db_id);
		}
		// The check and the start share one semaphore hold, so two concurrent calls never start a
		// database twice.
		if (!running.containsKey(db_id)) {
			Object peerProm = RT.var("clojure.core", "promise").invoke();
			// The deref after this call blocks until internal-start-database delivers the
			// Database. If the call throws, the exception leaves before the deref, so the wait
			// cannot hang and finally still releases the permit.
			RT.var("torvania.update", "internal-start-database").invoke(this, db_id, peerProm);
			((IDeref) peerProm).deref();
		}
		return RT.map(dbIdKeyword, db_id, statusKeyword, Keyword.intern("running"));
	});
}

/**
 * Answers null for an id that is not running, and takes no semaphore.
 */
public Object get_database(Object db_id) {
	return running.get(db_id);
}

/**
 * Removes first, so get_database stops answering the database, then interrupts its workers and
 * closes its session. Answers the removed Database, or null when none ran.
 */
public Object internal_stop_database(Object db_id) {
	Database db = running.remove(db_id);
	if (db != null) {
		db.stop();
	}
	return db;
}

/** Rebuilds the database from its index and the log after it, then starts its workers. */
public Object internal_start_database(Object db_id, Object peer_prom) {
	// Checked exceptions are rethrown unchanged through sneakyThrow, since the interface method
	// declares none.
	try {
		// db-id/root holds the t of the latest index. Without it, the database starts from an
		// empty index with index-t 0.
		Object indexT = storage.get(db_id + "/root");
		Object index = indexT == null ? PersistentVector.EMPTY : storage.get(db_id + "/index/" + indexT);
		indexT = indexT == null ? 0L : indexT;
		// db-id/log lists the t of every log segment. Each segment sits at db-id/log/t and holds
		// :tx-data and :excise.
		Object log = storage.get(db_id + "/log");
		long t = RT.longCast(indexT);
		IPersistentVector memory = PersistentVector.EMPTY;
		IPersistentSet excise = PersistentHashSet.EMPTY;
		// Replays only segments newer than the index into memory and the excise set, and keeps the
		// highest t. With root 1 and log [1 2], only segment 2 is read and t becomes 2, so the
		// next transaction gets t 3.
		for (ISeq s = RT.seq(log); s != null; s = s.next()) {
			if (RT.longCast(s.first()) > RT.longCast(indexT)) {
				Object segment = storage.get(db_id + "/log/" + s.first());
				for (ISeq d = RT.seq(RT.get(segment, txDataKeyword)); d != null; d = d.next()) {
					memory = memory.cons(d.first());
				}
				for (ISeq e = RT.seq(RT.get(segment, exciseKeyword)); e != null; e = e.next()) {
					excise = (IPersistentSet) excise.cons(e.first());
				}
				t = Math.max(t, RT.longCast(s.first()));
			}
		}
		// The db value that the workers share; the indexer later reads its :index, :memory and
		// :excise.
		Ref dbRef = new Ref(RT.map(dbIdKeyword, db_id, tKeyword, t, indexTKeyword, indexT, indexKeyword, index,
			memoryKeyword, memory, exciseKeyword, excise));
		// Each database gets its own session, kept as :cs so that Database.stop closes it.
		ClientSession cs = session.createSession();
		// peers can send transactions as soon as start-database answers
		Messaging.anycastQueue(cs, db_id + ".tx");
		// Keyword and value pairs. They are passed in this order as trailing arguments to every
		// worker and also turned into the Database's map, so both see the same queue, ref and atom
		// objects. The priority queue that explicit_request_index fills is the one the workers
		// read. Only the unprocessed queue is bounded, by max-unprocessed-queue.
		Object[] options = {
			dbIdKeyword, db_id, Keyword.intern("session"), session, Keyword.intern("cs"), cs, Keyword.intern("olookup"), storage,
			Keyword.intern("log"), new Atom(log == null ? PersistentVector.EMPTY : log), Keyword.intern("db-ref"), dbRef,
			Keyword.intern("unprocessed-updates-queue"), new LinkedBlockingQueue<>(RT.intCast(RT.var("torvania.update", "max-unprocessed-queue").deref())),
			Keyword.intern("priority-updates-queue"), new LinkedBlockingQueue<>(), Keyword.intern("processed-updates-queue"), new LinkedBlockingQueue<>(),
			Keyword.intern("writer-queue"), new LinkedBlockingQueue<>(), Keyword.intern("fressian-for-notify-queue"), new LinkedBlockingQueue<>(),
			Keyword.intern("block-notify-queue"), new LinkedBlockingQueue<>(), Keyword.intern("index-sem"), new Semaphore(1),
			Keyword.intern("indexer"), indexer(db_id), Keyword.intern("requested-index-t-ref"), new Ref(indexT),
			Keyword.intern("t-now"), new Atom(t), Keyword.intern("block-threshold"), blockThreshold};
		List<Thread> workers = new ArrayList<>();
		// Each worker is started as (background worker-var shutdown-hook k1 v1 ...), in
		// workerNames order.
		for (String worker : workerNames) {
			workers.add((Thread) backgroundVar.applyTo(RT.listStar(RT.var("torvania.update", worker), shutdownHook, RT.seq(options))));
		}
		Database db = new Database(PersistentArrayMap.createAsIfByAssoc(options), workers);
		// Registered before the promise is delivered, so once start_database answers, get_database
		// finds the database.
		running.put(db_id, db);
		RT.var("clojure.core", "deliver").invoke(peer_prom, db);
		return db;
	} catch (Exception e) {
		throw Util.sneakyThrow(e);
	}
}

/**
 * The indexer of a database: (indexer db up-to-t) writes the facts as of up-to-t (adds and retracts
 * applied, excised entities dropped) as db-id/index/up-to-t, points db-id/root to it, and answers
 * {:new-index {:index-t :index} :excised}.
 */
IFn indexer(Object dbId) {
	// Facts are keyed by [e a v]. The LinkedHashMap keeps index datoms first, in their old order,
	// and appends new adds. A re-added fact keeps its old place but takes the newer datom.
	return new AFunction() {
		public Object invoke(Object db, Object upToT) {
			Map<Object, Object> facts = new LinkedHashMap<>();
			for (ISeq s = RT.seq(RT.get(db, indexKeyword)); s != null; s = s.next()) {
				facts.put(RT.vector(RT.nth(s.first(), 0), RT.nth(s.first(), 1), RT.nth(s.first(), 2)), s.first());
			}
			for (ISeq s = RT.seq(RT.get(db, memoryKeyword)); s != null; s = s.next()) {
				Object datom = s.first();
				// Datoms after up-to-t are left out of this index. Element 3 is the datom's t, and
				// element 4 says whether it adds or retracts.
				if (RT.longCast(RT.nth(datom, 3)) <= RT.longCast(upToT)) {
					Object fact = RT.vector(RT.nth(datom, 0), RT.nth(datom, 1), RT.nth(datom, 2));
					if (RT.booleanCast(RT.nth(datom, 4))) {
						facts.put(fact, datom);
					} else {
						// A retract drops the fact whatever t its add had. With [2 :age 40 1 true]
						// in the index and [2 :age 40 2 false] in memory, the fact leaves the
						// index.
						facts.remove(fact);
					}
				}
			}
			IPersistentSet excised = (IPersistentSet) RT.get(db, exciseKeyword);
			IPersistentVector index = PersistentVector.EMPTY;
			for (Object datom : facts.values()) {
				// Excision drops every datom whose entity, element 0, is in the set, including
				// datoms that came from the old index.
				if (!excised.contains(RT.nth(datom, 0))) {
					index = index.cons(datom);
				}
			}
			// The index is written before root, so root never names an index that is not yet
			// stored.
			storage.put(dbId + "/index/" + upToT, index);
			storage.put(dbId + "/root", upToT);
			return RT.map(newIndexKeyword, RT.map(indexTKeyword, upToT, indexKeyword, index), excisedKeyword, excised);
		}
	};
}
}
