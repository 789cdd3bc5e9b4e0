/*
 * Starts a Central Server in this JVM and seeds two routers, each mapped to a different collector
 * and carrying one interface. It then reads NetFlow_Interface after handleCSRequest has taken a
 * request with collOpt=2, and again after NFAEEThreadLocal.remove(). The collector choice lives in
 * state bound to the current thread, so the first read sees only collector 2's interface and the
 * second sees both. The seed rows are written over plain JDBC, while the reads go through the
 * host's query layer.
 */
package com.adventnet.nfaee.db.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.Starter;
import com.adventnet.nfaee.TestInstallation;
import com.adventnet.nfaee.util.NFAEEReportUtil;
import com.adventnet.nfaee.util.NFAEEThreadLocal;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A Central Server in this JVM: a request it serves itself for one collector (collOpt) reads only that collector's
 * interfaces, as the host's query layer hands each select to NFAEESQLGenerator (CSDataHandler.xml).
 */
public class CentralServerQueryScopingTest {

    @BeforeClass
    public static void startCentralServer() throws Exception {
        TestInstallation cs = TestInstallation.create("cs-scope", 1).useInThisJvm();
        Starter.start();
        // Router 50001 goes to collector 1 and router 100001 to collector 2, so interface 11
        // belongs to collector 1 and interface 12 to collector 2.
        cs.execute("INSERT INTO NetFlow_Router (ROUTER_ID, ROUTER_IP) VALUES (50001, '10.0.0.1'), (100001, '10.0.0.2')");
        cs.execute("INSERT INTO Router_CollectorMap VALUES (50001, 1), (100001, 2)");
        cs.execute("INSERT INTO IDGen VALUES (11), (12)");
        cs.execute("INSERT INTO NetFlow_Interface (INTERFACE_ID, ROUTER_ID) VALUES (11, 50001), (12, 100001)");
    }

    @AfterClass
    public static void stopCentralServer() throws Exception {
        Starter.stop();
    }

    /**
     * Reads through DataAccess rather than JDBC, so the select passes the host's query layer,
     * where the thread's collector choice is applied; it collects the INTERFACE_ID of each row.
     */
    private static List<Object> interfaces() throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("NetFlow_Interface"));
        query.addSelectColumn(new Column("NetFlow_Interface", "*"));
        List<Object> ids = new ArrayList<>();
        for (Iterator<Row> rows = DataAccess.get(query).getRows("NetFlow_Interface"); rows.hasNext(); ) {
            ids.add(rows.next().get("INTERFACE_ID"));
        }
        return ids;
    }

    @Test
    public void aRequestForOneCollectorReadsOnlyItsInterfaces() throws Exception {
        Map<String, String> params = Map.of("collOpt", "2", "sendConf", "false", "ApplyConfTo", "All");
        // The proxy answers getParameter from the map and getRequestURI with the admin path; every
        // other method returns null, so the handler sees no session, headers or attributes.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getParameter") ? params.get((String) args[0])
                                : method.getName().equals("getRequestURI") ? "/api/json/admin/rebrandOpManager" : null);
        // No response object is passed, and the call must return true with the collector choice
        // left on this thread.
        assertTrue(NFAEEReportUtil.getInstance().handleCSRequest(request, null));
        // Only interface 12, on router 100001 of collector 2, is read; the ID comes back as a
        // Long.
        assertEquals(Arrays.asList(12L), interfaces());
        // Clearing the thread-local state lifts the restriction, so both seeded interfaces are
        // read again.
        NFAEEThreadLocal.remove();
        assertEquals(2, interfaces().size());
    }
}
