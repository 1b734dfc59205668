/*
 * Value object naming a channel by group and channel name. getSignalData resolves it by exact name
 * match and silently drops it when either name is unknown.
 */
package de.vw.exam.client.mdf4.reader;

/**
 * Names one channel (signal) of an MDF4 file: the name of its channel group (as listed by
 * {@link Mdf4Access#getSignalInfos()}) and the channel name.
 */
public class SignalInfo {

    private final String groupName;

    private final String signalName;

    /**
     * @param groupName the group name as listed by {@link Mdf4Access#getSignalInfos()}
     * @param signalName the channel name
     */
    public SignalInfo(String groupName, String signalName) {
        // Not checked for null; a null group name simply finds no group.
        this.groupName = groupName;
        this.signalName = signalName;
    }

    /** @return the channel group name */
    public String getGroupName() {
        return groupName;
    }

    /** @return the channel name */
    public String getSignalName() {
        return signalName;
    }
}
