/*
 * Holds one content-pack field filter, a name and a namespace, and converts it to and from a JSON
 * object with "name" and "namespace" keys; constructSearchRequestWithExtractedFields reads only
 * the namespace.
 */
package com.vmware.loginsight.web.search;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class ContentPackFieldFilter {
    private String name;
    private String namespace;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }
    
    /**
     * A null array gives an empty list, and the result keeps the array's order. Each element is
     * cast to ObjectNode, so an element that is not a JSON object throws ClassCastException.
     */
    public static List<ContentPackFieldFilter> fieldFilterListFromJson(ArrayNode arr) {
        List<ContentPackFieldFilter> fieldFilters = new ArrayList<>();
        if (arr != null) {
            for (Object o : arr) {
                ContentPackFieldFilter filter = fromJson((ObjectNode) o);
                fieldFilters.add(filter);
            }
        }
        return fieldFilters;
    }
    
    public static ContentPackFieldFilter fromJson(ObjectNode obj) {
        ContentPackFieldFilter cpFieldFilter = new ContentPackFieldFilter();
        cpFieldFilter.setName(JsonUtils.getString(obj, "name"));
        cpFieldFilter.setNamespace(JsonUtils.getString(obj, "namespace"));
        return cpFieldFilter;
    }
    
    /**
     * Writes both keys, mirroring what fromJson reads.
     */
    public ObjectNode toJson() {
        ObjectNode obj = JsonUtils.newObject();
        obj.put("name", getName());
        obj.put("namespace", getNamespace());
        return obj;
    }
}
