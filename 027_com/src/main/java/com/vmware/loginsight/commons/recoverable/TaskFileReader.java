package com.vmware.loginsight.commons.recoverable;

import com.vmware.loginsight.commons.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Read file based tasks.
 */
public class TaskFileReader {

	public static final int READ_BUFFER_SIZE = 4096;

	private String baseDir;

	private BufferedReader reader;

	private String prefix;

	private int taskPerFile;

	private int taskCounter;

	public TaskFileReader(String baseDir, String prefix, int skipTask,
			int taskPerFile) throws IOException, RecoverableException {
		this.baseDir = baseDir;
		this.prefix = prefix;
		this.taskPerFile = taskPerFile;
		taskCounter = skipTask;
		// init the reader
		openReader(skipTask);
	}

	public TaskFileReader(String baseDir, String prefix, int skipTask)
			throws IOException, RecoverableException {
		this(baseDir, prefix, skipTask, FileBasedRecoverable.TASK_PER_FILE);
	}

	public ITask readTask() throws IOException {
		try {
			// Crossing a file boundary opens the next file; this also fires on the first read when
			// skipTask is a multiple of taskPerFile, reopening the same file at the same position.
			if (taskCounter % taskPerFile == 0) {
				reader.close();
				openReader(taskCounter);
			}
			String str = reader.readLine();
			ITask task = null;
			if (str != null) {
				task = new StringTask(str);
				taskCounter++;
			}
			return task;
		} catch (RecoverableException e) {
			// A missing next file, as after exactly taskPerFile tasks, ends the list with null.
			return null;
		}
	}

	public void close() throws IOException {
		reader.close();
	}

	/**
	 * Opens the task file holding the given task and skips the tasks before it.
	 * 
	 * @param skipTask
	 * @throws IOException
	 * @throws RecoverableException
	 */
	protected void openReader(int skipTask) throws IOException,
			RecoverableException {
		// E.g. skipTask 1200000 with 500000 per file opens tasks.3 and skips 200000 lines; ids
		// start at 1 like the writer's.
		int taskFileId = skipTask / taskPerFile + 1;
		int skipTaskInFile = skipTask % taskPerFile;
		File file = new File(FileUtils.join(baseDir, prefix + taskFileId));
		try {
			reader = new BufferedReader(new FileReader(file), READ_BUFFER_SIZE);
		} catch (FileNotFoundException e) {
			throw new RecoverableException("There are not enough tasks to skip");
		}

		// skip the tasks
		for (int i = 0; i < skipTaskInFile; i++) {
			if (reader.readLine() == null) {
				throw new RecoverableException(
						"There are not enough tasks to skip");
			}
		}
	}
}
