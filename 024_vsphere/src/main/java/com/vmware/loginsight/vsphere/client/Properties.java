/*
 * Flattens vSphere property results into one map from property name to value. The map can be built
 * from retrieved object contents or from name/value pairs.
 */
package com.vmware.loginsight.vsphere.client;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ObjectContent;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class Properties extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public Properties(ObjectContent... objects) {
        this(Arrays.asList(objects));
    }

    public Properties(Collection<ObjectContent> objects) {
        // The properties of all given objects share one map, so when a name appears twice the
        // value put last wins.
        for (ObjectContent object : objects) {
            for (DynamicProperty property : object.getPropSet()) {
                put(property.getName(), property.getVal());
            }
        }
    }
    
    public Properties( List<Pair<String, Object>> properties ) {
        for( Pair< String, Object> pair : properties ){
            put( pair.getFirst(), pair.getSecond() );
        }
    }
}
