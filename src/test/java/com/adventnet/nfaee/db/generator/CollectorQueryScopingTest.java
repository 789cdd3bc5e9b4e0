package com.adventnet.nfaee.db.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.Starter;
import com.adventnet.netflow.credential.NFACredentialThreadLocal;
import com.adventnet.nfaee.TestInstallation;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEReportUtil;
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
 * A Central Server in a JVM of its own and a Collector in this one: a request the Central Server sends for one of
 * its users (SelUser, SelDevGrp) reads only the routers of the user's device groups (ColDataHandler.xml).
 */
public class CollectorQueryScopingTest {

    private static TestInstallation cs;

    @BeforeClass
    public static void startCentralServerAndCollector() throws Exception {
        cs = TestInstallation.create("coll-scope-cs", 1).startInOwnJvm();
        TestInstallation coll = TestInstallation.create("coll-scope-coll", 2);
        coll.joinCentralServer(cs);
        coll.useInThisJvm();
        Starter.start();
        coll.execute("INSERT INTO NetFlow_Router (ROUTER_ID, ROUTER_IP) VALUES (50001, '10.0.0.1'), (50002, '10.0.0.2')");
        coll.execute("INSERT INTO GroupRouterMap VALUES (5, 50001), (6, 50002)");
    }

    @AfterClass
    public static void stopAll() throws Exception {
        Starter.stop();
        cs.stop();
    }

    /** Routers read in a request the Central Server sends for a user with these device groups. */
    private static List<Object> routersOfUserWithGroups(String selDevGrp) throws Exception {
        return routersOfUserWithGroups(selDevGrp, NFAEEConstants.collDetails.getApiKey());
    }

    /** Routers read in a request with reqFrm CServ and this apiKey header. */
    private static List<Object> routersOfUserWithGroups(String selDevGrp, String apiKey) throws Exception {
        Map<String, String> params = Map.of("reqFrm", "CServ", "SelUser", "Operator", "SelDevGrp", selDevGrp);
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(CollectorQueryScopingTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getParameter") ? params.get((String) args[0])
                                : method.getName().equals("getHeader") && "apiKey".equals(args[0]) ? apiKey : null);
        NFACredentialThreadLocal.clear();
        assertTrue(NFAEEReportUtil.getInstance().handleCSRequest(request, null));
        SelectQuery query = new SelectQueryImpl(new Table("NetFlow_Router"));
        query.addSelectColumn(new Column("NetFlow_Router", "*"));
        List<Object> ids = new ArrayList<>();
        for (Iterator<Row> rows = DataAccess.get(query).getRows("NetFlow_Router"); rows.hasNext(); ) {
            ids.add(rows.next().get("ROUTER_ID"));
        }
        return ids;
    }

    @Test
    public void aCentralServerUserReadsOnlyTheRoutersOfItsGroups() throws Exception {
        assertEquals(Arrays.asList(50002L), routersOfUserWithGroups("6"));
    }

    @Test
    public void aUserWithoutTheGroupSeesNoneOfItsDevices() throws Exception {
        // the Central Server sends SelDevGrp=-1 for a user with no device group
        assertEquals(Arrays.asList(), routersOfUserWithGroups("-1"));
    }

    @Test
    public void onlyARequestWithTheCollectorsApiKeyIsTheCentralServersAdministrator() throws Exception {
        routersOfUserWithGroups("6");
        assertTrue(NFACredentialThreadLocal.isUserRole("Administrator"));
        // reqFrm alone, without the key the Central Server was given for this collector, is no Central Server request
        assertEquals(Arrays.asList(50001L, 50002L), routersOfUserWithGroups("6", "some-key"));
        assertNull(NFACredentialThreadLocal.getVal("UserRole"));
    }
}
