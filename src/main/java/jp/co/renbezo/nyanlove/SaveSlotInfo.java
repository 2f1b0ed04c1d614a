/*
 * Holds one save slot's fields and doubles as a comparator that orders slots by save time in whole
 * seconds.
 */
package jp.co.renbezo.nyanlove;

import java.util.Comparator;

public final class SaveSlotInfo implements Comparator {
    public int label;
    public String title;
    public boolean external;
    public long savedAt;
    public int chapter;
    public int page;
    public int slot;
    public int speaker;

    @Override
    public final int compare(Object first, Object second) {
        SaveSlotInfo lhs = (SaveSlotInfo) first;
        SaveSlotInfo rhs = (SaveSlotInfo) second;

        // Example: 3100 and 3900 ms both become 3 and compare equal.
        return (int) (lhs.savedAt / 1000L - rhs.savedAt / 1000L);
    }
}
