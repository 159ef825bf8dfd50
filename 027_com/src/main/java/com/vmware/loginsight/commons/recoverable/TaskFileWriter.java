/*
 * Writes task names, one per line, into numbered files named prefix plus 1, 2 and so on, starting
 * a new file once the current one holds taskPerFile names. The constructor makes the directory,
 * deletes any leftover numbered files and opens the first file. After that, each writeTask call
 * appends to the current file, and close must be called to flush the last one.
 */
package com.vmware.loginsight.commons.recoverable;

import com.vmware.loginsight.commons.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Write file based tasks.
 */
public class TaskFileWriter {

	public static final int READ_BUFFER_SIZE = 4096;
	
	private static final int FIRST_TASK_FILE_NUM = 1;

	private int taskPerFile;

	private String baseDir;

	private String prefix;

	private BufferedWriter writer;

	/**
	 * Number of names in the currently open file. It resets to zero at each rollover.
	 */
	private int taskCounterInFile = 0;

	private int taskFileNumber = FIRST_TASK_FILE_NUM;

	public TaskFileWriter(String baseDir, String prefix)
			throws RecoverableException {
		this(baseDir, prefix, FileBasedRecoverable.TASK_PER_FILE);
	}

	public TaskFileWriter(String baseDir, String prefix, int taskPerFile)
			throws RecoverableException {
		this.baseDir = baseDir;
		this.prefix = prefix;
		this.taskPerFile = taskPerFile;
		File dir = new File(baseDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		try {
			// Runs before the first file is opened, so numbered files left by an earlier, longer
			// list do not remain beside the new ones.
			removeExistingTaskFiles();
		} catch (IOException e) {
			throw new RecoverableException(
					"Failed to remove abandoned tasks files in " + baseDir
							+ ". (Reason: " + e.getMessage() + ")");
		}

		try {
			File file = new File(FileUtils.join(baseDir, prefix + taskFileNumber));
			writer = new BufferedWriter(new FileWriter(file));
		} catch (IOException e) {
			throw new RecoverableException(
					"Failed to open task list files. (Reason: " + e.getMessage()
							+ ")");
		}
	}

	public void writeTask(ITask task) throws RecoverableException {
		try {
			// Checked before writing, so each file holds exactly taskPerFile names. With 500000,
			// the 500001st task becomes line one of prefix plus 2.
			if (taskCounterInFile == taskPerFile) {
				writer.close();
				taskFileNumber++;
				taskCounterInFile = 0;
				File file = new File(FileUtils.join(baseDir, prefix + taskFileNumber));
				writer = new BufferedWriter(new FileWriter(file, true));
			}
			writer.write(task.getName() + System.getProperty("line.separator"));
			taskCounterInFile++;
		} catch (IOException e) {
			throw new RecoverableException(
					"Failed to write to the file. (Reason: " + e.getMessage()
							+ ")");
		}
	}

	public void close() throws IOException {
		// Flushes the buffered names; without this, the last names may never reach the file.
		writer.close();
	}

	/**
	 * List all files in baseDir using File.list() and delete old task files.
	 * 
	 * @throws IOException
	 */
	private void removeExistingTaskFiles() throws IOException {
		File dir = new File(baseDir);
		String[] files = dir.list();
		if (files == null) {
			throw new IOException("Unable to list directory " + dir);
		}
		for (String file : files) {
			if (file.startsWith(prefix)) {
				// make sure it's a task file
				try {
					// Only names with an integer suffix are deleted; a file such as prefix plus
					// "x" is kept.
					Integer.parseInt(file.substring(prefix.length()));
				} catch (NumberFormatException e) {
					continue;
				}
				FileUtils.deleteFile(new File(FileUtils.join(baseDir, file)));
			}
		}

	}
}
