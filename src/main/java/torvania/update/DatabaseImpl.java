package torvania.update;

/** The protocol torvania.update/DatabaseImpl. */
public interface DatabaseImpl {
	/** User requested index. */
	Object explicit_request_index();
}
