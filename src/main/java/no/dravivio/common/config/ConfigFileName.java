package no.dravivio.common.config;

import java.io.File;
import java.util.Arrays;

import no.dravivio.common.Globals;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.msg.EnvironmentException;

/** Algorithms for how our config file names are come up with.
 *
 */
public class ConfigFileName {
    // config file names are prefixed with the current profile name: PROFILE.FILENAME
    public static final String prefix = ApplicationRunner.getCurrentProfile().getName() + '.';

    /**
     * @return file name prefixed with profile name in product storage dir
     *              or file name prefixed with profile name in ../res/config
     *              or file name in ../res/config
     */
    public static String getConfigReadPath(String fileName) throws EnvironmentException {
        // Candidates are tried in order, and the first that exists wins. With profile "lab" and
        // file "x.xml" they are <storage dir>/lab.x.xml, ../res/config/lab.x.xml, then
        // ../res/config/x.xml. The ../res paths are relative to the working directory.
        File[] configCandidates = new File[]{
                new File(Globals.getProductStorageDir(), prefix + fileName),
                new File("../res/config/" + prefix + fileName),
                new File("../res/config/" + fileName),
        };
        for (File configFile : configCandidates) {
            if (configFile.exists()) {
                return configFile.getPath();
            }
        }
        throw new EnvironmentException(String.format("Cannot find any of config files: %s%n", Arrays.toString(configCandidates)));
    }

    /**
     * @return file name prefixed with profile name in product storage dir
     */
    public static String getConfigWritePath(String fileName) {
        // Always the first read candidate, so a written file takes precedence on the next read.
        File configFile = new File(Globals.getProductStorageDir(), prefix + fileName);
        return configFile.getPath();
    }

    public static String getDefaultConfig(String fileName) {
        // Neither prefixed nor checked for existence.
        return "../res/config/" + fileName;
    }
}
