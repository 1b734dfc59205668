/*
 * Supplies text, image, background color and cell rendering for one column of the search result
 * tree, chosen by the column index passed in. Text is first looked up in the supplied cache under
 * the element's id; on a miss, the per-column getter computes it and stores it back. Report and
 * path text come from walking parent links, which for some entity types reloads them in a short
 * database session. Background colors depend on the element's initial or current valuation; they
 * are created lazily and released in dispose.
 */
package de.vw.exam.client.report.manager.search.reportmodel;

import de.vw.exam.client.common.ui.browser.BrowserWorkbenchAdapterLabelProvider;
import de.vw.exam.client.common.ui.provider.DecoratingCellLabelProvider;
import de.vw.exam.client.report.common.labelprovider.ValuationWorkbenchLabelProvider;
import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.Modelmessage;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Statisticdataitem;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.Testrunitem;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.api.adapter.IReportManagerAdapter;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.hibernate.Hibernate;

/**
 * This column labelprovider for all TreeColumns.
 *
 * Important responsibilities are
 * - the handling of colors.
 * - display the text for columns
 *
 */
public class ReportSearchResultColumnLabelProvider extends BrowserWorkbenchAdapterLabelProvider {

    /**
     * Column indices compared against columnIdx. The numbering does not follow declaration order:
     * FINAL_VALUATION is 5 while DATE is 2.
     */
    public final static int NAME = 0;

    public final static int VALUATION = 1;

    public final static int FINAL_VALUATION = 5;

    public final static int DATE = 2;

    public final static int REPORT = 3;

    public final static int PATH = 4;

    private final int columnIdx;
    private DecoratingCellLabelProvider nameProvider;
    
    /**
     * Text already computed for an element, keyed by getId. Every getter adds its result here
     * except the Report branch of getReportString.
     */
    private final Map<String, String> cache;

    /**
     * One SWT Color per valuation, filled on first use by getCachedColor and disposed in dispose.
     */
    private final Map<ValuationEnum, Color> colors = new EnumMap<ValuationEnum, Color>(ValuationEnum.class);

    public ReportSearchResultColumnLabelProvider(final int columnIdx, final Map<String, String> cache) {
        this.columnIdx = columnIdx;
        this.cache  = cache;
        // Name cells are rendered by a valuation-aware label provider wrapped with the workbench's
        // label decorators; update uses it for entity rows.
        this.nameProvider = new DecoratingCellLabelProvider(new DecoratingLabelProvider(new ValuationWorkbenchLabelProvider(), PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator()));
    }

    @Override
    public String getText(final Object element) {
        // Group rows show their name and element count, e.g. "Tests (4)", only in column 0. Other
        // columns stay blank, and the cache is not consulted for groups.
        if (element instanceof Group) {
        	if (columnIdx == 0) {
        		return ((Group)element).getDisplayName();
        	} else {
        		return "";
        	}
        }
        
        // A cached entry wins over recomputation. Unknown column indices fall through to the
        // inherited text.
        final String text = cache.get(getId(element));
        if (text != null) {
            return text;
        }
        switch (columnIdx) {
            case NAME:
                return getNameString(element);
            case VALUATION:
                return getValuationString(element);
            case DATE:
                return getDateString(element);
            case REPORT:
                return getReportString(element);
            case PATH:
                return getPathString(element);
            case FINAL_VALUATION:
            	return getFinalValuationString(element);
            default:
                return super.getText(element);
        }
    }

	@Override
    public Image getImage(final Object element) {
        // Only the name column shows an icon.
        if (columnIdx == NAME) {
            return super.getImage(element);
        }
        return null;
    }

    @Override
    public void update(final ViewerCell cell) {
    	// Entity cells in the name column are drawn by nameProvider so decorations apply. Group
    	// rows and every other column use the inherited rendering.
    	if (columnIdx == NAME && !(cell.getElement() instanceof Group)) {
    		nameProvider.update(cell);
    	} else {
    		super.update(cell);
    	}
    }

    @Override
    public Color getBackground(final Object element) {
        // The VALUATION column colors by the initial valuation and FINAL_VALUATION by the current
        // one. Any other column leaves valuation null and so gets the inherited background.
        ValuationEnum valuation = null;
        if (columnIdx == VALUATION) {
            valuation = getInitialValuation(element);
        } else if (columnIdx == FINAL_VALUATION) {
        	valuation = getValuation(element);
        }
        final Color res = getColorByValuation(valuation);
        if (res == null) {
            return super.getBackground(element);
        }
        return res;
    }

