package com.torravio.report;

import com.torravio.common.BeanManager;
import com.torravio.common.exception.TorravioException;
import com.torravio.homebanking.HBParam;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

/**
 * Fills a compiled report with the collected parameters and exports it to the output stream.
 */
public class ReportManager extends Thread
{

	private InputStream reportData;

	private OutputStream output;

	private ReportTypes type;

	private Map<String, Object> parameterValues;

	/**
	 * Constructor del ReportManager
	 *
	 * @param pReport Definición compilada del reporte
	 * @param pOutput Destino del reporte
	 * @param pType Tipo de salida del reporte
	 */
	public ReportManager(InputStream pReport, OutputStream pOutput, ReportTypes pType)
	{
		reportData = pReport;
		output = pOutput;
		type = pType;
		parameterValues = new HashMap<String, Object>();
	}

	/**
	 * Agrega un parametro al reporte
	 *
	 * @param pName Nombre del parametro
	 * @param pValue Valor del parametro
	 */
	public void putParameter(String pName, Object pValue)
	{
		parameterValues.put(pName, pValue);
	}

	public String getContentType() throws Exception
	{
		return type.getContentType();
	}

	/**
	 * Calcula los datos de un reporte de acuerdo a los datos proporcionados en el
	 * constructor y los parametros proporcionados
	 *
	 * @throws Exception en caso de existir algun problema
	 */
	public void evalReport() throws Exception
	{
		JRExporter exporter = type.getExporter();
		JasperReport report = (JasperReport) JRLoader.loadObject(reportData);
		// Validation runs before filling because it adds defaults and converts values in
		// parameterValues.
		validateReportParameters(report);

		JasperPrint impresor = JasperFillManager.fillReport(report, parameterValues);
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, output);
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, impresor);
		exporter.exportReport();
	}

	/**
	 * Valida que todos los parametros no definidos por el sistema tengan valor y
	 * los convierte al tipo esperado por el reporte.
	 *
	 * @param pReport Reporte compilado
	 */
	private void validateReportParameters(JasperReport pReport) throws Exception
	{
		// The header logo is added only when the caller did not give one.
		if (!parameterValues.containsKey("TORRAVIO_HEADER_LOGO"))
			parameterValues.put("TORRAVIO_HEADER_LOGO", HBParam.getInstance().getStringValue(
					"report.header.logo"));

		JRParameter[] parameters = pReport.getParameters();
		for (JRParameter parameter : parameters)
			if (!parameter.isSystemDefined())
			{
				if (!parameterValues.containsKey(parameter.getName()))
					throw new TorravioException("REP004", "EL PARAMETRO ({0}){1} NO TIENE VALOR", new Object[] {
							parameter.getName(), parameter.getDescription() });

				Object value = parameterValues.get(parameter.getName());
				// Types are compared by simple name only, so same-named classes in different
				// packages count as equal; a null value would throw here.
				if (value.getClass().getSimpleName().compareTo(parameter.getValueClass().getSimpleName()) != 0)
				{
					value = BeanManager.convertObject(value, parameter.getValueClass());
					parameterValues.put(parameter.getName(), value);
				}
			}
	}
}
