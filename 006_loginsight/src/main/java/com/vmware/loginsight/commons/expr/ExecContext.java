package com.vmware.loginsight.commons.expr;

public interface ExecContext {

    ///// indexed var exec context

    public VarValue getIndexedVarVal(int index) throws VarDoesNotExist;

    ///// named var exec context

    public VarValue getNamedVarVal(String name) throws VarDoesNotExist;

}
