/* Stand-in for the host product's (OpManager persistence) Query: common type of the query objects turned into SQL. */
package com.adventnet.ds.query;

import java.io.Serializable;

public interface Query extends Serializable {
}
