/*
 * Decides whether a Test gets the image tab: it returns true as soon as the Test, reloaded in a
 * new database session, has an attachment that ImageFilter accepts, and false for anything else,
 * including a Test without attachments.
 */
package de.vw.exam.client.report.manager.imagepreview.properties;

import de.vw.exam.client.report.datamodel.Attachment;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.utilities.hibernate.DbSession;

import org.eclipse.jface.viewers.IFilter;

/**
 * Selects if a {@link Test} contains at least one {@link Attachment} that
 * is an image.
 */
public class TestCaseImageFilter implements IFilter {

    /**
     * @see org.eclipse.jface.viewers.IFilter#select(java.lang.Object)
     */
    @Override
    public boolean select(Object toTest) {
        if (toTest instanceof Test) {
            Test test = (Test) toTest;
            DbSession session = test.getDbConnection().createSession();
            // The transaction begun below is committed in the finally block on every exit, the
            // early return true included.
            try {
                session.setAutoFlushAtCommit(false);
                session.beginTransaction();
                // Attachments are read from the copy reloaded in this session, not from the Test
                // that was passed in.
                Test tmpTest = test.reload(session);
                ImageFilter filter = new ImageFilter();
                for (Attachment attachment : tmpTest.getAttachments()) {
                    if (filter.select(attachment)) {
                        return true;
                    }
                }
                return false;
            } finally {
                session.commitTransaction();
            }
        }
        return false;
    }

}
