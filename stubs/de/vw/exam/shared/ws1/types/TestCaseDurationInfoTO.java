// Stands in for the modelling server client API, which cannot be had here.
package de.vw.exam.shared.ws1.types;

/**
 * The duration of one test case, as sent to the server.
 */
public abstract class TestCaseDurationInfoTO {

    private String duration;

    /** The duration as the report states it (execution time). */
    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
