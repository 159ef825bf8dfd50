/*
 * Stand-in for the Operations (vROps) suite-api client library's PageInfo model, written from its callers here
 * (inventory sync, alert notifications, adapter registration, metric push): only the members they use.
 * The client reads and writes its fields as JSON.
 */
package com.vmware.ops.api.model.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class PageInfo {
    private int page;
    private int pageSize;

    public void setPage(int page) {
        this.page = page;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /** The page as request parameters; the map may take more parameters. */
    public Map<String, Object> toQuery() {
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("page", page);
        query.put("pageSize", pageSize);
        return query;
    }
}
