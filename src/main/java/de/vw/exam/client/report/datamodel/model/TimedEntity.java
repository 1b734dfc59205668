/*
 * Keeps an entity's timestamp as one nullable Long and converts to or from Date on each access, so
 * the Date view and the queried millisecond property always agree.
 */
package de.vw.exam.client.report.datamodel.model;

import java.util.Date;

/**
 * An entity with a point in time, stored as milliseconds (property "timeLongValue", used by
 * queries) and also offered as a {@link Date}.
 */
public abstract class TimedEntity extends ReportModelEntity {

    private Long timeLongValue;

    /**
     * @return the time, null if none is set
     */
    public Date getTime() {
        // A new Date is built on each call, so changing the returned object leaves the entity's
        // time unchanged.
        return timeLongValue == null ? null : new Date(timeLongValue.longValue());
    }

    public void setTime(Date time) {
        this.timeLongValue = time == null ? null : Long.valueOf(time.getTime());
    }

    /**
     * @return the time in milliseconds since 1970, null if none is set
     */
    public Long getTimeLongValue() {
        return timeLongValue;
    }

    public void setTimeLongValue(Long timeLongValue) {
        this.timeLongValue = timeLongValue;
    }
}
