/*
 * Copies settings into Java system properties. tprop->sysprop maps each setting key to a property
 * name, and keys that it maps to nil are skipped.
 */
package torvania;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.ISeq;
import clojure.lang.RT;
import java.util.Map;

/**
 * (convert-transactor-props-to-system-props props): each setting that tprop->sysprop names becomes
 * that Java system property.
 */
public final class transactor$convert_transactor_props_to_system_props extends AFunction {
public Object invoke(Object props) {
	IFn systemPropertyName = (IFn) RT.var("torvania.transactor", "tprop->sysprop").getRawRoot();
	for (ISeq s = RT.seq(props); s != null; s = s.next()) {
		Map.Entry<?, ?> setting = (Map.Entry<?, ?>) s.first();
		Object name = systemPropertyName.invoke(setting.getKey());
		if (name != null) {
			// String.valueOf writes a nil value as the text "null".
			System.setProperty((String) name, String.valueOf(setting.getValue()));
		}
	}
	return null;
}
}
