/*
 * Stores one log segment for the writer. The entry's bytes go to storage under db-id/log/t, so
 * db-id db1 with t 7 gives the key db1/log/7. Then t is conjoined into the log atom shared through
 * writerOptions.
 */
package torvania;

import clojure.lang.AFunction;
import clojure.lang.Atom;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.RT;

/**
 * writer-process :segment-log: writes the segment's bytes under db-id/log/t and adds t to the log's
 * list of t.
 */
public final class update$fn__8830 extends AFunction {
static final Keyword dbIdKeyword = Keyword.intern("db-id");
static final Keyword tKeyword = Keyword.intern("t");
static final Keyword bytesKeyword = Keyword.intern("bytes");
static final Keyword logKeyword = Keyword.intern("log");
static final Keyword olookupKeyword = Keyword.intern("olookup");

public Object invoke(Object entry, Object writerOptions) {
	Object t = RT.get(entry, tKeyword);
	((Storage) RT.get(writerOptions, olookupKeyword)).putBytes(RT.get(entry, dbIdKeyword) + "/log/" + t, (byte[]) RT.get(entry, bytesKeyword));
	// The atom only grows here; the writer stores its whole value once per block, after every
	// entry of that block has been processed.
	return ((Atom) RT.get(writerOptions, logKeyword)).swap((IFn) RT.var("clojure.core", "conj").getRawRoot(), t);
}
}
