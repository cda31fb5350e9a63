/*
 * Maps the config strings "fixed" and "dynamic" to interval types, with FIXED as the default.
 */
package rennevik.config;

public enum IntervalType {
	FIXED,
	DYNAMIC;
	static public IntervalType DEFAULT() {
		return FIXED;
	}
	static public IntervalType parseString(String string) {
		switch(string) {
			case "fixed":
				return IntervalType.FIXED;
			case "dynamic":
				return IntervalType.DYNAMIC;
		}
		// Any other string, including other letter case, ends here.
		throw new IllegalArgumentException("Cannot identify IntervalType");
	}
}
