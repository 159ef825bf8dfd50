package com.vmware.loginsight.prodcheck.lib;

/**
 * Abstract class shared between some of the checks that are aware of loginsight
 * environment.
 */
public abstract class AbstractCheck implements Check {

    /**
     * Since every check in this package has to have a unique name; we base the
     * hash code on the 'getName'.
     * 
     * @return The hash code of this Check.
     */
    @Override
    public final int hashCode() {
        // Equal names give equal hash codes; a null name throws NullPointerException here.
        return this.getName().hashCode();
    }

}
