/*
 * Describes a view by a root folder reference, a resourceList of strings and a recursive flag; the
 * list is stored as passed. equals and hashCode cover all three fields, so two descriptors with
 * equal contents compare equal and hash alike.
 */
package com.vmware.log.forwarder.vsphere.dto;

import com.vmware.vim25.ManagedObjectReference;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class ViewDescriptor {
    private final ManagedObjectReference rootFolder;
    private final List<String> resourceList;
    private final boolean recursive;

    public ViewDescriptor(ManagedObjectReference rootFolder, List<String> resourceList, boolean recursive) {
        this.rootFolder = rootFolder;
        this.resourceList = resourceList;
        this.recursive = recursive;
    }

    public ManagedObjectReference getRootFolder() {
        return rootFolder;
    }

    public List<String> getResourceList() {
        return resourceList;
    }

    public boolean isRecursive() {
        return recursive;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ViewDescriptor that = (ViewDescriptor) o;
        return recursive == that.recursive && Objects.equals(rootFolder, that.rootFolder) && Objects.equals(resourceList, that.resourceList);
    }

    @Override public int hashCode() {
        return Objects.hash(rootFolder, resourceList, recursive);
    }

    /**
     * The reference is shown only by its type and value. If type is null but value is not, the
     * text starts with ", value="; a null rootFolder shows as an empty string.
     */
    @Override public String toString() {
        String rootFolderToString = "";
        if (rootFolder != null && rootFolder.getType() != null) {
            rootFolderToString += "type=" + rootFolder.getType();
        }
        if (rootFolder != null && rootFolder.getValue() != null) {
            rootFolderToString += ", value=" + rootFolder.getValue();
        }
        return new ToStringBuilder(this).append("rootFolder", rootFolderToString).append("resourceList", resourceList).append("recursive", recursive).toString();
    }
}
