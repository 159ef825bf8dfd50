package com.vmware.loginsight.election;

import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;

import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TException;

public class MockLeaderElectionClient implements LeaderElectionService.Iface {

    public StrataNodeInfo nodeInfo;
    public boolean success = true;
    public boolean throwError = false;
    /**
     * Counts getNodeLeadershipStatus calls until clearStats resets it.
     */
    public int getNodeLeadershipStatusCount = 0;

    public Map<String, Boolean> leadershipGroupToIsLeader = new HashMap<>();
    
    public MockLeaderElectionClient() {}

    public MockLeaderElectionClient(StrataNodeInfo nodeInfo) {
        this.nodeInfo = nodeInfo;
    }

    @Override
    public GetNodeLeadershipStatusResponse getNodeLeadershipStatus(GetNodeLeadershipStatusRequest request)
            throws TException {
        // Incremented before the throwError check, so calls that fail are still counted.
        getNodeLeadershipStatusCount++;
        if (this.throwError) {
            // Fails with a RuntimeException rather than a TException.
            throw new RuntimeException("Something is wrong..");
        }
        GetNodeLeadershipStatusResponse response = new GetNodeLeadershipStatusResponse();
        response.results = new HashMap<>();
        response.setSuccess(this.success);
        // nodeInfo must be set first, through the constructor or the public field; the no-argument
        // constructor leaves it null, and this line then throws NullPointerException.
        response.hostName = nodeInfo.host;
        response.token = nodeInfo.token;
        
        // Adds one LeadershipInfo per registered group, holding that group's stored flag.
        for (String groupName : this.leadershipGroupToIsLeader.keySet()) {
            LeadershipInfo leadershipInfo = new LeadershipInfo();
            boolean isLeader = this.leadershipGroupToIsLeader.get(groupName);
            leadershipInfo.setIsLeader(isLeader);
            response.results.put(groupName, leadershipInfo);
        }
        return response;
    }

    public GetClusterLeaderResponse getClusterLeader(GetClusterLeaderRequest request) throws TException {
        if (this.throwError) {
            throw new RuntimeException("Something is wrong..");
        }
        // Without throwError this call always throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

	@Override
	public AddLeadershipGroupResponse addLeadershipGroup(AddLeadershipGroupRequest request) throws TException {
        if (this.throwError) {
            throw new RuntimeException("Something is wrong..");
        }
        // A newly added group is recorded as led by this node, replacing any earlier flag.
        leadershipGroupToIsLeader.put(request.groupName,true);
		return new AddLeadershipGroupResponse();
	}
    public void clearStats() {
        this.getNodeLeadershipStatusCount = 0;
    }
}
