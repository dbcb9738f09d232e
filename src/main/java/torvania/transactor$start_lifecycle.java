/*
 * Writes the heartbeat {:endpoint :td} under key "transactor" before returning. It then rewrites
 * it on a daemon "heartbeat" thread at a fixed rate. The returned executor is what run* shuts
 * down, and a JVM shutdown hook stops both the executor and the messaging server.
 */
package torvania;

import clojure.lang.AFunction;
import clojure.lang.Atom;
import clojure.lang.Keyword;
import clojure.lang.RT;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;

/**
 * (start-lifecycle {:keys [cluster-map master-endpoint process td status]}): writes the heartbeat to
 * the storage key transactor at once and then every torvania.heartbeatIntervalMsec, sets status once
 * it is written, and stops process, the messaging server, when the JVM ends.
 */
public final class transactor$start_lifecycle extends AFunction {
static final Keyword clusterMapKeyword = Keyword.intern("cluster-map");
static final Keyword masterEndpointKeyword = Keyword.intern("master-endpoint");
static final Keyword processKeyword = Keyword.intern("process");
static final Keyword tdKeyword = Keyword.intern("td");
static final Keyword statusKeyword = Keyword.intern("status");
static final long defaultHeartbeatIntervalMsec = 5000;

public Object invoke(Object options) {
	Storage storage = Storage.connect(RT.get(options, clusterMapKeyword));
	Object heartbeat = RT.map(Keyword.intern("endpoint"), RT.get(options, masterEndpointKeyword), tdKeyword, RT.get(options, tdKeyword));
	// Long.getLong falls back to 5000 ms when the property is missing or is not a number.
	long interval = Long.getLong("torvania.heartbeatIntervalMsec", defaultHeartbeatIntervalMsec);
	storage.put("transactor", heartbeat);
	((Atom) RT.get(options, statusKeyword)).reset(Keyword.intern("running"));
	ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
		Thread thread = new Thread(task, "heartbeat");
		thread.setDaemon(true);
		return thread;
	});
	// The first timed write comes one interval after the synchronous one, at 5 s and 10 s with the
	// default. A put that throws suppresses all later runs.
	timer.scheduleAtFixedRate(() -> storage.put("transactor", heartbeat), interval, interval, TimeUnit.MILLISECONDS);
	EmbeddedActiveMQ process = (EmbeddedActiveMQ) RT.get(options, processKeyword);
	// An error from stopping the server is only printed, so the hook still finishes.
	Runtime.getRuntime().addShutdownHook(new Thread(() -> {
		timer.shutdownNow();
		try {
			process.stop();
		} catch (Exception e) {
			System.err.println("Stopping messaging: " + e);
		}
	}));
	return timer;
}
}
