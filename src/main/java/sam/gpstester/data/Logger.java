/*
 * Formats a message with String.format and writes it to the Android debug log under the tag given
 * at construction.
 */
package sam.gpstester.data;

import android.util.Log;

public class Logger {

    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void d(String format, Object... args) {
        String msg = String.format(format, args);
        Log.d(tag, msg);
    }
}
