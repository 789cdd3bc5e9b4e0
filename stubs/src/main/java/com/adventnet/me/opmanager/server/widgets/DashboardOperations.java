/* Stand-in for the host product's (OpManager) DashboardOperations: dashboards kept in memory (name, column widths,
   widget ids). */
package com.adventnet.me.opmanager.server.widgets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class DashboardOperations {

    static final class Dashboard {
        final long id;
        final String name;
        final int[] columnWidths;
        final List<Long> widgetIds = new ArrayList<>();

        Dashboard(long id, String name, int[] columnWidths) {
            this.id = id;
            this.name = name;
            this.columnWidths = columnWidths;
        }
    }

    private static final Map<Long, Dashboard> DASHBOARDS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    /** ID of the dashboard with the name, -1 when there is none. */
    public static long findDashboard(String name) {
        for (Dashboard d : DASHBOARDS.values()) {
            if (d.name.equals(name)) {
                return d.id;
            }
        }
        return -1L;
    }

    public long createDashboard(String name, String description, int columns, int[] columnWidths, Long[] widgetIds,
            String module, long userId) {
        Dashboard d = new Dashboard(NEXT_ID.getAndIncrement(), name, columnWidths.clone());
        DASHBOARDS.put(d.id, d);
        associateWidgets(d.id, widgetIds);
        return d.id;
    }

    public void associateWidgets(Long dashboardId, Long[] widgetIds) {
        Dashboard d = DASHBOARDS.get(dashboardId);
        synchronized (d) {
            for (Long id : Arrays.asList(widgetIds)) {
                if (id != null && !d.widgetIds.contains(id)) {
                    d.widgetIds.add(id);
                }
            }
        }
    }
}
