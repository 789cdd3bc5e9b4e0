package com.adventnet.nfaee.db.persistance;

import static org.junit.Assert.assertEquals;

import com.adventnet.mfw.Starter;
import com.adventnet.nfaee.TestInstallation;

import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A Central Server in this JVM: the IDs of the sequences listed in ExtendedLongSequenceList.properties start at its
 * SeqGenState range (1e9); the other sequences keep their own numbering.
 */
public class ExtendedLongSequenceGeneratorTest {

    private static TestInstallation cs;

    @BeforeClass
    public static void startCentralServer() throws Exception {
        cs = TestInstallation.create("sequence-cs", 1).useInThisJvm();
        Starter.start();
    }

    @AfterClass
    public static void stopCentralServer() throws Exception {
        Starter.stop();
    }

    @Test
    public void aReplicatedConfigurationGetsTheFirstIdOfTheCentralServerRange() throws Exception {
        // The POST with sendConf=true writes replicated configuration rows into ConfMetaTable.
        HttpURLConnection conn = cs.open("/api/json/admin/rebrandOpManager?sendConf=true&ApplyConfTo=All&collOpt=-1&brand=Acme");
        conn.setRequestMethod("POST");
        assertEquals(200, conn.getResponseCode());
        // The database is fresh, so the smallest ID is the first of the range, 1e9 = 1000000000.
        // AaaRole is not listed and starts at 1.
        assertEquals(1000000000L, cs.queryValue("SELECT min(ID) FROM ConfMetaTable"));
        assertEquals(1L, cs.queryValue("SELECT min(ROLE_ID) FROM AaaRole"));
    }
}