    private Color getColorByValuation(final ValuationEnum valuation) {
        // Maps each listed valuation to a fixed RGB shade. A null or unlisted valuation returns
        // null, so the caller falls back to the inherited color.
        if (valuation != null) {
            switch (valuation) {
                case INFO:
                    return getCachedColor(valuation, 102, 153, 204);
                case PASS:
                    return getCachedColor(valuation, 154, 255, 154);
                case OPEN:
                    return getCachedColor(valuation, 255, 255, 160);
                case FAIL:
                    return getCachedColor(valuation, 199, 111, 111);
                case ERROR:
                    return getCachedColor(valuation, 255, 160, 122);
                default:
                    break;
            }
        }
        return null;
    }

    private Color getCachedColor(final ValuationEnum valuation, final int red, final int green, final int blue) {
        // Creates the color on the default display only the first time a valuation is seen, so
        // repeated cell paints reuse one instance.
        Color color = colors.get(valuation);
        if (color == null) {
            color = new Color(Display.getDefault(), red, green, blue);
            colors.put(valuation, color);
        }
        return color;
    }

    @Override
    public void dispose() {
        // Releases every color this provider created. Clearing the map lets getCachedColor
        // recreate them if the provider is used again.
        for (final Color color : colors.values()) {
            color.dispose();
        }
        colors.clear();
        super.dispose();
    }

    private String getNameString(final Object element){
    	// Uses a fresh workbench label provider on each call to get the plain adapter label, then
    	// caches it.
    	final String result = new WorkbenchLabelProvider().getText(element);
        cache.put(getId(element), result);
        return result;
    }

    private String getValuationString(final Object element) {
        final ValuationEnum valuation = getInitialValuation(element);
        // An element whose type gives no valuation (anything other than a Test, Subtest, Grp or
        // Report) shows an empty string, which is cached too.
        final String result = valuation == null ? "" : valuation.name();
        cache.put(getId(element), result);
        return result;
    }

    private String getFinalValuationString(final Object element) {
        final ValuationEnum finalValuation = getValuation(element);
        final String res = finalValuation == null ? "" : finalValuation.name();
        cache.put(getId(element),res);
        return res;
    }

    private String getDateString(final Object element) {
        // The creation time comes from the element's IReportManagerAdapter. Elements with no such
        // adapter show and cache an empty string.
        final IReportManagerAdapter adapter = Platform.getAdapterManager().getAdapter(element, IReportManagerAdapter.class);
        String result = "";
        if (adapter != null) {
            result = adapter.getCreationTime(element);
        }
        cache.put(getId(element), result);
        return result;
    }

    private String getReportString(final Object element){
        // A Report names itself and is returned without caching. Any other element walks to its
        // top ancestor below the report and asks that ancestor for its report.
        if (element instanceof Report) {
            return ((Report)element).getName();
        }
        final Object rootParent = getRootParent(element, null);
        final Report report = getReport(rootParent);
        final String result = report != null ? report.getName() : "";
        cache.put(getId(element), result);
        return result;
    }

