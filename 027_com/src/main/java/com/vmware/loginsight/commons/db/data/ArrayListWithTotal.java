/*
 * An ArrayList that also carries a separate total, set at construction and changeable later. The
 * total is independent of size() and may exceed the number of elements held.
 */
package com.vmware.loginsight.commons.db.data;

import java.io.Serializable;
import java.util.ArrayList;

public class ArrayListWithTotal<T> extends ArrayList<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private int totalNumberOfResults;
    public ArrayListWithTotal(int total){
        totalNumberOfResults = total;
    }
    public int total(){
        return totalNumberOfResults;
    }
    
    public void setTotal(int total){
        totalNumberOfResults = total;
    }
    
}
