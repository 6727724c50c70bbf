package com.torravio.report;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;

/**
 * Formatos de salida de los reportes
 */
public enum ReportTypes {

    PDF("application/pdf");

    private String contentType;

    private ReportTypes(String pContentType) {
        this.contentType = pContentType;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Crea un exportador nuevo para el formato
     */
    @SuppressWarnings("rawtypes")
    public JRExporter getExporter() {
        // Returns a new instance on each call, so reports never share an exporter; PDF is the only
        // constant and it always gets the PDF exporter.
        return new JRPdfExporter();
    }

}
