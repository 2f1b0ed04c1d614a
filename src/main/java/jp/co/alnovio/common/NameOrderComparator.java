package jp.co.alnovio.common;

import java.util.Comparator;

import jp.co.renbezo.nyanlove.IndexEntry;

/**
 * Orders file list entries by name, the order GameDataManager's binary search expects.
 */
final class NameOrderComparator implements Comparator<IndexEntry> {
    @Override
    public final int compare(IndexEntry a, IndexEntry b) {
        // String.compareTo is case-sensitive and compares UTF-16 units; the search must compare
        // the same way.
        return a.fileName.compareTo(b.fileName);
    }
}
