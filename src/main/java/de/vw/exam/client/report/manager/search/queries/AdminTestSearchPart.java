/*
 * Searches AdminTest entities, reusing everything the test search part defines and changing only
 * the queried entity class.
 */
package de.vw.exam.client.report.manager.search.queries;

import de.vw.exam.client.report.datamodel.AdminTest;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

public class AdminTestSearchPart extends TestSearchPart {

  @Override
  public Class<? extends ReportModelEntity> getClazz() {
    return AdminTest.class;
  }

}
