/*
 * Stand-in for the common layer's com.tds.common.io.DiskLruCache: hands on to Glide's
 * disklrucache, with the members the billboard calls.
 */
package com.tds.common.io;

import java.io.File;
import java.io.IOException;

public class DiskLruCache {
    private final com.bumptech.glide.disklrucache.DiskLruCache cache;

    private DiskLruCache(com.bumptech.glide.disklrucache.DiskLruCache cache) {
        this.cache = cache;
    }

    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        return new DiskLruCache(com.bumptech.glide.disklrucache.DiskLruCache.open(
                directory, appVersion, valueCount, maxSize));
    }

    /** The entry's snapshot, or null when there is none that is readable. */
    public Value get(String key) throws IOException {
        com.bumptech.glide.disklrucache.DiskLruCache.Value value = cache.get(key);
        return value == null ? null : new Value(value);
    }

    /** An editor for the entry, or null while another edit of it is open. */
    public Editor edit(String key) throws IOException {
        com.bumptech.glide.disklrucache.DiskLruCache.Editor editor = cache.edit(key);
        return editor == null ? null : new Editor(editor);
    }

    public static class Value {
        private final com.bumptech.glide.disklrucache.DiskLruCache.Value value;

        Value(com.bumptech.glide.disklrucache.DiskLruCache.Value value) {
            this.value = value;
        }

        public File getFile(int index) {
            return value.getFile(index);
        }
    }

    public static class Editor {
        private final com.bumptech.glide.disklrucache.DiskLruCache.Editor editor;

        Editor(com.bumptech.glide.disklrucache.DiskLruCache.Editor editor) {
            this.editor = editor;
        }

        public File getFile(int index) throws IOException {
            return editor.getFile(index);
        }

        public void commit() throws IOException {
            editor.commit();
        }

        public void abortUnlessCommitted() {
            editor.abortUnlessCommitted();
        }
    }
}
