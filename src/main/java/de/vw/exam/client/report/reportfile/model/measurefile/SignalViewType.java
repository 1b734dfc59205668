/*
 * Links a view entry, identified by its own id and an enable flag, to a SignalDataType. The link
 * is a direct object reference rather than an id lookup.
 */
package de.vw.exam.client.report.reportfile.model.measurefile;

/** A signal shown on a signal system (axis); signal is the same object as in the file's signal list. */
public class SignalViewType {

    private String id;
    private Boolean enable;
    /**
     * Stores the reference as given, not a copy, so changes made through it show in every holder
     * of the same object.
     */
    private SignalDataType signal;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public Boolean isEnable() { return enable; }
    public void setEnable(Boolean enable) { this.enable = enable; }
    public SignalDataType getSignal() { return signal; }
    public void setSignal(SignalDataType signal) { this.signal = signal; }
}
