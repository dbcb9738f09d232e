/*
 * Loads the Clojure namespace torvania.transactor when this class is first initialized. The static
 * initializer fills every field through initConstants, pushes thread bindings that carry this
 * class's loader, runs load and then pops those bindings. load switches to the namespace, runs
 * some setup function objects, asks maybe-require for two further namespaces, and then gives each
 * var its metadata and root value. For tprop->sysprop that root is a keyword-to-property-name map;
 * for the other vars it is a function object. All shared state is in public static fields that
 * initConstants writes and load reads, so initConstants must run first.
 */
package torvania;

import clojure.lang.AFn;
import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.Keyword;
import clojure.lang.LockingTransaction;
import clojure.lang.PersistentList;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Var;

import java.util.Arrays;

public class transactor__init {
/**
 * Each Var field is looked up once in initConstants and then dereferenced or rebound in load, so
 * it stays null until initConstants has run.
 */
public static Var inNsVar;
public static AFn transactorNsSymbol;
public static AFn clojureCoreNsSymbol;
public static Var warnOnReflectionVar;
public static Var maybeRequireVar;
public static AFn transactorExtSymbol;
public static AFn lifecycleExtSymbol;
public static Var awsCredsVar;
public static Keyword columnKeyword;
public static Object columnValue;
public static Keyword arglistsKeyword;
public static Object awsCredsArglists;
public static AFn awsCredsMeta;
public static Var startLifecycleVar;
public static Object startLifecycleArglists;
public static AFn startLifecycleMeta;
public static Var tpropToSyspropVar;
public static AFn tpropToSyspropMeta;
public static Keyword writeConcurrencyKeyword;
public static Keyword readConcurrencyKeyword;
public static Keyword objectCacheMaxKeyword;
public static Keyword memcachedKeyword;
public static Keyword metricsCallbackKeyword;
public static Keyword memoryIndexThresholdKeyword;
public static Keyword heartbeatIntervalMsecKeyword;
public static Keyword memoryIndexMaxKeyword;
public static Keyword pidFileKeyword;
/**
 * load binds this same map object as the root of tprop->sysprop, so the field and the var share
 * one value.
 */
public static AFn propertyNameMap;
public static Var convertPropsVar;
public static Object convertPropsArglists;
public static AFn convertPropsMeta;
public static Var ensureArgsVar;
public static Object ensureArgsArglists;
public static AFn ensureArgsMeta;
public static Var supportedProtocolVar;
public static Object supportedProtocolArglists;
public static AFn supportedProtocolMeta;
public static Var awsCredQueryParamsVar;
public static Object awsCredQueryParamsArglists;
public static AFn awsCredQueryParamsMeta;
public static Var cassandraQueryParamsVar;
public static Object cassandraQueryParamsArglists;
public static AFn cassandraQueryParamsMeta;
public static Var connectionUriVar;
public static Object connectionUriArglists;
public static AFn connectionUriMeta;
public static Var connectionUriMessageVar;
public static Object connectionUriMessageArglists;
public static AFn connectionUriMessageMeta;
public static Var runStarVar;
public static Object runStarArglists;
public static AFn runStarMeta;
public static Var runVar;
public static Object runArglists;
public static AFn runMeta;
static {
	// initConstants goes first because load and the pushNSandLoader call after it read the fields
	// it fills.
	try {
		initConstants();
		// The pushed thread bindings include one for the loader of this class, so code run inside
		// load resolves classes through it; the push must be matched by exactly one pop.
		clojure.lang.Compiler.pushNSandLoader(Class.forName("torvania.transactor__init").getClassLoader());
		try {
			load();
		} finally {
			// Popping in finally means a failed load still removes the pushed bindings from the
			// initializing thread, which may go on to run other code.
			Var.popThreadBindings();
		}
	} catch (Throwable t) {
		// A static initializer cannot throw checked exceptions, so sneakyThrow hides t's type from
		// javac; the JVM still wraps any non-Error throwable in an ExceptionInInitializerError.
		throw sneakyThrow(t);
	}
}
/**
 * Order matters only for code that runs during load itself. Every var already exists after
 * initConstants, but a var called before its bindRoot below still has no root.
 */
public static void load() throws Exception { {
	// in-ns makes torvania.transactor the current namespace for the rest of the load.
	IFn inNs = (IFn)(inNsVar.getRawRoot());
	inNs.invoke(transactorNsSymbol);
}
	{
		// Runs before the STM transaction and before any var below is bound; the return value is
		// not used.
		new transactor$loading__4910__auto__().invoke();
		// Both symbols are fixed in initConstants, so this test is always true and the transaction
		// always runs.
		if (!transactorNsSymbol.equals(clojureCoreNsSymbol)) {
			// The function object runs inside a Clojure STM transaction on this thread, and its
			// result is discarded.
			LockingTransaction.runInTransaction(new transactor$fn__9167());
		}
	}
	// Var.set changes only a thread-local binding and throws if this thread has none. It depends
	// on the bindings pushed in the static initializer, and the pop in its finally block undoes
	// the change.
	warnOnReflectionVar.set(Boolean.TRUE);
	{
		// If torvania.require has not been loaded, this var has no root and the invoke below
		// fails, so that namespace is a precondition of loading this one.
		IFn maybeRequire = (IFn)(maybeRequireVar.getRawRoot());
		// Both namespace symbols go to maybe-require in one call, before any var of this namespace
		// gets its root.
		maybeRequire.invoke(transactorExtSymbol, lifecycleExtSymbol);
	}
	{
		// Each block sets the metadata first and binds the root second, so the arglists and column
		// are present by the time the var becomes callable.
		Var target = transactor__init.awsCredsVar;
		target.setMeta((IPersistentMap)awsCredsMeta);
		target.bindRoot(new transactor$aws_creds());
	}
	{
		Var target = transactor__init.startLifecycleVar;
		target.setMeta((IPersistentMap)startLifecycleMeta);
		target.bindRoot(new transactor$start_lifecycle());
	}
	{
		Var target = transactor__init.tpropToSyspropVar;
		target.setMeta((IPersistentMap)tpropToSyspropMeta);
		// The root is the map itself, not a function. Calling it looks up a key: :pid-file gives
		// "torvania.pidFile", and a key that is not in the map gives null.
		target.bindRoot(propertyNameMap);
	}
	{
		// Bound after tprop->sysprop, so the map root is already in place if this function is
		// called during the rest of load.
		Var target = transactor__init.convertPropsVar;
		target.setMeta((IPersistentMap)convertPropsMeta);
		target.bindRoot(new transactor$convert_transactor_props_to_system_props());
	}
	{
		Var target = transactor__init.ensureArgsVar;
		target.setMeta((IPersistentMap)ensureArgsMeta);
		target.bindRoot(new transactor$ensure_args());
	}
	// When this runs, the vars from aws-creds through ensure-args have roots. supported-protocol?
	// and every var after it are still unbound.
	new transactor$fn__9566().invoke();
	{
		Var target = transactor__init.supportedProtocolVar;
		target.setMeta((IPersistentMap)supportedProtocolMeta);
		target.bindRoot(new transactor$supported_protocol_QMARK_());
	}
	{
		Var target = transactor__init.awsCredQueryParamsVar;
		target.setMeta((IPersistentMap)awsCredQueryParamsMeta);
		target.bindRoot(new transactor$aws_cred_query_params());
	}
	{
		Var target = transactor__init.cassandraQueryParamsVar;
		target.setMeta((IPersistentMap)cassandraQueryParamsMeta);
		target.bindRoot(new transactor$cassandra_query_params());
	}
	{
		Var target = transactor__init.connectionUriVar;
		target.setMeta((IPersistentMap)connectionUriMeta);
		target.bindRoot(new transactor$connection_uri());
	}
	{
		Var target = transactor__init.connectionUriMessageVar;
		target.setMeta((IPersistentMap)connectionUriMessageMeta);
		target.bindRoot(new transactor$connection_uri_message());
	}
	{
		// run* is bound before run. This matters only if run is invoked while load is still going.
		Var target = transactor__init.runStarVar;
		target.setMeta((IPersistentMap)runStarMeta);
		target.bindRoot(new transactor$run_STAR_());
	}
	{
		Var target = transactor__init.runVar;
		target.setMeta((IPersistentMap)runMeta);
		target.bindRoot(new transactor$run());
	}
}
/**
 * Fills every static field and must finish before load. It builds only values (vars, symbols,
 * keywords, maps and lists) and calls no torvania code.
 */
public static void initConstants() {
	// RT.var finds or creates the namespace and interns the var in it, so the Var object exists
	// even while it has no root.
	inNsVar = ((Var)(RT.var("clojure.core", "in-ns")));
	// A null namespace argument makes the symbol unqualified, so it names the namespace
	// torvania.transactor itself.
	transactorNsSymbol = ((AFn)(Object)(Symbol.intern((String)null, "torvania.transactor")));
	clojureCoreNsSymbol = ((AFn)(Object)(Symbol.intern((String)null, "clojure.core")));
	warnOnReflectionVar = ((Var)(RT.var("clojure.core", "*warn-on-reflection*")));
	// The var is created here if needed, but it gets its root only from torvania.require.
	maybeRequireVar = ((Var)(RT.var("torvania.require", "maybe-require")));
	transactorExtSymbol = ((AFn)(Object)(Symbol.intern((String)null, "torvania.transactor-ext")));
	lifecycleExtSymbol = ((AFn)(Object)(Symbol.intern((String)null, "torvania.lifecycle-ext")));
	awsCredsVar = ((Var)(RT.var("torvania.transactor", "aws-creds")));
	columnKeyword = ((Keyword)(RT.keyword((String)null, "column")));
	columnValue = 1;
	arglistsKeyword = ((Keyword)(RT.keyword((String)null, "arglists")));
	awsCredsArglists = PersistentList.create(Arrays.asList(RT.vector(Symbol.intern((String)null, "ak"), Symbol.intern((String)null, "sk"))));
	// Worked value: awsCredsMeta is {:arglists ([ak sk]) :column 1}, which records a single
	// two-argument arity.
	awsCredsMeta = ((AFn)(Object)(RT.map(((Keyword)(RT.keyword((String)null, "arglists"))), PersistentList.create(Arrays.asList(RT.vector(Symbol.intern((String)null, "ak"), Symbol.intern((String)null, "sk")))), ((Keyword)(RT.keyword((String)null, "column"))), 1)));
	startLifecycleVar = ((Var)(RT.var("torvania.transactor", "start-lifecycle")));
	// The one arglist holds one map, {:keys [cluster-map master-endpoint process td status]}, so
	// start-lifecycle is documented as taking a single map argument that is destructured by those
	// five keys.
	startLifecycleArglists = PersistentList.create(Arrays.asList(RT.vector(new Object[]{RT.map(((Keyword)(RT.keyword((String)null, "keys"))), RT.vector(new Object[]{Symbol.intern((String)null, "cluster-map"), Symbol.intern((String)null, "master-endpoint"), Symbol.intern((String)null, "process"), Symbol.intern((String)null, "td"), Symbol.intern((String)null, "status")}))})));
	startLifecycleMeta = ((AFn)(Object)(RT.map(((Keyword)(RT.keyword((String)null, "arglists"))), PersistentList.create(Arrays.asList(RT.vector(new Object[]{RT.map(((Keyword)(RT.keyword((String)null, "keys"))), RT.vector(new Object[]{Symbol.intern((String)null, "cluster-map"), Symbol.intern((String)null, "master-endpoint"), Symbol.intern((String)null, "process"), Symbol.intern((String)null, "td"), Symbol.intern((String)null, "status")}))}))), ((Keyword)(RT.keyword((String)null, "column"))), 1)));
	tpropToSyspropVar = ((Var)(RT.var("torvania.transactor", "tprop->sysprop")));
	// This metadata has :column but no :arglists, because the root bound in load is a map and not
	// a function.
	tpropToSyspropMeta = ((AFn)(Object)(RT.map(((Keyword)(RT.keyword((String)null, "column"))), 1)));
	// RT.keyword interns keywords, so the keys of propertyNameMap are the very objects held in
	// these fields.
	writeConcurrencyKeyword = ((Keyword)(RT.keyword((String)null, "write-concurrency")));
	readConcurrencyKeyword = ((Keyword)(RT.keyword((String)null, "read-concurrency")));
	objectCacheMaxKeyword = ((Keyword)(RT.keyword((String)null, "object-cache-max")));
	// The memcached key is the only entry whose property name does not follow its keyword:
	// :memcached maps to torvania.memcachedServers. The map holds nine entries and has no
	// duplicate keys.
	memcachedKeyword = ((Keyword)(RT.keyword((String)null, "memcached")));
	metricsCallbackKeyword = ((Keyword)(RT.keyword((String)null, "metrics-callback")));
	memoryIndexThresholdKeyword = ((Keyword)(RT.keyword((String)null, "memory-index-threshold")));
	heartbeatIntervalMsecKeyword = ((Keyword)(RT.keyword((String)null, "heartbeat-interval-msec")));
	memoryIndexMaxKeyword = ((Keyword)(RT.keyword((String)null, "memory-index-max")));
	pidFileKeyword = ((Keyword)(RT.keyword((String)null, "pid-file")));
	// transactor property keyword -> Java system property name
	propertyNameMap = ((AFn)(Object)(RT.map(((Keyword)(RT.keyword((String)null, "write-concurrency"))), "torvania.writeConcurrency", ((Keyword)(RT.keyword((String)null, "read-concurrency"))), "torvania.readConcurrency", ((Keyword)(RT.keyword((String)null, "object-cache-max"))), "torvania.objectCacheMax", ((Keyword)(RT.keyword((String)null, "memcached"))), "torvania.memcachedServers", ((Keyword)(RT.keyword((String)null, "metrics-callback"))), "torvania.metricsCallback", ((Keyword)(RT.keyword((String)null, "memory-index-threshold"))), "torvania.memoryIndexThreshold", ((Keyword)(RT.keyword((String)null, "heartbeat-interval-msec"))), "torvania.heartbeatIntervalMsec", ((Keyword)(RT.keyword((String)null, "memory-index-max"))), "torvania.memoryIndexMax", ((Keyword)(RT.keyword((String)null, "pid-file"))), "torvania.pidFile")));
	convertPropsVar = ((Var)(RT.var("torvania.transactor", "convert-transactor-props-to-system-props")));
	convertPropsArglists = PersistentList.create(Arrays.asList(RT.vector(Symbol.intern((String)null, "props"))));
	convertPropsMeta = ((AFn)(Object)(RT.map(((Keyword)(RT.keyword((String)null, "arglists"))), PersistentList.create(Arrays.asList(RT.vector(Symbol.intern((String)null, "props")))), ((Keyword)(RT.keyword((String)null, "column"))), 1)));
	ensureArgsVar = ((Var)(RT.var("torvania.transactor", "ensure-args")));
	ensureArgsArglists = PersistentList.create(Arrays.asList(RT.vector(Symbol.intern((String)null, "props"), Symbol.intern((String)null, "propsfile"))));
	ensureArgsMeta = ((AFn)(Object)(RT.map(((Keyword)(RT.keyword((String)null, "arglists"))), PersistentList.create(Arrays.asList(RT.vector(Symbol.intern((String)null, "props"), Symbol.intern((String)null, "propsfile")))), ((Keyword)(RT.keyword((String)null, "column"))), 1)));
	supportedProtocolVar = ((Var)(RT.var("torvania.transactor", "supported-protocol?")));
	supportedProtocolArglists = PersistentList.create(Arrays.asList(RT.vector(Symbol.intern((String)null, "protocol"))));
	supportedProtocolMeta = ((AFn)(Object)(RT.map(((Keyword)(RT.keyword((String)null, "arglists"))), PersistentList.create(Arrays.asList(RT.vector(Symbol.intern((String)null, "protocol")))), ((Keyword)(RT.keyword((String)null, "column"))), 1)));
	awsCredQueryParamsVar = ((Var)(RT.var("torvania.transactor", "aws-cred-query-params")));
	// The arglist is a single map binding form. It binds access-key-id from
	// :aws-dynamodb-peer-access-key-id and secret-key from :aws-dynamodb-peer-secret-key.
	awsCredQueryParamsArglists = PersistentList.create(Arrays.asList(RT.vector(RT.map(Symbol.intern((String)null, "access-key-id"), ((Keyword)(RT.keyword((String)null, "aws-dynamodb-peer-access-key-id"))), Symbol.intern((String)null, "secret-key"), ((Keyword)(RT.keyword((String)null, "aws-dynamodb-peer-secret-key")))))));
	awsCredQueryParamsMeta = ((AFn)(Object)(RT.map(((Keyword)(RT.keyword((String)null, "arglists"))), PersistentList.create(Arrays.asList(RT.vector(RT.map(Symbol.intern((String)null, "access-key-id"), ((Keyword)(RT.keyword((String)null, "aws-dynamodb-peer-access-key-id"))), Symbol.intern((String)null, "secret-key"), ((Keyword)(RT.keyword((String)null, "aws-dynamodb-peer-secret-key"))))))), ((Keyword)(RT.keyword((String)null, "column"))), 1)));
	cassandraQueryParamsVar = ((Var)(RT.var("torvania.transactor", "cassandra-query-params")));
	cassandraQueryParamsArglists = PersistentList.create(Arrays.asList(RT.vector(Symbol.intern((String)null, "cluster-map"))));
	cassandraQueryParamsMeta = ((AFn)(Object)(RT.map(((Keyword)(RT.keyword((String)null, "arglists"))), PersistentList.create(Arrays.asList(RT.vector(Symbol.intern((String)null, "cluster-map")))), ((Keyword)(RT.keyword((String)null, "column"))), 1)));
	connectionUriVar = ((Var)(RT.var("torvania.transactor", "connection-uri")));
	// connection-uri and connection-uri-message are given the same arglist, [cluster-map args].
	connectionUriArglists = PersistentList.create(Arrays.asList(RT.vector(Symbol.intern((String)null, "cluster-map"), Symbol.intern((String)null, "args"))));
	connectionUriMeta = ((AFn)(Object)(RT.map(((Keyword)(RT.keyword((String)null, "arglists"))), PersistentList.create(Arrays.asList(RT.vector(Symbol.intern((String)null, "cluster-map"), Symbol.intern((String)null, "args")))), ((Keyword)(RT.keyword((String)null, "column"))), 1)));
	connectionUriMessageVar = ((Var)(RT.var("torvania.transactor", "connection-uri-message")));
	connectionUriMessageArglists = PersistentList.create(Arrays.asList(RT.vector(Symbol.intern((String)null, "cluster-map"), Symbol.intern((String)null, "args"))));
	connectionUriMessageMeta = ((AFn)(Object)(RT.map(((Keyword)(RT.keyword((String)null, "arglists"))), PersistentList.create(Arrays.asList(RT.vector(Symbol.intern((String)null, "cluster-map"), Symbol.intern((String)null, "args")))), ((Keyword)(RT.keyword((String)null, "column"))), 1)));
	runStarVar = ((Var)(RT.var("torvania.transactor", "run*")));
	runStarArglists = PersistentList.create(Arrays.asList(RT.vector(Symbol.intern((String)null, "args"))));
	runStarMeta = ((AFn)(Object)(RT.map(((Keyword)(RT.keyword((String)null, "arglists"))), PersistentList.create(Arrays.asList(RT.vector(Symbol.intern((String)null, "args")))), ((Keyword)(RT.keyword((String)null, "column"))), 1)));
	runVar = ((Var)(RT.var("torvania.transactor", "run")));
	// run is documented with the same [props propsfile] arglist as ensure-args, while run* takes
	// the single [args].
	runArglists = PersistentList.create(Arrays.asList(RT.vector(Symbol.intern((String)null, "props"), Symbol.intern((String)null, "propsfile"))));
	runMeta = ((AFn)(Object)(RT.map(((Keyword)(RT.keyword((String)null, "arglists"))), PersistentList.create(Arrays.asList(RT.vector(Symbol.intern((String)null, "props"), Symbol.intern((String)null, "propsfile")))), ((Keyword)(RT.keyword((String)null, "column"))), 1)));
}
/**
 * T is inferred as RuntimeException at the call site, so javac sees no checked exception. The cast
 * is erased at run time, so t itself is thrown unchanged, and the RuntimeException return type
 * lets the caller write throw sneakyThrow(t).
 */
@SuppressWarnings({ "unchecked" })
private static<T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
	throw (T) t;
}
}
