/*
 * Rewrites log segments after an excision. It visits every t held in the log atom, reads the
 * stored segment under db-id/log/t, and keeps only the datoms whose entity is not in the entry's
 * excised set. It writes a segment back only when it lost datoms.
 */
package torvania;

import clojure.lang.AFunction;
import clojure.lang.IDeref;
import clojure.lang.IPersistentMap;
import clojure.lang.IPersistentSet;
import clojure.lang.IPersistentVector;
import clojure.lang.ISeq;
import clojure.lang.Keyword;
import clojure.lang.PersistentVector;
import clojure.lang.RT;

/**
 * writer-process :excise-log: rewrites the database's log segments without the datoms of the excised
 * entities.
 */
public final class update$fn__8836 extends AFunction {
static final Keyword dbIdKeyword = Keyword.intern("db-id");
static final Keyword excisedKeyword = Keyword.intern("excised");
static final Keyword txDataKeyword = Keyword.intern("tx-data");
static final Keyword logKeyword = Keyword.intern("log");
static final Keyword olookupKeyword = Keyword.intern("olookup");

public Object invoke(Object entry, Object writerOptions) {
	Storage storage = (Storage) RT.get(writerOptions, olookupKeyword);
	IPersistentSet excised = (IPersistentSet) RT.get(entry, excisedKeyword);
	// The log atom is the one that the :segment-log method conjoins into, so every segment stored
	// so far is visited.
	for (ISeq s = RT.seq(((IDeref) RT.get(writerOptions, logKeyword)).deref()); s != null; s = s.next()) {
		String key = RT.get(entry, dbIdKeyword) + "/log/" + s.first();
		IPersistentMap segment = (IPersistentMap) storage.get(key);
		IPersistentVector kept = PersistentVector.EMPTY;
		for (ISeq d = RT.seq(segment.valAt(txDataKeyword)); d != null; d = d.next()) {
			// Position 0 of a datom is its entity, as the processor builds datoms.
			if (!excised.contains(RT.nth(d.first(), 0))) {
				kept = kept.cons(d.first());
			}
		}
		// With 5 datoms of which 2 are excised, kept has 3 < 5 and the segment is rewritten.
		// Segments that lose nothing cause no write.
		if (kept.count() < RT.count(segment.valAt(txDataKeyword))) {
			storage.put(key, segment.assoc(txDataKeyword, kept));
		}
	}
	return null;
}
}
