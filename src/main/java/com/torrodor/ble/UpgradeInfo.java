/*
 * Holds an upgrade's file name, version, checksum text and forced flag as mutable fields with
 * simple accessors; the package-private fields can also be reached directly from the same package.
 */
package com.torrodor.ble;

public final class UpgradeInfo {
    String fileName;
    String version;
    String checksum;
    /**
     * Only setForced writes it; this class has no getter for it.
     */
    boolean forced;

    public final String getFileName() {
        return this.fileName;
    }

    public final void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public final void setForced(boolean forced) {
        this.forced = forced;
    }

    public final String getVersion() {
        return this.version;
    }

    public final void setVersion(String version) {
        this.version = version;
    }

    public final String getChecksum() {
        return this.checksum;
    }

    public final void setChecksum(String checksum) {
        this.checksum = checksum;
    }
}
