/*
 * Orders FileNode objects by natural String order of their names, which is case-sensitive, so "B"
 * sorts before "a".
 */
package com.vmware.loginsight.commons;

import java.io.Serializable;
import java.util.Comparator;

class FileNameComparator implements Comparator<FileNode>, Serializable{

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(FileNode fn1, FileNode fn2) {
        String name1 = fn1.getName();
        String name2 = fn2.getName();
        return name1.compareTo(name2);
    }
}
