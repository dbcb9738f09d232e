package torvania.update;

/** The protocol torvania.update/IMaster. */
public interface IMaster {
	/** Starts database. Idempotent. Returns map with at least :status or :error key */
	Object start_database(Object db_id);

	/** Internal helper called only when holding semaphore. */
	Object internal_stop_database(Object db_id);

	/** Internal helper called only when holding semaphore. Delivers peer-prom when ready for peers to connect. */
	Object internal_start_database(Object db_id, Object peer_prom);

	/** Returns database if loaded */
	Object get_database(Object db_id);
}
