package torvania.update;

/** The protocol torvania.update/CatalogService. */
public interface CatalogService {
	/** Arg must contain :db-name :new-name keys.  Returns map with :failed on failure. */
	Object rename_database(Object arg);

	/** Arg must contain :db-name key. Idempotent. Returns map with :failed on failure. */
	Object delete_database(Object arg);

	/** Arg must contain :db-name key. Idempotent. Returns map with :failed on failure. */
	Object create_database(Object arg);
}
