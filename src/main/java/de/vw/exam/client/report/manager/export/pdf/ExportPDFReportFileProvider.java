package de.vw.exam.client.report.manager.export.pdf;

import de.vw.exam.client.report.manager.api.export.pdf.IReportDesignFile;
import de.vw.exam.client.report.manager.filter.FilterHelper;
import de.vw.exam.client.report.manager.filter.ReportExplorerFilter;
import de.vw.exam.client.report.manager.filter.view.ReportView;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.log.Logger;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;

/**
 * Class that collects the report design files (.rptdesign) and views, and provides them to the
 * pdf-export dialog.
 */
public class ExportPDFReportFileProvider {

  /** Default storing location of the report design files */
  private Path path;

  /** The bundle of this plugin to lookup files inside it */
  private Bundle bundle;

  /** Logger for errorlogs */
  private Logger logger;

  /** The constuctor for the reportFileProvider. The logger is used for logging errors. */
  public ExportPDFReportFileProvider(Logger loggerObject) {
    logger = loggerObject;
    // Folder inside this bundle that holds the bundled templates, resolved through FileLocator.
    path = new Path("birt_templates/");
    bundle = Activator.getDefault().getBundle();
  }

  /** @return design files (.rptdesign) using the provided filter */
  private File[] getDesignFiles(FilenameFilter filenameFilter) {
    // Custom folder files are placed before bundled ones, so getDesignFile picks the custom file
    // when both have the same name.
    File[] files = new File[0];
    File[] filesCustom = new File[0];
    File[] filesStandard = new File[0];

    // An empty preference means no custom folder is used. A missing path or a path that is not a
    // directory is skipped as well.
    String customPath =
        Activator.getDefault().getPreferenceStore().getString("CustomReportDesignFolder");
    if (!customPath.isEmpty()) {
      File directory = new File(customPath);
      if (directory.exists() && directory.isDirectory()) {
        filesCustom = directory.listFiles(filenameFilter);
      }
    }

    try {
      String designPath = FileLocator.resolve(FileLocator.find(bundle, path, null)).getPath();
      File directory = new File(designPath);
      filesStandard = directory.listFiles(filenameFilter);
    } catch (IOException exception) {
      if (logger != null) {
        logger.error("Error locating the report design files: " + exception.getMessage(), exception);
      }
    }

    // Prioritized custom files over predefined ones
    files = Arrays.copyOf(filesCustom, filesCustom.length + filesStandard.length);
    System.arraycopy(filesStandard, 0, files, filesCustom.length, filesStandard.length);

    return files;
  }

  /** @return A list of all report design files within the bundle folder and the custom folder. */
  public List<IReportDesignFile> loadReportDesignFiles() {
    // Bundled files come first, then custom ones, which is the reverse of the order in
    // getDesignFiles.
    List<IReportDesignFile> designFiles = new ArrayList<>();

    // standard design files
    try {
      String designPath = FileLocator.resolve(FileLocator.find(bundle, path, null)).getPath();
      File directory = new File(designPath);
      addDesignFiles(directory, designFiles);
    } catch (IOException e) {
      Log.logger(this).error("Error locating the report design files: " + e.getMessage(), e);
    }

    // custom design files
    String customPath =
        Activator.getDefault().getPreferenceStore().getString("CustomReportDesignFolder");
    if (!customPath.isEmpty()) {
      File directory = new File(customPath);
      if (directory.exists() && directory.isDirectory()) {
        designFiles = addDesignFiles(directory, designFiles);
      }
    }

    return designFiles;
  }

  /**
   * Appends to the given list and returns that same list. Only names ending in ".rptdesign", in
   * any letter case, are taken.
   */
  private static List<IReportDesignFile> addDesignFiles(
      File directory, List<IReportDesignFile> designFiles) {
    File[] designs =
        directory.listFiles(
            new FilenameFilter() {
              @Override
              public boolean accept(File dir, String name) {
                if (name.toLowerCase().endsWith(".rptdesign")) {
                  return true;
                }
                return false;
              }
            });
    for (File f : designs) {
      IReportDesignFile design = new ReportDesignFile(f);
      designFiles.add(design);
    }

    return designFiles;
  }

  /** @return The designfile with the given name */
  public IReportDesignFile getDesignFile(String name) {
    File[] files =
        getDesignFiles(
            new FilenameFilter() {
              @Override
              public boolean accept(File dir, String filename) {
                // name is given without the extension and compared ignoring case. For example,
                // "Summary" matches "summary.RPTDESIGN".
                return filename.equalsIgnoreCase(name + ".rptdesign");
              }
            });

    // With several matches the first one wins, which is the one from the custom folder if present.
    if (files.length > 0) {
      return new ReportDesignFile(files[0]);
    }
    return null;
  }

  /** @return A list of the current Views */
  public List<String> getViews() {
    List<ReportView> viewList = FilterHelper.deserializeFromFile();

    List<String> views = new ArrayList<>();
    for (ReportView view : viewList) {
      views.add(view.getName());
    }

    return views;
  }

  /** @return A list of the current Filters */
  public List<String> getFilters() {
    List<String> filters = new ArrayList<>();
    List<ReportExplorerFilter> filterList = FilterHelper.deserializeFromPreferenceStore();
    for (ReportExplorerFilter filter : filterList) {
      filters.add(filter.getName());
    }

    return filters;
  }

  /** Lets the end user configure the filters */
  public void showFilterDialog(Shell shell) {
    ExportReportFilterDialog dialog = new ExportReportFilterDialog(shell);
    if (dialog.open() != 0) {
      return;
    }
  }
}
