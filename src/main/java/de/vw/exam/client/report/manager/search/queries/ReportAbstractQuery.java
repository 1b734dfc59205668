package de.vw.exam.client.report.manager.search.queries;

import de.vw.exam.client.application.search.IExamSearchQuery;
import de.vw.exam.client.report.common.lazyloading.LazyLoadingReportProjectHelper;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.datamodel.project.ProjectHelper;
import de.vw.exam.client.report.manager.search.reportmodel.ReportSearchResult;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.search2.internal.ui.SearchView;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Abstract class for search queries on report.db databases.
 * {@link ReportAbstractQuery} implements the flow of database connection
 * initialization and closing. Subclasses only have to provide an implementation
 * of {@link #doWork(IProgressMonitor, DbSession)} method, which will be called
 * for every of the given databases.
 */
public abstract class ReportAbstractQuery implements IExamSearchQuery {

  private final ReportSearchResult result = new ReportSearchResult(this);
  private final List<DbConnection> dbConnections;
  private final ArrayList<ReportModelEntity> hits = new ArrayList<ReportModelEntity>();
  /**
   * Deduplication keys, each a connection key plus an entity id. The set is set to null by
   * getHits(true) and rebuilt from hits on the next addHit.
   */
  private HashSet<Serializable> uniqueHits = null;

  /**
   * Creates a query with the given projectnames.
   * 
   * @param projectnames
   *          list of names (not IDs!) of projects to search in
   */
  public ReportAbstractQuery(List<String> projectnames) {
    this.dbConnections = getProjectDbConnections(projectnames);
  }

  public boolean canRerun() {
    return true;
  }

  public boolean canRunInBackground() {
    return true;
  }

  @Override
  public String getLabel() {
    return "Report search: ";
  }

  @Override
  public ReportSearchResult getSearchResult() {
    return this.result;
  }

  /**
   * Adds model objects to the result of the {@link ReportAbstractQuery}
   * 
   * @param entities
   *          list of model objects, which match to current search.
   */
  public void addHits(List<? extends ReportModelEntity> entities) {
    hits.ensureCapacity(hits.size() + entities.size());
    for (final ReportModelEntity entity : entities) {
      addHit(entity);
    }
  }

  /**
   * Adds model objects to the result of the {@link ReportAbstractQuery}
   * 
   * @param entity
   *          the model object, which matches to current search.
   */
  public void addHit(ReportModelEntity entity) {
    // Null entities and entities the user may not read are dropped silently.
    if (entity == null) {
      return;
    }
    if (!entity.hasRightsTo(AuthorizationKind.READ)) {
      return;
    }
    // Rebuilding from the current hits keeps deduplication covering hits added before the set was
    // discarded.
    if (uniqueHits == null) {
      uniqueHits = new HashSet<Serializable>(hits.size() + 1);
      for (final ReportModelEntity e : hits) {
        uniqueHits.add(e.getDbConnection().getUniqueKey().toString()
            + e.getId().toString());
      }
    }
    // hits are unique per database connection and entity id
    final String key = entity.getDbConnection().getUniqueKey().toString()
        + entity.getId().toString();
    // The same entity can arrive several times, for example through the metadata joins in
    // ReportNamedQuery. Only the first one is kept.
    if (uniqueHits.contains(key)) {
      return;
    }
    hits.add(entity);
    uniqueHits.add(key);
  }

  /**
   * Returns the current list of matching model objects of this search query.
   * 
   * @param cleanup
   *          if true, the algorithm containing unique objects will be cleared.
   * @return list of model objects
   */
  protected List<ReportModelEntity> getHits(boolean cleanup) {
    // A later addHit rebuilds the set from hits. The returned list is the live field, not a copy.
    if (cleanup) {
      uniqueHits = null;
    }
    return hits;
  }

  /**
   * Runs doWork once per usable connection, each in its own session and transaction, then
   * publishes all hits to the search view.
   */
  public IStatus run(IProgressMonitor monitor) throws OperationCanceledException {
    // Reset so that a rerun starts empty.
    hits.clear();
    if (uniqueHits != null) {
      uniqueHits.clear();
    }
    IStatus status = Status.OK_STATUS;
    boolean canceled = false;
    for (final DbConnection dbConnection : getDbConnections()) {
      // Null connections and connections in error are skipped without changing the status.
      if ((dbConnection == null) || dbConnection.isInError()) {
        continue;
      }
      final DbSession session = dbConnection.createSession();
      // Nothing is flushed or closed at commit. The finally block closes the session even when
      // doWork or the commit fails.
      session.setAutoFlushAtCommit(false);
      session.setAutoCloseAtCommit(false);
      try {
        session.beginTransaction();
        status = doWork(monitor, session);
        session.commitTransaction();
      } catch (final Throwable e) {
        Log.logger(this).error(
            "Internal Error committing report database transaction.", e);
        status = Status.CANCEL_STATUS;
      } finally {
        session.close();
      }
      // Cancellation is checked here only between databases. doWork may also check it within one
      // database.
      canceled = monitor.isCanceled();
      if (canceled) {
        break;
      }
    }
    // The cancel flag is passed along with the hits. getHits(true) also discards the dedup set.
    getSearchResult().setElements(getHits(true), canceled);
    // Display.getCurrent() is non-null only on the UI thread. Elsewhere the view lookup and update
    // are posted asynchronously to the workbench display.
    if (Display.getCurrent() != null) {
      final SearchView view = (SearchView) NewSearchUI.getSearchResultView();
      view.showSearchResult(result);
    } else {
      PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
        @Override
        public void run() {
          final SearchView view = (SearchView) NewSearchUI.getSearchResultView();
          view.showSearchResult(ReportAbstractQuery.this.getSearchResult());
        }
      });
    }
    return status;
  }

  /**
   * Returns the DbConnection of current search query.
   * 
   * @return list of DbConnections
   */
  public List<DbConnection> getDbConnections() {
    return this.dbConnections;
  }

  /**
   * All projects are resolved first because their connections are initialized for the whole array
   * in one call. Closed projects, failing connections and connections in error are left out, so
   * the result can be shorter than projectnames.
   */
  private static List<DbConnection> getProjectDbConnections(
      List<String> projectnames) {
    final List<DbConnection> result = new ArrayList<DbConnection>();
    final IReportProject[] projects = new IReportProject[projectnames.size()];
    for (int i = 0; i < projectnames.size(); i++) {
      projects[i] = ProjectHelper.getReportProjectNamed(projectnames.get(i));
    }
    LazyLoadingReportProjectHelper.initializeDbConnections(projects);
    for (final IReportProject project : projects) {
      if (de.vw.exam.client.utilities.util.project.ProjectHelper
          .isOpen(project.convert())) {
        DbConnection connection = null;
        try {
          connection = DbFactory.getDbConnection(project.convert());

          if ((connection != null) && !connection.isInError()) {
            result.add(connection);
          }
        } catch (final Throwable e) {
          Log.logger(ReportAbstractQuery.class).error(e.getMessage(), e);
        }
      }
    }
    return result;
  }

  /**
   * Returns the current list of searched projects.
   * 
   * @return list of {@link IProject}s.
   */
  public List<IProject> getProjects() {
    // Holds one entry per usable connection, not one per requested project name.
    final List<IProject> projects = new ArrayList<IProject>();
    for (final DbConnection c : this.dbConnections) {
      projects.add(c.getProject());
    }
    return projects;
  }

  /**
   * Executes the search query. This method will be called for every database,
   * let's the implementation work on the given {@link DbSession}. All matching
   * entities have to be added to the result, by calling {@link #addHit}.
   * 
   * @param monitor
   *          Progress monitor
   * @param session
   *          database session, the search is executed on.
   * @return {@link IStatus} of current search run.
   */
  public abstract IStatus doWork(IProgressMonitor monitor, DbSession session);
}
