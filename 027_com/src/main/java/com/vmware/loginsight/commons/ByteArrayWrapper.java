package com.vmware.loginsight.commons;

import java.io.Serializable;

/**
 * A serializable wrapper giving access to a raw byte array.
 * 
 *
 */
public final class ByteArrayWrapper implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * The array is stored by reference, and changes made through it are visible to every holder.
     */
    public byte[] data;
    
    public ByteArrayWrapper(byte[] data) {
        this.data = data;
    }
}
