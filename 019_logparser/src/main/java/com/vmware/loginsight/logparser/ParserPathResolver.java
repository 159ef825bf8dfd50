package com.vmware.loginsight.logparser;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;

import java.io.File;

public class ParserPathResolver {
    private ParserPathResolver() {}

    public static String resolvePath(final String parserPath, final String filepath) {

       // A path without a leading "/" is taken relative to the parser directory.
       if (!filepath.startsWith("/")) {
          return FileUtils.join(new String[] { parserPath, filepath });
       }

       // then, first try to locate the parser as user defined.
       File dir = FileManager.getUnsafeFileInData("parsers");
       // A leading "/" is resolved under the user parsers directory first, so a user file shadows
       // a built-in one with the same path.
       File file = new File(dir, filepath);
       if (file.exists()) {
          return file.getAbsolutePath();
       }

       // if not found, look from installation provided parser directory
       dir = FileManager.getUnsafeFileInApplication(IInstallationNames.LOG_PARSERS_BUILTIN);
       // Returned even when the file does not exist there.
       return new File(dir, filepath).getAbsolutePath();
    }
}
