/* Stand-in for the host product's (OpManager) request filter in front of its web API: every request is first
   offered to NFAEE (NFAEEReportUtil.handleCSRequest), which on a Central Server either serves it here or proxies
   it to the collector it concerns; a request served here is then replicated to the collectors when NFAEE says so. */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.nfaee.util.NFAEEReportUtil;

import java.io.IOException;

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
        if (NFAEEReportUtil.getInstance().handleCSRequest(request, response)) {
            chain.doFilter(request, response);
            NFAEEReportUtil.getInstance().replicateConf((HttpServletRequest) request, (HttpServletResponse) response);
        }
    }

    public void destroy() {
    }
}
