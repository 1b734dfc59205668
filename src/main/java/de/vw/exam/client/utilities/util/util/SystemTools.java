/*
 * Reports the operating system's process id of the running JVM through ProcessHandle.
 */
package de.vw.exam.client.utilities.util.util;

/**
 * System information.
 */
public final class SystemTools {

    private SystemTools() {
    }

    /**
     * @return the process id of this JVM
     */
    public static long getPid() {
        return ProcessHandle.current().pid();
    }
}
