/*
 * PDF reports and mail produced after the consolidated-position query: the current result from
 * JSFServlet, a named report through ParamsReport, and mails from MailServlet, caught by a local
 * GreenMail SMTP server. pdfText turns each PDF into plain text for the assertions. Every test
 * first gets its client from afterQuery, so each report request uses a session that has already
 * run the query.
 */
package com.torravio.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;

/**
 * Reportes PDF y correo (GreenMail es el servidor SMTP de hbparam)
 */
class ReportIT {

    /**
     * PdfReader numbers pages from 1, so the loop runs from 1 up to and including
     * getNumberOfPages.
     */
    static String pdfText(byte[] pPdf) throws Exception {
        PdfReader reader = new PdfReader(pPdf);
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= reader.getNumberOfPages(); i++) {
            text.append(new PdfTextExtractor(reader).getTextFromPage(i));
        }
        return text.toString();
    }

    /**
     * Logs in and opens the query page with _init_=1, so that the session already has a result
     * when a report or mail is requested.
     */
    static WebClient afterQuery() throws Exception {
        WebClient web = TransactionIT.loggedIn();
        web.get("18400001.jsf?_init_=1");
        return web;
    }

    @Test
    void currentResultReportHasTheTablesInTheCodedOrder() throws Exception {
        HttpResponse<byte[]> resp = afterQuery().bytes("JSFServlet");
        assertEquals("application/pdf", resp.headers().firstValue("Content-Type").get());
        String text = pdfText(resp.body());
        assertTrue(text.contains("Posición consolidada") && text.contains("00110003 PEN 3000.50"));
        String[] order = {"AHORROS", "CORRIENTES", "CTS", "PLAZO", "TARJETACREDITO", "PRESTAMOS", "LETRADESCONTADA",
            "LETRACOBRANZAORDINARIA", "LETRACOBRANZAGARANTIA", "TIPOLETRAS"};
        List<String> rows = new ArrayList<String>();
        // The first word of each line is taken as an alias, and only its first occurrence is kept,
        // so rows lists the tables in the order they first appear; that list must equal the order
        // array exactly.
        for (String line : text.split("\n")) {
            String alias = line.trim().split(" ")[0];
            if (Arrays.asList(order).contains(alias) && !rows.contains(alias)) {
                rows.add(alias);
            }
        }
        assertEquals(Arrays.asList(order), rows);
    }

    @Test
    void reportByNameAndUnknownType() throws Exception {
        WebClient web = afterQuery();
        String text = pdfText(web.bytes("ParamsReport?report=R18400001&detail=det").body());
        assertTrue(text.contains("Banca por Internet") && text.contains("TIPOLETRAS 001010001 PEN 2500.00"));
        // un tipo que no existe no produce reporte: la respuesta queda vacia
        assertEquals(0, web.bytes("JSFServlet?type=XLS").body().length);
    }

    @Test
    void mailIsSentWithTheMessageOrTheReport() throws Exception {
        // The port comes from it.smtp.port and defaults to 2525; it has to be the SMTP port the
        // application sends to, or no mail arrives.
        GreenMail smtp = new GreenMail(new ServerSetup(Integer.getInteger("it.smtp.port", 2525), "127.0.0.1", "smtp"));
        // The server starts before any request so no mail is missed, and it stops in finally so
        // the port is released even when an assertion fails.
        smtp.start();
        try {
            WebClient web = afterQuery();
            assertTrue(web.get("MailServlet?contact=true&subject=Consulta&message=Quiero%20un%20prestamo&to=ana@correo.pe")
                    .contains("El correo ha sido enviado"));
            assertTrue(web.get("MailServlet?to=luis@correo.pe").contains("El correo ha sido enviado"));
            // Waits up to 10 seconds for two messages; the indexes below assume the mails arrive
            // in the order they were sent.
            assertTrue(smtp.waitForIncomingEmail(10000, 2));
            MimeMessage[] mails = smtp.getReceivedMessages();
            assertEquals("Consulta", mails[0].getSubject());
            // el contacto va al buzon del banco, no a la direccion pedida
            assertEquals("contacto@localhost", mails[0].getAllRecipients()[0].toString());
            assertTrue(GreenMailUtil.getBody(mails[0]).contains("Quiero un prestamo"));
            assertEquals("luis@correo.pe", mails[1].getAllRecipients()[0].toString());
            // The report mail is multipart, and its second part, index 1, is the PDF attachment.
            MimeMultipart parts = (MimeMultipart) mails[1].getContent();
            assertEquals("reporte.pdf", parts.getBodyPart(1).getFileName());
            assertTrue(pdfText(parts.getBodyPart(1).getInputStream().readAllBytes()).contains("00110001"));
        } finally {
            smtp.stop();
        }
    }

}