    private String getPathString(final Object element){
        // Collects ancestor labels root first and joins them with dots, trimming the final dot.
        // For example, labels G then T give "G.T", and an empty path gives "".
        final List<String> path = new ArrayList<String>();
        getRootParent(element, path);

        final StringBuilder sb = new StringBuilder();
        for (final String s : path) {
            sb.append(s);
            sb.append(".");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length()-1);
        }
        final String result = sb.toString();
        cache.put(getId(element), result);
        return result;
    }

    private static String getId(final Object element){
    	// Entities get a key made of runtime class name, '#' and id; a Test with id 42 maps to its
    	// class name followed by "#42". Other objects fall back to their hash code.
    	if (element instanceof ReportModelEntity) {
    	    return element.getClass().getName() + "#" + String.valueOf(((ReportModelEntity)element).getId());
    	}
        return String.valueOf(element.hashCode());
    }

    private Object getRootParent(final Object element, final List<String> path) {
        // Recurses upward one parent at a time and stops at an element with no workbench adapter
        // or no parent, returning that element as the root. When path is non-null, each visited
        // label is inserted at the front so the list reads from root to element. A Metadata with
        // an empty label contributes "(default)".
        final IWorkbenchAdapter adapter = Platform.getAdapterManager().getAdapter(element,IWorkbenchAdapter.class);
        if (adapter == null) {
            return element;
        }

        if (path != null) {
            final String label = adapter.getLabel(element);
            if ((label != null) && (!label.isEmpty())) {
                path.add(0, label);
            } else if (element instanceof Metadata) {
                path.add(0, "(default)");
            }
        }

        final Object parent = getParent(adapter, element);

        if (parent == null) {
            return element;
        }
        return getRootParent(parent, path);
    }

    private static Object getParent(final IWorkbenchAdapter adapter, final Object element) {
        Object parent = null;

        // For four entity types the element is reloaded into a new session before its parent link
        // is read, and Hibernate.initialize loads the parent while that session is open. Every
        // other element asks the workbench adapter.
        DbSession session = null;
        try {
            if (element instanceof Testrunitem) {
                Testrunitem testunititem = (Testrunitem)element;
                session = testunititem.getDbConnection().createSession();
                session.beginTransaction();
                testunititem = testunititem.reload(session);
                parent = testunititem.getTest();
                Hibernate.initialize(parent);

            } else if (element instanceof de.vw.exam.client.report.datamodel.Error) {
                de.vw.exam.client.report.datamodel.Error error = (de.vw.exam.client.report.datamodel.Error)element;
                session = error.getDbConnection().createSession();
                session.beginTransaction();
                error = error.reload(session);
                parent = error.getTest();
                Hibernate.initialize(parent);
            } else if (element instanceof Metadataitem) {
                Metadataitem metadataitem = (Metadataitem)element;
                session = metadataitem.getDbConnection().createSession();
                session.beginTransaction();
                metadataitem = metadataitem.reload(session);
                parent = metadataitem.getMetadata();
                Hibernate.initialize(parent);
            } else if (element instanceof Metadata) {
                Metadata metadata = (Metadata)element;
                session = metadata.getDbConnection().createSession();
                session.beginTransaction();
                metadata = metadata.reload(session);
                // A Metadata may hang under another Metadata or under a Test. The Test is used
                // only when no parent Metadata exists, and initialize is skipped when both are
                // null.
                parent = metadata.getParent();
                if (parent == null) {
                    parent = metadata.getTest();
                }
                if (parent != null) {
                    Hibernate.initialize(parent);
                }
            } else {
                parent = adapter.getParent(element);
            }
        } finally {
            // The transaction is committed in finally, so it is closed even if reload or
            // navigation throws.
            if (session != null) {
                session.commitTransaction();
            }
        }
        // A Report parent is treated as no parent, so walks end one level below the report and the
        // report's own label never enters the path.
        if ((parent != null) && (parent instanceof Report)) {
            return null;
        }
        return parent;
    }

    /**
     * Reads the current valuation. Unlike getInitialValuation it also covers Modelmessage; other
     * types give null.
     */
    private static ValuationEnum getValuation(final Object element) {
        ValuationEnum valuation = null;
    	if (element instanceof Test) {
            valuation = ((Test)element).getValuation();
        } else if (element instanceof Subtest) {
            valuation = ((Subtest)element).getValuation();
        } else if (element instanceof Grp) {
            valuation = ((Grp)element).getValuation();
        } else if (element instanceof Report) {
            valuation = ((Report)element).getValuation();
        } else if (element instanceof Modelmessage) {
        	valuation = ((Modelmessage)element).getValuation();
        }
    	return valuation;
	}

	private static ValuationEnum getInitialValuation(final Object element) {
        ValuationEnum valuation = null;
        if (element instanceof Test) {
            valuation = ((Test)element).getInitialValuation();
        } else if (element instanceof Subtest) {
            valuation = ((Subtest)element).getInitialValuation();
        } else if (element instanceof Grp) {
            valuation = ((Grp)element).getInitialValuation();
        } else if (element instanceof Report) {
            valuation = ((Report)element).getInitialValuation();
        }
        return valuation;
    }

    private static Report getReport(final Object rootParent) {
        // Only a top ancestor that is a Grp, Modelmessage, Metadata or Statisticdataitem yields a
        // report. Other entity types open a session but return null, and non-entities return null
        // at once.
        if (!(rootParent instanceof ReportModelEntity)) {
            return null;
        }

        Report report = null;
        DbSession session = null;

        final ReportModelEntity entity = (ReportModelEntity)rootParent;
        try {
            session = entity.getDbConnection().createSession();
            session.beginTransaction();
            if (rootParent instanceof Grp) {
            	final Grp group = (Grp)entity.reload(session);
                report = group.getReport();
            } else if (rootParent instanceof Modelmessage) {
            	final Modelmessage modelmessage = (Modelmessage)(entity.reload(session));
            	report = modelmessage.getReport();
            } else if (rootParent instanceof Metadata) {
            	final Metadata metadata = (Metadata)(entity.reload(session));
                report = metadata.getReport();
            } else if (rootParent instanceof Statisticdataitem) {
            	final Statisticdataitem statisticdataitem = (Statisticdataitem)(entity.reload(session));
                report = statisticdataitem.getReport();
            }
        } finally {
            // The report is initialized before the commit so its name can be read after the
            // session has finished.
            if (report != null) {
                Hibernate.initialize(report);
            }
            if (session != null) {
                session.commitTransaction();
            }
        }
        return report;
    }

}
