/*
 * Runs a report database query for the stored results belonging to one browser element. doWork
 * chooses a search part and Hibernate criteria by element type: test cases are resolved to their
 * test case id through a server details call, admin cases match by uuid, and test suites match by
 * suite uuid. The part's own restrictions and ordering are then added, and the row count is capped
 * at the limit. The entities found are handed to addHits.
 */
package de.vw.exam.client.report.manager.search.modeller;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.search.queries.ReportAbstractQuery;
import de.vw.exam.client.report.manager.search.queries.ReportSearchPart;
import de.vw.exam.client.report.manager.search.queries.SearchPart;
import de.vw.exam.client.report.manager.search.queries.TestSearchPart;
import de.vw.exam.client.rpc.api.ExamServerRepo;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.browser.AdminCaseBrowserTO;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.browser.LegacyAdminCaseBrowserTO;
import de.vw.exam.shared.ws1.browser.LegacyTestCaseBrowserTO;
import de.vw.exam.shared.ws1.browser.TestCaseBrowserTO;
import de.vw.exam.shared.ws1.browser.TestSuiteBrowserTO;
import de.vw.exam.shared.ws1.properties.DetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.TestCaseDetailsPropertiesTO;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

public class SearchForResultsQuery extends ReportAbstractQuery {

    /**
     * The element searched for. Its runtime type decides which branch of doWork applies, and its
     * name appears in the label.
     */
    private final BrowserElementTO element; 
    private final int limit;

    /**
     * Query searching for results (Assignments) for the selected element
     * @param reportProject 
     * @param element 
     * @param limit 
     */
    public SearchForResultsQuery(String reportProject, BrowserElementTO element, int limit) {
        // The query covers a single report project, passed to the superclass as a one-element
        // list.
        super(Arrays.asList(reportProject));
        this.element = element; 
        this.limit = limit; 
    }

    @Override
    public IStatus doWork(IProgressMonitor monitor, DbSession session) {
        monitor.beginTask(getLabel(), IProgressMonitor.UNKNOWN);

        SearchPart part = null; 
        Criteria crit = null;
        
        boolean isTestCase = false; 
        
        if (element instanceof LegacyTestCaseBrowserTO || element instanceof TestCaseBrowserTO) {
            DetailsPropertiesTO dtoTo;
            try {
                // A failed server call is logged and ends the query with CANCEL_STATUS, with no
                // hits added.
                dtoTo = ExamServerRepo.INSTANCE.srv().properties().loadDetails(element);
            } catch (Exception e) {
                Log.logger(this).error("Server call failed", e);
                return Status.CANCEL_STATUS;
            }

            // Details of any other type leave part null, so no query runs and the method finishes
            // with OK_STATUS and no hits.
            if (dtoTo instanceof TestCaseDetailsPropertiesTO) {
                isTestCase = true; 
                String testCaseId = ((TestCaseDetailsPropertiesTO)dtoTo).getTestCaseId().getDisplayText();
                part = new TestSearchPart();
                crit = session.createCriteria(part.getClazz()); 
                
                if (ElementKind.TEST_CASE.equals(dtoTo.getType())) {
                    // Case-insensitive prefix match: an id of ABC also matches stored ids abc and
                    // ABC1.
                    crit.add(Restrictions.ilike("testCaseId", testCaseId + '%')); 
                } else if (ElementKind.LEGACY_TEST_CASE.equals(dtoTo.getType())) { 
                    crit.add(((TestSearchPart)part).getTestCaseIdCrit(testCaseId));
                } 
            }
        } else if (element instanceof LegacyAdminCaseBrowserTO || element instanceof AdminCaseBrowserTO) {
            String uuid = element.getUuid();
            part = new TestSearchPart(); 
            crit = session.createCriteria(part.getClazz()); 
            crit.add(((TestSearchPart)part).getTestCaseIdCrit(uuid)); 
        } else if (element instanceof TestSuiteBrowserTO) {
            String uuid = element.getUuid();
            part = new ReportSearchPart();
            crit = session.createCriteria(part.getClazz());
            crit.add(((ReportSearchPart)part).getTestSuiteCrit(uuid)); 
        }
        
        if (part != null && crit != null) {
            Map<String, Object> restrictions = part.getRestrictions();
            for (String key : restrictions.keySet()) {
                // The this.class restriction is kept only in the test case branch; the admin case
                // and test suite branches drop it.
                if (!isTestCase && key.equals("this.class")) {
                    continue;
                }
                crit = crit.add(Restrictions.eq(key, restrictions.get(key)));
            }
            crit.addOrder(part.getOrder());
            // setMaxResults caps the rows returned. For example, a limit of 100 yields at most 100
            // entities even if more match.
            crit.setMaxResults(this.limit); 
            List<? extends ReportModelEntity> list = crit.list();
            
            addHits(list);
        }
        
        // Cancellation is checked only after the query has finished, so a cancelled run still adds
        // its hits before returning CANCEL_STATUS.
        monitor.worked(1); 
        if (monitor.isCanceled()) {
            return Status.CANCEL_STATUS; 
        }
        return Status.OK_STATUS;
    }

    @Override
    public String getLabel() {
        // Also used as the progress task name in doWork; the limit appears in the form Lim(100).
        return "Report search: Results for element '" + element.getName().getDisplayText() + "' " + "Lim(" + this.limit + ")"; 
    }

}
