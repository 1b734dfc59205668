/*
 * Maps each report data model type a filter can select to its class, so an element's class can be
 * tested against a constant with equals(Class). Matching is exact class equality for every
 * constant except SUBTEST, which also accepts any class assignable to Subtest.
 */
package de.vw.exam.client.report.manager.filter;

import de.vw.exam.client.report.datamodel.AdminTest;
import de.vw.exam.client.report.datamodel.Attachment;
import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.Measureview;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.Modelmessage;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Statisticdataitem;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.Testrunitem;

/**
 * The report data model types a filter can match. Subtest also matches its
 * subclasses.
 * 
 */
public enum FilterableTypeEnum {
	REPORT(Report.class), 
	GRP(Grp.class), 
	TEST(Test.class),
	ADMINTEST(AdminTest.class), 
	MEASUREDATA(Measuredata.class), 
	MEASUREVIEW(Measureview.class),
	SUBTEST(Subtest.class), 
	ATTACHMENT(Attachment.class), 
	MODELMESSAGE(Modelmessage.class),
	ERROR(de.vw.exam.client.report.datamodel.Error.class),
	TESTRUNITEM(Testrunitem.class), 
	METADATAITEM(Metadataitem.class), 
	STATISTICDATAITEM(Statisticdataitem.class), 
	MEASUREMENT(Measurement.class);
	
	/**
	 * The class this constant stands for, set once by the constructor.
	 */
	private Class<?> clazz;
	
	private FilterableTypeEnum(Class<?> clazz){
		this.clazz = clazz;
	}
	
	/**
	 * Overloads rather than overrides Object.equals, so it is only chosen when called with a Class
	 * argument; for example SUBTEST.equals(Subtest.class) is true, while
	 * TEST.equals(Subtest.class) is false.
	 */
	public boolean equals(Class<?> c){
		if(clazz == Subtest.class){
			if(clazz.isAssignableFrom(c)){
				return true;
			}
		} else if(clazz.equals(c)){
			return true;
		}
		
		return false;
		
	}
}
