/*
 * Angle helpers for the gimbal: they turn a target-minus-source difference into the shortest
 * signed turn, and read a pan or tilt value from a 6-byte reply.
 */
package com.torrodor.gimbal;

import com.torrodor.lib.DeviceAddresses;

public final class AngleUtils {

    /**
     * Signed difference from {@code from} to {@code to}, folded into the range -180..180.
     */
    public static int shortestAngleDiff(final int from, final int to) {

        // Java's % keeps the dividend's sign, so diff starts in -359..359. For example, from 10 to
        // 350 gives 340, which folds to -20; exactly 180 and -180 are kept.
        int diff = (to - from) % 360;

        if (diff > 180) {
            diff -= 360;
        } else if (diff < -180) {
            diff += 360;
        }

        return diff;
    }

    public static int parsePan(final byte[] data) {
        return parseDegree(data);
    }

    public static int parseTilt(final byte[] data) {
        return parseDegree(data);
    }

    private static int parseDegree(final byte[] data) {

        int result = 0;

        // Only 6-byte replies are read, using bytes 3 and 4; any other length returns 0.
        if (data.length == 6) {
            final byte[] rawDegree = new byte[2];
            System.arraycopy(data, 3, rawDegree, 0, rawDegree.length);

            final StringBuilder hexString = new StringBuilder(rawDegree.length);
            for (int i = 0, j = rawDegree.length; i < j; i += 1) {
                hexString.append(String.format("%02X ", rawDegree[i]));
            }

            result = DeviceAddresses.bytesToInt(rawDegree);

            new StringBuilder().append("devParseDegree:").append(hexString).append(" result:").append(result);
        }

        return result;
    }

}
