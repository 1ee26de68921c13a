package nlp.smt.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {

	/**
	 * The current date and time, used as a log prefix.
	 */
	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date());
	}
}
