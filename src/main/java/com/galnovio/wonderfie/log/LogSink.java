/*
 * Log sink type with no methods, implemented by DefaultLogSink.
 */
package com.galnovio.wonderfie.log;

public interface LogSink {

}
