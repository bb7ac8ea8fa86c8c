/*
 * Locks command-line key=value pairs with the password in args[0], prints the locked string, then
 * prints the map unlocked from it.
 */
import java.util.LinkedHashMap;
import java.util.Map;

import pe.telteza.mammuth.paramcrypto.SecureParameters;

public class Example {
	// Usage: java -cp target/classes example/Example.java <password> <key=value>...
	public static void main(String[] args) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			// Splits at the first '=' so any later '=' stays in the value.
			int eq = args[i].indexOf('=');
			params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		SecureParameters secureParameters = new SecureParameters();
		String locked = secureParameters.lockParameters(params, args[0]);
		System.out.println(locked);
		System.out.println(secureParameters.unlockParameters(locked, args[0]));
	}
}
