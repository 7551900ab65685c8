/*
 * Declares an empty final class with no members.
 */
package com.torrodor.camera;

public final class MediaScanHelper {
}
