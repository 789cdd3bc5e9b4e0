/* Stand-in for the host product's (Network Configuration Manager) PCIReviewUtil: PCI compliance reviewers (user id ->
   e-mail), kept in memory. */
package com.adventnet.ncm.client.compliance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PCIReviewUtil {

    private static final PCIReviewUtil INSTANCE = new PCIReviewUtil();
    private final Map<Long, String> reviewers = new ConcurrentHashMap<>();

    public static PCIReviewUtil getInstance() {
        return INSTANCE;
    }

    public void addPCIReviewer(Long userId, String email) {
        reviewers.put(userId, email);
    }
}
