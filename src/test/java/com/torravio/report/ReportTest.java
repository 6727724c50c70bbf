/*
 * Runs Report.main, which reads and writes fixed absolute paths. The test writes a saved Detail
 * XML to the input path, copies a compiled report from target/jasper to the report path, runs
 * main, and checks that the first page of the output holds the table row. If any of the three
 * files already exists, or a needed directory cannot be written, the test is skipped. The finally
 * block deletes the three files and only the directories the test created.
 */
package com.torravio.report;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.torravio.common.helper.XMLParser;
import com.torravio.dto.management.Detail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Report.main usa rutas absolutas fijas: la prueba las crea, corre y borra lo que creo
 */
class ReportTest {

    @Test
    void mainWritesTheReportOfTheSavedXml() throws Exception {
        File input = new File("/home/jdoe/public/rs.xml");
        File jasper = new File("/app/iReport-2.0.5/bin/R18400001.jasper");
        File output = new File("/logs/a.xls");
        // The test is skipped rather than overwriting files it did not create, since the cleanup
        // would delete them.
        assumeTrue(!input.exists() && !jasper.exists() && !output.exists());
        List<File> created = new ArrayList<File>();
        try {
            for (File file : new File[] {input, jasper, output}) {
                // Walks up from the parent to the first existing ancestor and records each missing
                // directory. For example, with /logs absent, /logs is recorded for /logs/a.xls and
                // later removed.
                for (File dir = file.getParentFile(); !dir.exists(); dir = dir.getParentFile()) {
                    created.add(dir);
                }
                file.getParentFile().mkdirs();
                assumeTrue(file.getParentFile().canWrite());
            }
            Detail det = new Detail(new XMLParser("<detail subsystem=\"18\" transaction=\"4000\" version=\"01\" language=\"ES\">"
                    + "<table alias=\"CTS\"><record><field name=\"NUMERO\">0031</field><field name=\"MONEDA\">PEN</field>"
                    + "<field name=\"SALDO\">75.00</field></record></table></detail>"));
            Files.writeString(input.toPath(), det.toXml());
            // The build must already have compiled R18400001.jasper into target/jasper, or this
            // copy throws.
            Files.copy(new File("target/jasper/R18400001.jasper").toPath(), jasper.toPath(), StandardCopyOption.REPLACE_EXISTING);

            Report.main(new String[0]);

            String text = new PdfTextExtractor(new PdfReader(output.getPath())).getTextFromPage(1);
            assertTrue(text.contains("CTS 0031 PEN 75.00"));
        } finally {
            for (File file : new File[] {input, jasper, output}) {
                file.delete();
            }
            // A path sorts after its own prefix, so the reversed order deletes
            // /app/iReport-2.0.5/bin before /app/iReport-2.0.5 and then /app. File.delete fails on
            // a directory that is not empty.
            created.sort(Comparator.comparing(File::getPath).reversed());
            created.forEach(File::delete);
        }
    }

}
