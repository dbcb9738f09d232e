package torvania;

import torvania.update.Master;

/**
 * The form that defines the type Master: imports torvania.update.Master into the namespace.
 */
public final class update$fn__9045 extends update$fn__8879 {
protected Class<?> type() {
	return Master.class;
}
}
