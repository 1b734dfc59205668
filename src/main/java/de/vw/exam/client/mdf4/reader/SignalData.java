/*
 * Holds the result of reading one channel: its group and channel name plus two parallel arrays in
 * which index i belongs to record i.
 */
package de.vw.exam.client.mdf4.reader;

/**
 * The values of one channel read from an MDF4 file, with the master (time) value of each record at
 * the same index.
 */
public class SignalData {

    private final String groupName;

    private final String signalName;

    /**
     * Shared with every other signal of the same group read in the same getSignalData call, so
     * changing it changes theirs too.
     */
    private final double[] timeValues;

    private final double[] signalValues;

    /**
     * @param groupName the channel group name
     * @param signalName the channel name
     * @param timeValues the master value of each record
     * @param signalValues the channel value of each record
     */
    public SignalData(String groupName, String signalName, double[] timeValues, double[] signalValues) {
        this.groupName = groupName;
        this.signalName = signalName;
        // The arrays are kept as passed, not copied; both have one entry per record.
        this.timeValues = timeValues;
        this.signalValues = signalValues;
    }

    /** @return the channel group name */
    public String getGroupName() {
        return groupName;
    }

    /** @return the channel name */
    public String getSignalName() {
        return signalName;
    }

    /** @return the master (time) values, one per record */
    public double[] getTimeValues() {
        // Returns the kept array itself.
        return timeValues;
    }

    /** @return the channel values, one per record */
    public double[] getSignalValues() {
        return signalValues;
    }
}
