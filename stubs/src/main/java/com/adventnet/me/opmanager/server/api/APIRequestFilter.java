/* Stand-in for the host product's (OpManager) request filter in front of its web API: a request carrying a known
   apiKey is made the request of that key's user (APIThreadLocal USERNAME; NFACredentialThreadLocal UserRole 0 for
   an Administrator, else 1); then it is offered to NFAEE (NFAEEReportUtil.handleCSRequest), which on a Central
   Server either serves it here or proxies it to the collector it concerns; a request served here is then
   replicated to the collectors when NFAEE says so. */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.netflow.credential.NFACredentialThreadLocal;
import com.adventnet.nfaee.util.NFAEEReportUtil;
import com.adventnet.nfaee.util.NFAEEThreadLocal;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class APIRequestFilter implements Filter {

    public void init(FilterConfig config) {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        authenticate(request.getParameter("apiKey"));
        try {
            if (NFAEEReportUtil.getInstance().handleCSRequest(request, response)) {
                chain.doFilter(request, response);
                NFAEEReportUtil.getInstance().replicateConf((HttpServletRequest) request, (HttpServletResponse) response);
            }
        }
        finally {
            // the request's scope ends with it: the web container reuses its threads
            NFAEEThreadLocal.remove();
        }
    }

    private static void authenticate(String apiKey) {
        APIThreadLocal.set(null);
        NFACredentialThreadLocal.clear();
        OpManagerAPICache key = apiKey == null ? null : (OpManagerAPICache) ITOMCacheUtil.getInstance().get("apicache", apiKey);
        if (key == null) {
            return;
        }
        Properties user = new Properties();
        user.put("USERNAME", key.getUserName());
        APIThreadLocal.set(user);
        Long userID = MickeyLiteUtil.getUserId(key.getUserName());
        boolean isAdmin = userID != null && UserUtil.getInstance().getRoleListForUser(userID).contains("Administrator");
        NFACredentialThreadLocal.set("UserRole", isAdmin ? 0 : 1);
    }

    public void destroy() {
    }
}
