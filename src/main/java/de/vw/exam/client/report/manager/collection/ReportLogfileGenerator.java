/*
 * Produces a complete HTML log page for a report collection as one string. writeHeader opens the
 * document and the table, and writeReportContents walks the children of the report's parentless
 * group depth-first inside a database transaction. It writes three EXECUTION rows per group and
 * one link row per test, and writeFooter closes the table. The set of generated link names lives
 * on the instance, so names stay unique across every call on the same generator.
 */
package de.vw.exam.client.report.manager.collection;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.util.HtmlUtil;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReportLogfileGenerator {

	private static final String SEPARATOR = "------------------------------------------------------------------------------";

	/**
	 * Every logfile name handed out so far. It is never cleared, so a reused generator keeps
	 * numbering past earlier reports.
	 */
	private Set<String> logfileNames = new HashSet<String>();

	/**
	 * The quoted literals give a suffix of the form __yyyy-MM-dd__HH-mm-ss_, which is placed
	 * between the test name and the counter.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("__yyyy'-'MM'-'dd'__'HH'-'mm'-'ss_");

	public String generateReportLogfile(Report report) {
		StringBuilder logfile = new StringBuilder();

		writeHeader(logfile, report);
		writeReportContents(logfile, report);
		writeFooter(logfile);

		return logfile.toString();
	}

	/**
	 * Only the root group's children are written, not the root itself. The first group without a
	 * parent is taken and the loop stops there.
	 */
	private void writeReportContents(StringBuilder logfile, Report r) {
		final DbSession session = r.getDbConnection().createSession();
		session.setAutoFlushAtCommit(false);
		session.beginTransaction();
		try {
			Report report = r.reload(session);
			for (Grp group : report.getGrps()) {
				if (group.getParent() == null) {
					for (Object o : group.getChildrenInOrder()) {
						if (o instanceof Grp) {
							writeGroupContents(logfile, (Grp)o);
						} else if (o instanceof Test) {
							writeTestContents(logfile, (Test)o);
						}
					}
					break;
				}
			}
		} finally {
			session.commitTransaction();
		}
	}

	private void writeGroupContents(StringBuilder logfile, Grp group) {
		// Each group yields a separator row, a name row and a description row, with the name and
		// description HTML-escaped and the labels padded with nbsp entities.
		logfile.append("<tr id=\"EXECUTION\"><td>EXECUTION</td>");
		logfile.append("<td>");
		logfile.append(SEPARATOR);
		logfile.append("</td></tr>\n");
		logfile.append("<tr id=\"EXECUTION\"><td>EXECUTION</td>");
		logfile.append("<td>");
		logfile.append("... current-group-name: &nbsp; &nbsp; &nbsp; &nbsp;");
		logfile.append(HtmlUtil.stringToHTMLString(group.getName()));
		logfile.append("</td></tr>\n");
		logfile.append("<tr id=\"EXECUTION\"><td>EXECUTION</td>");
		logfile.append("<td>");
		logfile.append("... current-group-description: ");
		logfile.append(HtmlUtil.stringToHTMLString(group.getDescription()));
		logfile.append("</td></tr>\n");

		// Recursing before the next sibling gives depth-first order, so a nested group's rows and
		// tests directly follow its own rows.
		List<ReportModelEntity> children = group.getChildrenInOrder();
		for (Object o : children) {
			if (o instanceof Grp) {
				writeGroupContents(logfile, (Grp)o);
			} else if (o instanceof Test) {
				writeTestContents(logfile, (Test)o);
			}
		}
	}

	private void writeTestContents(StringBuilder logfile, Test test) {
		logfile.append("<tr id=\"\"><td></td>");
		// The link points into a log folder beside the page, using a backslash separator, and ends
		// with the name from getLogfileName.
		logfile.append("<td>TestCase: <a href=\"log\\");

		logfile.append(getLogfileName(test));

		logfile.append("\">");
		logfile.append(HtmlUtil.stringToHTMLString(test.getName()));
		logfile.append("</a>");
		logfile.append("</td></tr>\n");
	}

	/**
	 * Tries counters from 1 upward until the candidate is not yet in logfileNames, then records
	 * it. For example, two tests with the same name and time get names ending in _1.html and
	 * _2.html, and a later call with the same pair gets _3.html.
	 */
	private String getLogfileName(Test test) {
		int index = 1;
		String name = "";
		while (true) {
			name = test.getName() + dateFormat.format(test.getTime()) + String.valueOf(index) + ".html";
			index++;
			if (!logfileNames.contains(name)) {
				break;
			}
		}
		
		logfileNames.add(name);
		return name;
	}

	/**
	 * Closes the table, body and html elements opened by writeHeader, after a final separator row.
	 */
	private static void writeFooter(StringBuilder logfile) {
		logfile.append("<tr id=\"EXECUTION\"><td>EXECUTION</td><td>");
		logfile.append(SEPARATOR);
		logfile.append("</td></tr>\n");
		logfile.append("</table>\n");
		logfile.append("</body>\n");
		logfile.append("</html>");
	}

	private static void writeHeader(StringBuilder logfile, Report report) {
		final String name = HtmlUtil.stringToHTMLString(report.getName());

		logfile.append("<html>\n");
		logfile.append("<head>\n");
		logfile.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">\n");
		logfile.append("<title>");
		logfile.append(name);
		logfile.append(" (Collection)</title>\n");
		logfile.append("<STYLE type=\"text/css\">\n");
		logfile.append(".fltrow { height:20px; background-color:#ffffff; }\n");
		logfile.append(".flt { height:20px; background-color:#ffffff; border:1px inset #ccc; margin:0; width:100%; }\n");
		logfile.append("H1 { font-family : Arial, Helvetica, sans-serif; font-size : 11pt; font-weight : bold; font-style : normal; }\n");
		logfile.append("table { font-family : Arial, Helvetica, sans-serif; font-size : 9pt;  font-style : normal; }\n");
		logfile.append("tr#INTERNAL { color:rgb(200,200,200); }\n");
		logfile.append("tr#DEBUG { color:rgb(155,155,155); }\n");
		logfile.append("tr#INFO { color:rgb(0,0,0); }\n");
		logfile.append("tr#WARNING { color:rgb(255,155,0); }\n");
		logfile.append("tr#ERROR { color:rgb(255,0,0); }\n");
		logfile.append("tr#EXECUTION { color:rgb(0,0,255); }\n");
		logfile.append("</STYLE>\n");
		logfile.append("<h1>");
		logfile.append(name);
		logfile.append(" (Collection)</h1>\n");
		logfile.append("</head>\n");
		logfile.append("<body>\n");
		logfile.append("<table id=\"t1\"");
		logfile.append("style=\"table-layout:fixed;word-wrap:break-word;\" ");
		logfile.append("cellspacing=\"0\" cellpadding=\"0\">\n");
		// The fixed first column holds the row kind label, such as EXECUTION, and the second
		// column holds the text.
		logfile.append("<colgroup>\n<col style=\"width:80px\" valign=\"top\">\n</colgroup>\n");
		logfile.append("<tr id=\"EXECUTION\"><td>EXECUTION</td>");
		logfile.append("<td>");
		logfile.append("test-suite name: &nbsp; &nbsp; &nbsp; &nbsp; &nbsp;");
		logfile.append(name);
		logfile.append(" (Collection)");
		logfile.append("</td></tr>\n");
		logfile.append("<tr id=\"EXECUTION\"><td>EXECUTION</td>");
		logfile.append("<td>");
		logfile.append("test-suite description: &nbsp; &nbsp;");
		logfile.append(HtmlUtil.stringToHTMLString(report.getDescription()));
		// This row ends without a newline, so the first content row follows on the same line.
		logfile.append("</td></tr>");
	}

}
