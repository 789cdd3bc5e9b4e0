/* Stand-in for the host product's (OpManager) DashboardOperations: dashboards kept in memory (name, description,
   column widths, module, owner, widget ids). */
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
        final String description;
        final int[] columnWidths;
        final String module;
        final long userId;
        final List<Long> widgetIds = new ArrayList<>();

        Dashboard(long id, String name, String description, int[] columnWidths, String module, long userId) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.columnWidths = columnWidths;
            this.module = module;
            this.userId = userId;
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
        if (columnWidths.length != columns) {
            throw new IllegalArgumentException(columns + " columns but " + columnWidths.length + " widths");
        }
        Dashboard d = new Dashboard(NEXT_ID.getAndIncrement(), name, description, columnWidths.clone(), module, userId);
        DASHBOARDS.put(d.id, d);
        associateWidgets(d.id, widgetIds);
        return d.id;
    }

    public void associateWidgets(Long dashboardId, Long[] widgetIds) {
        Dashboard d = DASHBOARDS.get(dashboardId);
        if (d == null) {
            throw new IllegalArgumentException("no dashboard " + dashboardId);
        }
        synchronized (d) {
            for (Long id : Arrays.asList(widgetIds)) {
                if (id != null && !d.widgetIds.contains(id)) {
                    d.widgetIds.add(id);
                }
            }
        }
    }
}
