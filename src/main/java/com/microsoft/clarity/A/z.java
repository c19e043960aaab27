package com.microsoft.clarity.A;

import java.util.Collections;
import java.util.Objects;

import java.util.ArrayList;
import java.util.List;

public abstract class z {
    // Copies the elements into an unmodifiable list, rejecting null elements
    public static List a(Object[] objArr) {
        // Presized to the array length; an empty array yields an empty unmodifiable list.
        ArrayList arrayList = new ArrayList(objArr.length);
        for (Object obj : objArr) {
            // One null element fails the whole call before any list is returned.
            Objects.requireNonNull(obj);
            arrayList.add(obj);
        }
        return Collections.unmodifiableList(arrayList);
    }

}
