/*
 * Collects report images for a test. It reloads the test in a new session, walks the measure views
 * of its measure data and then those of its measurements, and turns each view that qualifies into
 * a triple of name, description and image file name. Views that are hidden from the report, have
 * no enabled signal or fail to export are left out.
 */
package de.vw.exam.client.report.manager.export.pdf;

import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.Measureview;
import de.vw.exam.client.report.datamodel.Signalsystem;
import de.vw.exam.client.report.datamodel.Signalview;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.api.export.pdf.IReportImageProvider;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class AbstractReportImageProvider implements IReportImageProvider {

  @Override
  public List<String[]> exportImages(Test t) {

    List<String[]> imageList = new ArrayList<>();

    // The session is closed in finally on every path; the commit is reached only when all views
    // were handled without an exception.
    DbSession session = t.getDbConnection().createSession();
    session.setAutoFlushAtCommit(false);
    try {
      session.beginTransaction();
      Test test = t.reload(session);

      // Measure data views come first and measurement views second, which fixes the order of the
      // returned list.
      Set<Measuredata> measuredatas = test.getMeasuredatas();
      for (Measuredata measuredata : measuredatas) {
        for (Measureview v : measuredata.getMeasureviews()) {
          String[] image = exportView(v);
          if (image != null) {
            imageList.add(image);
          }
        }
      }

      for (Measurement measurement : test.getMeasurements()) {
        for (Measureview v : measurement.getMeasureviews()) {
          String[] image = exportView(v);
          if (image != null) {
            imageList.add(image);
          }
        }
      }
      session.commitTransaction();
      return imageList;
    } finally {
      session.close();
    }
  }

  /**
   * Returns {name, description, file name}, or null to tell the caller to leave the view out.
   */
  private String[] exportView(Measureview view) {

    if (!view.getShowInReport()) {
      return null;
    }

    boolean hasActiveSignals = false;

    // Signal systems named xAxis are ignored, so a view whose only enabled signals are on the x
    // axis yields no image.
    for (Signalsystem system : view.getSignalsystems()) {
      if (system.getSystem().equals("xAxis")) {
        continue;
      }
      for (Signalview signalView : system.getSignalviews()) {
        if (signalView.getEnable()) {
          hasActiveSignals = true;
          break;
        }
      }
      if (hasActiveSignals) {
        break;
      }
    }
    if (hasActiveSignals) {
      try {
        String name = view.getName();
        String description = "";
        // The description comes from the measure data if set, else from the measurement, else it
        // stays empty.
        if (view.getMeasuredata() != null) {
          description = view.getMeasuredata().getDescription();
        } else if (view.getMeasurement() != null) {
          description = view.getMeasurement().getDescription();
        }

        // In order to format the text we give to birt,
        // we replace every tab with 4 whitespace
        description = description.replaceAll("\t", "    ");

        String filename = exportImage(view);
        return new String[] {name, description, filename};
      } catch (IOException e) {
        // An export failure is logged and turned into null, so one failing view does not stop the
        // other images.
        String message = "Failed to export measureview graphics. " + e.getMessage();
        Log.logger(this).error(message, e);
        return null;
      }
    }
    return null;
  }
}
