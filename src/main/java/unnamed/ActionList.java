package unnamed;

import java.util.Vector;

/**
 * Vector of menu entries "label,,,link", or of Long values to sort.
 */
public final class ActionList extends Vector {

    public final void addEntry(String label, String link) {
        // A label containing ",,," makes the entry ambiguous.
        addElement(label + ",,," + link);
    }

    /** Sorts Long elements, largest first. */
    public final void sortDescending() {
        // Insertion sort; equal values keep their order. Every element must be a Long, or a
        // ClassCastException follows.
        for (int i = 1; i < size(); i++) {
            Long value = (Long) elementAt(i);
            int j = i;
            while (j > 0 && ((Long) elementAt(j - 1)).longValue() < value.longValue()) {
                setElementAt(elementAt(j - 1), j);
                j--;
            }
            setElementAt(value, j);
        }
    }
}
