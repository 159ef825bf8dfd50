// Stand-in for com.vmware.vim.vmomi.core.types.VmodlTypeMap, part of the management client runtime in com.vmware.vim.vmomi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vim.vmomi.core.types;

/** Maps binding classes to their wire type names. */
public final class VmodlTypeMap {
    private VmodlTypeMap() {
    }

    public VmodlType getVmodlType(Class<?> bindingClass) {
        return new VmodlType(bindingClass.getSimpleName());
    }

    public static final class VmodlType {
        private final String wsdlName;

        VmodlType(String wsdlName) {
            this.wsdlName = wsdlName;
        }

        public String getWsdlName() {
            return wsdlName;
        }
    }

    public static final class Factory {
        private static final VmodlTypeMap TYPE_MAP = new VmodlTypeMap();

        private Factory() {
        }

        public static VmodlTypeMap getTypeMap() {
            return TYPE_MAP;
        }
    }
}
