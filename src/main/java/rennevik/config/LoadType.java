/*
 * Maps the lowercase config strings "trueload" and "max_connections" to load types; anything else
 * throws IllegalArgumentException.
 */
package rennevik.config;

public enum LoadType {
	TRUELOAD,
	MAX_CONNECTIONS;
	static public LoadType parseString(String string) {
		switch(string) {
			case "trueload":
				return LoadType.TRUELOAD;
			case "max_connections":
				return LoadType.MAX_CONNECTIONS;
		}
		throw new IllegalArgumentException("Cannot identify LoadType");
	}
}
