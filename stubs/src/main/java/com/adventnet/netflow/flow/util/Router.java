/* Stand-in for the host product's (NetFlow Analyzer) Router: one flow exporting device of the router cache
 * (NetFlow_Router row). */
package com.adventnet.netflow.flow.util;

import java.io.Serializable;

public class Router implements Serializable {

    private static final long serialVersionUID = 1L;

    public int id;
    public String ip;
    public String name;

    public Router(int id, String ip, String name) {
        this.id = id;
        this.ip = ip;
        this.name = name;
    }

    @Override
    public String toString() {
        return id + ":" + ip + "(" + name + ")";
    }
}
