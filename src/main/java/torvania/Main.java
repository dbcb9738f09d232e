/*
 * Reads the properties file named by the first argument into a map of keyword keys to trimmed
 * string values, loads torvania.transactor and calls its run with that map and the file path. An
 * exception from run prints its message and exits with status 1; a normal return exits with 0.
 */
package torvania;

import clojure.lang.IPersistentMap;
import clojure.lang.Keyword;
import clojure.lang.PersistentArrayMap;
import clojure.lang.RT;
import clojure.lang.Symbol;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The start: java torvania.Main settings.properties runs torvania.transactor/run with the settings.
 */
public final class Main {
public static void main(String[] args) throws Exception {
	Properties properties = new Properties();
	try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
		properties.load(reader);
	}
	IPersistentMap props = PersistentArrayMap.EMPTY;
	for (String name : properties.stringPropertyNames()) {
		props = props.assoc(Keyword.intern(name), properties.getProperty(name).trim());
	}
	// require has to come first, because run is looked up in the namespace that it loads.
	RT.var("clojure.core", "require").invoke(Symbol.intern("torvania.transactor"));
	try {
		RT.var("torvania.transactor", "run").invoke(props, args[0]);
	} catch (Exception e) {
		System.err.println(e.getMessage());
		System.exit(1);
	}
	System.exit(0);
}
}
