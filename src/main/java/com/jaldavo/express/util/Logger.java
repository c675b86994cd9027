/*
 * Debug and error entry points whose empty bodies discard every message.
 */
package com.jaldavo.express.util;

public class Logger {
    public static void debug(String msg) {
    }

    public static void error(String msg) {
    }
}
