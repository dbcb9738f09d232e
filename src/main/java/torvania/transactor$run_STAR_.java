/*
 * Starts a transactor. It derives the storage cluster-map from the settings, connects storage and
 * starts an embedded Artemis server that accepts TCP on host:port. It then gives the master a
 * session factory and a shutdown-hook, and starts the heartbeat lifecycle. The calling thread
 * blocks on shutdown-promise until the hook delivers a cause. It then stops the heartbeat, the
 * session factory and the server, in that order, and returns the cause.
 */
package torvania;

import clojure.lang.AFunction;
import clojure.lang.Atom;
import clojure.lang.IDeref;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import org.apache.activemq.artemis.api.core.SimpleString;
import org.apache.activemq.artemis.api.core.client.ActiveMQClient;
import org.apache.activemq.artemis.api.core.client.ClientSessionFactory;
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.JournalType;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.core.settings.impl.AddressSettings;

/**
 * (run* args): connects the storage, starts messaging at host:port, creates the master and the
 * lifecycle, prints the started line, then waits until the shutdown-hook is called.
 */
public final class transactor$run_STAR_ extends AFunction {
static final Keyword protocolKeyword = Keyword.intern("protocol");
static final Keyword hostKeyword = Keyword.intern("host");
static final Keyword portKeyword = Keyword.intern("port");
static final Keyword tableKeyword = Keyword.intern("table");
static final Var promiseVar = RT.var("torvania.transactor", "shutdown-promise");
static final Var deliverVar = RT.var("clojure.core", "deliver");
static final Var createMasterVar = RT.var("torvania.update", "create-master");
static final Var startLifecycleVar = RT.var("torvania.transactor", "start-lifecycle");
static final Var connectionUriMessageVar = RT.var("torvania.transactor", "connection-uri-message");

public Object invoke(Object args) {
	try {
		Object clusterMap = clusterMap(args);
		Storage storage = Storage.connect(clusterMap);
		// The same host:port string serves as the server acceptor and the client locator, and it
		// goes into the heartbeat as the master endpoint.
		String endpoint = RT.get(args, hostKeyword) + ":" + RT.get(args, portKeyword);
		EmbeddedActiveMQ server = new EmbeddedActiveMQ();
		// Messages are not persisted and security is off. Every address (#) routes undeliverable
		// messages to DLQ and expired ones to ExpiryQueue.
		server.setConfiguration(new ConfigurationImpl().setPersistenceEnabled(false).setSecurityEnabled(false)
			.setJMXManagementEnabled(false).setJournalType(JournalType.NIO)
			.addAddressSetting("#", new AddressSettings().setDeadLetterAddress(SimpleString.of("DLQ")).setExpiryAddress(SimpleString.of("ExpiryQueue")))
			.addAcceptorConfiguration("tcp", "tcp://" + endpoint));
		server.start();
		// The client connects to the server started just above in this process, so server.start()
		// must come first.
		ClientSessionFactory session = ActiveMQClient.createServerLocator("tcp://" + endpoint).createSessionFactory();
		// The promise is read once, and the hook closes over this instance, which is the one deref
		// waits on below.
		Object shutdownPromise = promiseVar.deref();
		AFunction shutdownHook = new AFunction() {
			public Object invoke(Object cause) {
				return deliverVar.invoke(shutdownPromise, cause);
			}
		};
		// create-master takes keyword-value pairs. The admin queue exists by the time it returns.
		createMasterVar.invoke(Keyword.intern("storage"), storage, Keyword.intern("session"), session, Keyword.intern("shutdown-hook"), shutdownHook);
		// A random UUID is this run's td. status starts nil and is set to :running once the first
		// heartbeat has been written.
		Object lifecycle = startLifecycleVar.invoke(RT.map(Keyword.intern("cluster-map"), clusterMap, Keyword.intern("master-endpoint"), endpoint,
			Keyword.intern("process"), server, Keyword.intern("td"), UUID.randomUUID().toString(), Keyword.intern("status"), new Atom(null)));
		// The pid file is written only when the torvania.pidFile system property is set.
		String pidFile = System.getProperty("torvania.pidFile");
		if (pidFile != null) {
			Files.writeString(Path.of(pidFile), ProcessHandle.current().pid() + "\n");
		}
		System.out.println(connectionUriMessageVar.invoke(clusterMap, args));
		// Blocks until the hook delivers. A promise keeps only the first delivery, so later
		// failures do not replace the cause.
		Object cause = ((IDeref) shutdownPromise).deref();
		System.err.println("Transactor shut down: " + cause);
		if (cause instanceof Throwable) {
			((Throwable) cause).printStackTrace();
		}
		// no heartbeat once shut down
		((ExecutorService) lifecycle).shutdownNow();
		session.close();
		server.stop();
		return cause;
	} catch (Exception e) {
		throw Util.sneakyThrow(e);
	}
}

/** The storage part of the settings. */
static Object clusterMap(Object args) {
	// Here :protocol is the raw setting string. The map built here uses the keywords :ddb or
	// :cass, which Storage and connection-uri compare against. Any value other than "ddb" gives
	// the Cassandra map.
	if ("ddb".equals(RT.get(args, protocolKeyword))) {
		return RT.map(protocolKeyword, Keyword.intern("ddb"), tableKeyword, setting(args, "aws-dynamodb-table"),
			Keyword.intern("region"), setting(args, "aws-dynamodb-region"), Keyword.intern("endpoint"), setting(args, "aws-dynamodb-override-endpoint"),
			Keyword.intern("access-key-id"), setting(args, "aws-access-key-id"), Keyword.intern("secret-key"), setting(args, "aws-secret-key"));
	}
	// cassandra-port defaults to the string "9042", which Storage later parses.
	Object port = setting(args, "cassandra-port");
	return RT.map(protocolKeyword, Keyword.intern("cass"), hostKeyword, setting(args, "cassandra-host"), portKeyword, port == null ? "9042" : port,
		tableKeyword, setting(args, "cassandra-table"), Keyword.intern("datacenter"), setting(args, "cassandra-datacenter"),
		Keyword.intern("user"), setting(args, "cassandra-user"), Keyword.intern("password"), setting(args, "cassandra-password"));
}

static Object setting(Object args, String name) {
	return RT.get(args, Keyword.intern(name));
}
}
