/*
 * Merges cluster membership from one reader with per-node maintenance status from another into one
 * view, which itself implements the membership reader interface. A caller refreshes it through
 * update(), which takes a mutex and rebuilds the node list only when the member tokens or the
 * tokens in MAINTENANCE differ from the last rebuild. Each rebuilt node is a new copy marked
 * MAINTENANCE or CONNECTED by its token, and the self node is marked the same way. The getters
 * return the latest published snapshots through volatile fields without taking the lock.
 */
package com.vmware.loginsight.cluster;

import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ClusterMembershipAndMaintenanceReader implements IClusterMembershipReader {

    private final Object mutex = new Object();
    private final IClusterMembershipReader membershipReader;
    private final IClusterNodesMaintenanceStatusReader maintenanceReader;
    /**
     * Tokens of the last rebuilt membership, compared with each new membership list to detect
     * changes; only touched while the mutex is held.
     */
    private HashSet<String> memberTokens = new HashSet<>();
    /**
     * Tokens whose status was MAINTENANCE at the last rebuild; used both for change detection and
     * for marking the node copies.
     */
    private HashSet<String> maintenanceTokens = new HashSet<>();

    /**
     * Stays null until an update finds a change; an empty membership on the first update gives no
     * change, so it stays null then.
     */
    private volatile StrataNodeInfo selfNodeStatus;
    /**
     * Replaced with a new list on each rebuild and not changed by this class afterwards, so
     * getClusterNodes can return it without locking.
     */
    private volatile List<StrataNodeInfo> allNodesStatus = new ArrayList<>(0);
    /**
     * Last maintenance list that was read successfully. It is reused when the maintenance reader
     * throws, so a failed read is not taken as every node leaving maintenance.
     */
    private List<StrataNodeInfo> lastMaintenanceState = new ArrayList<>(0);

    public ClusterMembershipAndMaintenanceReader(IClusterMembershipReader membershipReader,
            IClusterNodesMaintenanceStatusReader maintenanceReader) {
        this.membershipReader = membershipReader;
        this.maintenanceReader = maintenanceReader;
    }

    public void update() {
        synchronized (mutex) {
            doUpdateState();
        }
    }

    @Override
    public StrataNodeInfo getSelfNode() {
        return selfNodeStatus;
    }

    @Override
    public List<StrataNodeInfo> getClusterNodes() {
        return allNodesStatus;
    }

    private void doUpdateState() {
        List<StrataNodeInfo> membershipList = membershipReader.getClusterNodes();
        boolean membershipChange = didMembershipChange(membershipList);

        List<StrataNodeInfo> maintenanceStatusList;
        try {
            maintenanceStatusList = maintenanceReader.getClusterNodesMaintenanceStatus();
            lastMaintenanceState = maintenanceStatusList;
        } catch (ClusterStateReaderException e) {
            // fall back to the last known maintenance state
            maintenanceStatusList = lastMaintenanceState;
        }
        boolean maintenanceChange = didMaintenanceStatusChange(maintenanceStatusList);

        // Example: the same three member tokens and the same single maintenance token give no
        // rebuild, and the previous snapshots stay published.
        if (!(membershipChange || maintenanceChange))
            return;

        memberTokens.clear();
        // Statuses are set on new objects from the copy constructor rather than on the entries
        // returned by the membership reader.
        List<StrataNodeInfo> statusList = new ArrayList<>(membershipList.size());
        for (StrataNodeInfo n : membershipList) {
            StrataNodeInfo clone = new StrataNodeInfo(n);
            statusList.add(clone);

            memberTokens.add(n.getToken());
        }

        maintenanceTokens.clear();
        for (StrataNodeInfo n : maintenanceStatusList) {
            if (n.getStatus() == StrataNodeStatus.MAINTENANCE) {
                maintenanceTokens.add(n.getToken());
            }
        }

        for (StrataNodeInfo n : statusList) {
            if (maintenanceTokens.contains(n.getToken())) {
                n.setStatus(StrataNodeStatus.MAINTENANCE);
            } else {
                n.setStatus(StrataNodeStatus.CONNECTED);
            }
        }

        // The self node follows the same rule as the list: MAINTENANCE if its token is in the
        // maintenance set, otherwise CONNECTED.
        StrataNodeInfo self = new StrataNodeInfo(membershipReader.getSelfNode());
        if (maintenanceTokens.contains(self.getToken())) {
            self.setStatus(StrataNodeStatus.MAINTENANCE);
        } else {
            self.setStatus(StrataNodeStatus.CONNECTED);
        }

        // Self is published before the list, so a reader between the two assignments can see the
        // new self with the old list.
        this.selfNodeStatus = self;
        this.allNodesStatus = statusList;
    }

    private boolean didMembershipChange(List<StrataNodeInfo> membershipList) {
        // A size difference is a change on its own; with equal sizes, any token not seen before is
        // one. Example: old {a,b} and new {a,c} have equal sizes, but c is missing, so the result
        // is true.
        boolean membershipChange = membershipList.size() != memberTokens.size();
        if (!membershipChange) {
            for (StrataNodeInfo n : membershipList) {
                if (!memberTokens.contains(n.getToken())) {
                    membershipChange = true;
                    break;
                }
            }
        }
        return membershipChange;
    }

    /**
     * Reports a change if any MAINTENANCE token is new, or if the count of MAINTENANCE entries
     * differs from the stored set, which catches a node leaving maintenance. Example: stored {a,b}
     * and only a in MAINTENANCE gives a count of 1 against 2, so the result is true.
     */
    private boolean didMaintenanceStatusChange(List<StrataNodeInfo> maintenanceStatusList) {
        boolean maintenanceChange = false;
        int maintCount = 0;
        for (StrataNodeInfo n : maintenanceStatusList) {
            if (n.getStatus() == StrataNodeStatus.MAINTENANCE) {
                maintCount += 1;
                if (!maintenanceTokens.contains(n.getToken())) {
                    maintenanceChange = true;
                }
            }
        }

        if (maintCount != maintenanceTokens.size()) {
            maintenanceChange = true;
        }

        return maintenanceChange;
    }
}
