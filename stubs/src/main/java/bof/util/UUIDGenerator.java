/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.util;

import java.util.UUID;

public class UUIDGenerator {

	public static String generate() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
