/*
 * Contract for logging a tag and message with an optional station and throwable.
 */
package de.tormetra.tafdroid;

public interface ILogPrinter {
    void log(String tag, String msg, String stationOrNull);

    void log(String tag, String msg, String stationOrNull, Throwable e);
}
