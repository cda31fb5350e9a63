package rennevik.config;

public enum TimeType {
	// server-applications are assumed to be closed with timer
	FIXED(false),
	// all server-applications are assumed to be closed with timer. If not all servers are able to fulfill their required time, they will be closed with failed-status. In this case only successfully closed applications will count to the desired time
	CALCULATED(false),
	// FIXED appears only at open-connection
	FIXED_OPEN(true),
	// CALCULATED appears only at open-connection
	CALCULATED_OPEN(true);
	/**
	 * This is true only for the _OPEN variants.
	 */
	private final boolean wait_for_completion;
	
	TimeType(boolean wait_for_completion) {
		this.wait_for_completion = wait_for_completion;
	}
	/**
	 * Hyphenated lowercase names map to the underscore constants, for example "fixed-open" to
	 * FIXED_OPEN. Any other string throws.
	 */
	public static TimeType parseString(String string) {
		switch(string) {
			case "fixed":
				return TimeType.FIXED;
			case "calculated":
				return TimeType.CALCULATED;
			case "fixed-open":
				return TimeType.FIXED_OPEN;
			case "calculated-open":
				return TimeType.CALCULATED_OPEN;
		}
		throw new IllegalArgumentException("Cannot identify TimeType");
	}
	public boolean getWaitForCompletion() {
		return wait_for_completion;
	}
	
}
