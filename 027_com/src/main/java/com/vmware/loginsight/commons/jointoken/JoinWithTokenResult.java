/*
 * A mutable result of a join-with-token call. It holds the master's token and seed configuration,
 * the master web UI port, a success flag and an error text. Fields are public, setters return this
 * for chaining, and only the token and seed config have isSet checks.
 */
package com.vmware.loginsight.commons.jointoken;

import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;

public class JoinWithTokenResult {
	public String masterToken;
	public SetConfigRequest seedConfig;
	/**
	 * Stays 0 until it is set.
	 */
	public int masterWebuiPort;
	/**
	 * Stays false unless it is set, so a freshly built result reads as a failure.
	 */
	public boolean succeed;
	public String error;

	public JoinWithTokenResult() {
	}

	/**
	 * Leaves succeed false and error null, so callers must mark success separately.
	 */
	public JoinWithTokenResult(String masterToken, SetConfigRequest seedConfig) {
		this();
		this.masterToken = masterToken;
		this.seedConfig = seedConfig;
	}

	public int getMasterWebuiPort() {
		return masterWebuiPort;
	}

	public JoinWithTokenResult setMasterWebuiPort(int masterWebuiPort) {
		this.masterWebuiPort = masterWebuiPort;
		return this;
	}

	public String getMasterToken() {
		return masterToken;
	}

	public JoinWithTokenResult setMasterToken(String masterToken) {
		this.masterToken = masterToken;
		return this;
	}

	public boolean isSetMasterToken() {
		return this.masterToken != null;
	}

	public SetConfigRequest getSeedConfig() {
		return seedConfig;
	}

	public JoinWithTokenResult setSeedConfig(SetConfigRequest seedConfig) {
		this.seedConfig = seedConfig;
		return this;
	}

	public boolean isSetSeedConfig() {
		return this.seedConfig != null;
	}

	public boolean isSucceed() {
		return succeed;
	}

	public JoinWithTokenResult setSucceed(boolean succeed) {
		this.succeed = succeed;
		return this;
	}

	public String getError() {
		return error;
	}

	public JoinWithTokenResult setError(String error) {
		this.error = error;
		return this;
	}
}
