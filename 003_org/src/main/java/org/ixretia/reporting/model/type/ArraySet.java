package org.ixretia.reporting.model.type;

import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * A set filled from an array, keeping the array's order; a null array gives an empty set.
 */
public class ArraySet extends LinkedHashSet {

    private static final long serialVersionUID = 1L;

    public ArraySet(Object[] array) {
        if (array != null) {
            addAll(Arrays.asList(array));
        }
    }
}
