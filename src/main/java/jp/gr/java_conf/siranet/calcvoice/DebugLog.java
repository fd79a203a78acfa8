/*
 * Logging hooks that do nothing and always return zero.
 */
package jp.gr.java_conf.siranet.calcvoice;

public abstract class DebugLog {
    static int log(String message) {
        return 0;
    }

    static int logTagged(String tag, String message) {
        return 0;
    }
}
