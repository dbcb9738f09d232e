package torvania;

import clojure.lang.AFunction;

/**
 * (supported-protocol? protocol): true for the storages that the transactor runs on, ddb and cass.
 */
public final class transactor$supported_protocol_QMARK_ extends AFunction {
public Object invoke(Object protocol) {
	return "ddb".equals(protocol) || "cass".equals(protocol);
}
}
