/* Stand-in for the host product's (OpManager persistence) Range: rows from startIndex (1-based; 0 is taken as 1),
   at most numOfObjects of them (LIMIT/OFFSET). */
package com.adventnet.ds.query;

import java.io.Serializable;

public class Range implements Serializable {
    final int startIndex;
    final int numOfObjects;

    public Range(int startIndex, int numOfObjects) {
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
    }
}
