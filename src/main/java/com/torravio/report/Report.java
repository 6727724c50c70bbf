/*
 * Renders a compiled Jasper report for a Detail into an output stream. executeReport opens the
 * .jasper file under the base path, hands it to ReportManager with path, logo, parsed XML data,
 * the Detail and an i18n bundle for the Detail's language, and closes the file afterwards whatever
 * happens.
 */
package com.torravio.report;

import com.torravio.common.FileHelper;
import com.torravio.common.helper.XMLParser;
import com.torravio.dto.management.Detail;
import com.torravio.homebanking.HBParam;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Locale;
import java.util.ResourceBundle;

import net.sf.jasperreports.engine.util.JRXmlUtils;

import org.xml.sax.InputSource;

public class Report
{

	private Detail detail;

	private String path;

	private ReportTypes type;

	private String xml;

	public Report(Detail pDetail, String pPath, ReportTypes pType, String xml) throws Exception
	{
		detail = pDetail;
		path = pPath;
		type = pType;
		this.xml = xml;
	}

	public void executeReport(OutputStream pOut) throws Exception
	{
		InputStream report = getReport();
		try
		{
			ReportManager rm = new ReportManager(report, pOut, type);
			rm.putParameter("path", path);
			rm.putParameter("logo", HBParam.getInstance().getStringValue("report.header.logo"));
			rm.putParameter("XML_DATA_DOCUMENT", JRXmlUtils.parse(new InputSource(new StringReader(xml))));
			rm.putParameter("detail", detail);
			rm.putParameter("REPORT_RESOURCE_BUNDLE",
					ResourceBundle.getBundle("i18n", new Locale(detail.getLanguage().toLowerCase())));
			rm.evalReport();
		}
		finally
		{
			report.close();
		}
	}

	private InputStream getReport() throws Exception
	{
		String reportName = (String) detail.findFieldByNameCreate("_REPORT").getValue();
		// Without a non-empty _REPORT field the name is R plus subsystem, transaction and version,
		// e.g. subsystem 01, transaction 0001, version 01 gives R01000101.jasper.
		if (reportName == null || reportName.compareTo("") == 0)
			reportName = "R" + detail.getSubsystem() + detail.getTransaction() + detail.getVersion();

		File baseDir = new File(path + "/").getCanonicalFile();
		File reportFile = new File(baseDir, reportName + ".jasper").getCanonicalFile();
		// Both paths are canonical, so a name containing .. that resolves outside the base
		// directory is rejected before any file is opened.
		if (!isInside(baseDir, reportFile))
			throw new Exception("Reporte " + reportName + " no valido");

		return new FileInputStream(reportFile);
	}

	private static boolean isInside(File pBase, File pFile)
	{
		// Walks up from the file's parent; any ancestor equal to the base counts, so files in
		// subdirectories are accepted.
		for (File f = pFile.getParentFile(); f != null; f = f.getParentFile())
			if (f.equals(pBase))
				return true;
		return false;
	}

	public static void main(String[] args)
	{
		try
		{
			FileOutputStream fout = new FileOutputStream("/logs/a.xls");
			try
			{
				String data = FileHelper.readFile("/home/jdoe/public/rs.xml");
				XMLParser xml = new XMLParser(data);
				Detail detail = new Detail(xml);
				Report rep = new Report(detail, "/app/iReport-2.0.5/bin", ReportTypes.PDF, detail.toXml());
				rep.executeReport(fout);
			}
			finally
			{
				fout.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
