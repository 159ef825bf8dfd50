package com.vmware.loginsight.logparser;

import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.executor.ProcessExecutor;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.Logger;

public class Preprocessor
{
   private static final Logger logger = CustomLogger.getLogger(Preprocessor.class);

   private static final String INPUT_ARGUMENT = "$IN";
   private static final String OUTPUT_ARGUMENT = "$OUT";

   private static final String TEMP_DIRECTORY = "parser_temp";
   private static final String TEMP_FILE_PREFIX = "LIPreprocess.";
   private static final String TEMP_FILE_SUFFIX = ".out";

   /**
    * Preprocessing command is provided by user as-is, so we cannot directly add input and output files.
    * Instead, the command contains the placeholders $IN and $OUT. During preprocessing, the
    * placeholder arguments are replaced with the actual paths to the input and output files.
    */
   private String[] cmdArray;
   private int inputIndex;
   private int outputIndex;

   public Preprocessor(final String command)
   {
      // Split on whitespace with no quoting, so no argument can contain a space.
      cmdArray = command.split("\\s+");
      inputIndex = -1;
      outputIndex = -1;
      // Placeholders must be whole tokens; "--in=$IN" is not recognised. If a placeholder repeats,
      // only its last position is replaced.
      for (int i = 0; i < cmdArray.length; ++i) {
         if (cmdArray[i].equals(INPUT_ARGUMENT)) {
            inputIndex = i;
         } else if (cmdArray[i].equals(OUTPUT_ARGUMENT)) {
            outputIndex = i;
         }
      }
      // Both placeholders are required, so preprocess always has a slot for each path.
      if (inputIndex == -1) {
         throw new IllegalArgumentException("Preprocessing command does not specify input file argument");
      }
      if (outputIndex == -1) {
         throw new IllegalArgumentException("Preprocessing command does not specify output file argument");
      }
   }

   public File preprocess(final String inputFilename) throws IOException
   {
      File tempDir = FileManager.getUnsafeFileInData(TEMP_DIRECTORY);
      if (!tempDir.exists() && !tempDir.mkdirs()) {
         throw new IOException("Failed to create temporary directory " + tempDir.getAbsolutePath());
      }
      // A new temp file is made on every call and returned to the caller, who owns it afterwards.
      File outputFile = File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX, tempDir);
      // The shared array is rewritten in place, so calls on one instance must not overlap. The
      // indexes stay valid for later calls.
      cmdArray[inputIndex] = inputFilename;
      cmdArray[outputIndex] = outputFile.getAbsolutePath();
      int exitValue = (new ProcessExecutor(cmdArray)).startProcessAndWait();
      // A non-zero exit is logged, the possibly empty or partial output file is removed and the
      // call fails.
      if (exitValue != 0) {
         logger.warn(String.format("Preprocessing %s exited with error code %d", inputFilename, exitValue));
         outputFile.delete();
         throw new IOException(String.format("Preprocessing %s exited with error code %d", inputFilename, exitValue));
      }
      return outputFile;
   }
}
