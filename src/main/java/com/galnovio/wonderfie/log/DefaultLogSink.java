/*
 * Log sink with no members, the one Log creates statically.
 */
package com.galnovio.wonderfie.log;

public final class DefaultLogSink implements LogSink {

}
