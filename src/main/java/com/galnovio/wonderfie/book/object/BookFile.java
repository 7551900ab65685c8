/*
 * Plain data holder for one file entry (url, name, position, size and count), set and read through
 * accessors with no checks or derived values.
 */
package com.galnovio.wonderfie.book.object;

public final class BookFile {

    private String url;
    private String name;
    private int position;
    /**
     * A long, so sizes beyond the int range fit.
     */
    private long size;
    private int count;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSize() {
        return size;
    }

    public int getCount() {
        return count;
    }
}
