/*
 * Checks whether this VM's memory balloon is active by running vmware-toolbox-cmd. The first call
 * probes for the tool with --version and caches the answer on the instance. Later calls go
 * straight to "stat balloon", parse its leading integer, and report GREEN for zero and RED
 * otherwise. A missing tool gives RED with a reinstall suggestion. An unreadable or unparsable
 * stat throws CheckFailedToExecuteException. Memory and CPU limit and reservation stats are logged
 * afterwards for diagnosis only.
 */
package com.vmware.loginsight.prodcheck.lib;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.processing.ProcessCommandExecutor;
import com.vmware.loginsight.processing.ProcessCommandResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.Logger;

public class VMBallooningCheck extends AbstractCheck {
	private static final Logger logger = CustomLogger.getLogger(VMBallooningCheck.class);
	private static final String VMTOOL_CMD = "vmware-toolbox-cmd";
	private static final String NO_VMTOOL_MSG = "VMware tools are not installed.";
	private static final String NO_VMTOOL_SUGGESTION = "Re-install VMware tools.";
	private static final String NO_BALLOONING_MSG = "No ballooning.";
	private static final String BALLOONING_MSG = "This VM is suffering ballooning.";
	private static final String BALLOONING_SUGGESTION = "Ask IT to prevent ballooning on VMs running Log Insight.";
	/**
	 * Empty until the first isVMToolboxAvailable call, then holds that answer, so the probe runs
	 * at most once per instance.
	 */
	private Optional<Boolean> vmToolboxIsAvailable = Optional.empty();

	@Override
	public CheckResult perform() throws CheckFailedToExecuteException {
		if (!isVMToolboxAvailable()) {
			return new CheckResult(getName(), CheckUtils.simpleJsonResult(NO_VMTOOL_MSG), CheckResult.Status.RED, NO_VMTOOL_SUGGESTION);
		}

		try {
			Pair<Integer, String> balloonStat = getBalloonStat();
			// Null covers both a nonzero exit from the stat command and output whose first token
			// is not an integer.
			if (balloonStat == null) {
				throw new CheckFailedToExecuteException("Error trying to read balloon stat");
			}

			CheckResult result;
			// For example, output "0 MB" parses to 0 and gives GREEN, while "512 MB" gives RED.
			if (balloonStat.getFirst().intValue() == 0) {
				result = new CheckResult(getName(), CheckUtils.simpleJsonResult(NO_BALLOONING_MSG), CheckResult.Status.GREEN, "");
			} else {
				result = new CheckResult(getName(), CheckUtils.simpleJsonResult(BALLOONING_MSG), CheckResult.Status.RED, BALLOONING_SUGGESTION);
			}

			// Logging runs after the result is chosen. A null stat prints as "null", but an
			// IOException here still fails the whole check.
			logger.info("balloon stat: " + balloonStat.getSecond());
			logger.info("memlimit stat: " + getVMStat("memlimit"));
			logger.info("memres stat: " + getVMStat("memres"));
			logger.info("cpulimit stat: " + getVMStat("cpulimit"));
			logger.info("cpures stat: " + getVMStat("cpures"));

			return result;

		} catch (IOException e) {
			throw new CheckFailedToExecuteException(e);
		}
	}

	@Override
	public String getName() {
		return "vm-ballooning-check";
	}

	@Override
	public boolean isLeaderOnly() {
		return false;
	}

	/**
	 * Runs "vmware-toolbox-cmd stat <stat>" and returns trimmed stdout. On a nonzero exit it logs
	 * stderr and returns null instead of throwing.
	 */
	protected String getVMStat(String stat) throws IOException {
		List<String> options = new ArrayList<String>();
		options.add(VMTOOL_CMD);
		options.add("stat");
		options.add(stat);
		ProcessCommandResult res = ProcessCommandExecutor.execute(options);

		if (res.exitCode != 0) {
			logger.warn(String.format("Was not able to query %s. Exit code: %d. stderr: %s ", stat, res.exitCode, res.stderr));
			return null;
		}

		return res.stdout.trim();
	}

	protected boolean isVMToolboxAvailable() {
		if (!vmToolboxIsAvailable.isPresent()) {
			// eVal stays -1 if exec or waitFor throws, so any launch failure is cached as
			// unavailable.
			int eVal = -1;
			Process p = null;
			try {
				p = Runtime.getRuntime().exec(String.format("%s --version", VMTOOL_CMD));
				p.waitFor();
				eVal = p.exitValue();
			} catch (InterruptedException | IOException e) {
				logger.warn("Was not able to execute vmware-toolbox-cmd", e);
			} finally {
				// Destroys the process and closes all three streams whether or not the probe
				// succeeded, releasing its pipes.
				if (p != null) {
					p.destroy();
					try {
						p.getOutputStream().close();
						p.getInputStream().close();
						p.getErrorStream().close();
					} catch (IOException e) {
						logger.warn("Was not able to close vmware-toolbox-cmd streams", e);
					}
				}
			}
			vmToolboxIsAvailable = Optional.of(eVal == 0 ? Boolean.TRUE : Boolean.FALSE);
		}

		return vmToolboxIsAvailable.get();
	}

	private final Pair<Integer, String> getBalloonStat() throws IOException {
		String stdout = getVMStat("balloon");
		if (stdout == null ) {
			logger.warn("No balloon stat. We seem not to be running on ESXi");
			return null;
		}

		Integer i = null;
		try {
			// Splits on single spaces and parses the first token. Empty output yields token "",
			// which throws NumberFormatException and returns null.
			i = Integer.parseInt(stdout.split(" ")[0]);
		} catch (java.lang.NumberFormatException | ArrayIndexOutOfBoundsException e) {
			logger.warn("Ballooning stat cannot be parsed from stdout: " + stdout);
			return null;
		}
		return new Pair<Integer, String>(i, stdout);
	}
}
