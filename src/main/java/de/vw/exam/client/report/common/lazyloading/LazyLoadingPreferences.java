/*
 * A static, stateless reader of one boolean preference; every call asks the platform preferences
 * service again, so a changed setting takes effect at the next call.
 */
package de.vw.exam.client.report.common.lazyloading;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;

/**
 * Whether report projects connect to their database only when their content is first needed
 * (lazy, the default) or right away.
 */
public final class LazyLoadingPreferences {

    /** Preference node (the plug-in's instance preferences). */
    public static final String QUALIFIER = "de.vw.exam.client.report.manager";

    /** Boolean preference; default true. */
    public static final String LAZY_LOADING = "LazyLoading";

    private LazyLoadingPreferences() {
    }

    /**
     * @return true if projects are connected lazily
     */
    public static boolean isLazy() {
        IPreferencesService service = Platform.getPreferencesService();
        // Without a preferences service lazy mode is assumed; otherwise the stored value is read
        // with true as default, and the null contexts argument means the service's default scope
        // lookup order.
        return service == null || service.getBoolean(QUALIFIER, LAZY_LOADING, true, null);
    }
}
