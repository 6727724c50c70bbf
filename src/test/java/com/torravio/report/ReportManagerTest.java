/*
 * Compiles a small report template in memory and checks how ReportManager handles its one Integer
 * parameter, CANTIDAD. When evalReport runs without a value for it, the call fails with code
 * REP004 and a message that names the parameter. When the string "7" is put as the value, the PDF
 * that is written shows "Total 8". That result proves the value reached the report as an Integer
 * and not as text.
 */
package com.torravio.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.torravio.common.exception.TorravioException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import net.sf.jasperreports.engine.JasperCompileManager;

import org.junit.jupiter.api.Test;

class ReportManagerTest {

    /**
     * The title is the only band, and AllSectionsNoDetail prints it even with no data rows. Its
     * expression adds 1 to CANTIDAD, so 7 gives "Total 8", while a string reaching the report
     * would give "Total 71".
     */
    private static final String JRXML = "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\""
            + " name=\"T\" whenNoDataType=\"AllSectionsNoDetail\"><parameter name=\"CANTIDAD\" class=\"java.lang.Integer\"/>"
            + "<title><band height=\"20\"><textField><reportElement x=\"0\" y=\"0\" width=\"200\" height=\"20\"/>"
            + "<textFieldExpression><![CDATA[\"Total \" + ($P{CANTIDAD} + 1)]]></textFieldExpression></textField>"
            + "</band></title></jasperReport>";

    /**
     * Each call compiles the template again, so every manager gets its own compiled report,
     * written as PDF to pOut.
     */
    private ReportManager manager(ByteArrayOutputStream pOut) throws Exception {
        ByteArrayOutputStream compiled = new ByteArrayOutputStream();
        JasperCompileManager.compileReportToStream(new ByteArrayInputStream(JRXML.getBytes(StandardCharsets.UTF_8)), compiled);
        return new ReportManager(new ByteArrayInputStream(compiled.toByteArray()), pOut, ReportTypes.PDF);
    }

    @Test
    void parametersMustHaveAValueAndAreConvertedToTheReportType() throws Exception {
        // The lambda both builds and evaluates a manager with no parameter put, so the exception
        // may come from either step.
        TorravioException missing = assertThrows(TorravioException.class, () -> manager(new ByteArrayOutputStream()).evalReport());
        assertEquals("REP004", missing.getCode());
        assertTrue(missing.getMessage().startsWith("EL PARAMETRO (CANTIDAD)"));

        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        ReportManager rm = manager(pdf);
        rm.putParameter("CANTIDAD", "7");
        rm.evalReport();
        assertEquals("application/pdf", rm.getContentType());
        // Reads back page one of the bytes written to pdf.
        assertTrue(new PdfTextExtractor(new PdfReader(pdf.toByteArray())).getTextFromPage(1).contains("Total 8"));
    }

}
