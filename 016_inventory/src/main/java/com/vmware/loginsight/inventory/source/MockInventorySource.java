/*
 * A test source that keeps the base events but also records connect, disconnect and invalidate as
 * public flags, set after the super call. Its query ignores ids: every item in the public list is
 * added to the client, firing an add event for each item.
 */
package com.vmware.loginsight.inventory.source;

import com.vmware.loginsight.inventory.item.InventoryClient;
import com.vmware.loginsight.inventory.item.InventorySourceItem;

import java.util.ArrayList;
import java.util.List;

public class MockInventorySource extends InventorySource {

    static final long serialVersionUID = -8413996137707762332L;

    public List<InventorySourceItem> items;
    public boolean invalidated;
    public boolean connected;

    public MockInventorySource() {
        super("mock", "mock", "mock");
        items = new ArrayList<>();
        invalidated = false;
        connected = false;
    }

    @Override
    public void connect() {
        super.connect();
        connected = true;
    }

    @Override
    public void disconnect() {
        super.disconnect();
        connected = false;
    }

    @Override
    public void query(InventorySourceQuery query) {
        for (InventorySourceItem item : items) {
            query.getClient().addItem(item);
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        invalidated = true;
    }

    /**
     * This overloads the base onItemLoad instead of overriding it: the item is appended as-is,
     * without copying, binding to this source or an id check, and the client is not used.
     */
    public InventorySourceItem onItemLoad(InventoryClient client, InventorySourceItem item) {
        items.add(item);
        return item;
    }

}
