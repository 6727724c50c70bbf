/*
 * Builds a Detail for 18/4000 with header data, a _paging_ field and five tables in a mixed order.
 * Each table has a CPERSONA criterion and one SALDO record. The test checks that
 * JSFServlet.ordenarDetail returns the tables as AHORROS, CORRIENTES, CTS, PRESTAMOS, TIPOLETRAS.
 * It also checks that each table keeps its criterion and record, and that the header values and
 * _paging_ come back unchanged.
 */
package com.torravio.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torravio.dto.management.Criterion;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class JSFServletTest {

    @Test
    void ordenarDetailPutsThe18400TablesInTheCodedOrderKeepingTheirData() throws Exception {
        Detail det = new Detail();
        det.setSubsystem("18");
        det.setTransaction("4000");
        det.setVersion("01");
        det.setUser("jperez");
        det.setRole(1);
        det.setLanguage("ES");
        det.findFieldByNameCreate("_paging_").setValue("AHORROS");
        // The input order differs from the expected one, so a result that only keeps the insertion
        // order fails.
        for (String alias : new String[] {"TIPOLETRAS", "CTS", "AHORROS", "PRESTAMOS", "CORRIENTES"}) {
            Table table = new Table(alias, alias);
            table.addCriterion(new Criterion("CPERSONA", "1001"));
            Record record = new Record();
            record.findFieldByNameCreate("SALDO").setValue(new BigDecimal("10.50"));
            table.addRecord(record);
            det.addTable(table);
        }

        // The method is called on a bare instance, with no servlet container or init.
        Detail ord = new JSFServlet().ordenarDetail(det);

        List<String> aliases = new ArrayList<String>();
        for (Table table : ord.getTables()) {
            aliases.add(table.getAlias());
            // Checked on each table, so a reordered table that lost its criteria or records fails
            // here.
            assertEquals("1001", table.getCriteria().get(0).getValue());
            assertEquals(new BigDecimal("10.50"), table.getRecords().get(0).get("SALDO").getValue());
        }
        assertEquals(List.of("AHORROS", "CORRIENTES", "CTS", "PRESTAMOS", "TIPOLETRAS"), aliases);
        assertEquals("18", ord.getSubsystem());
        assertEquals("4000", ord.getTransaction());
        assertEquals("jperez", ord.getUser());
        assertEquals(Integer.valueOf(1), ord.getRole());
        // _paging_ is a Detail field, not a table, and must come through the reordering too.
        assertEquals("AHORROS", ord.findFieldByName("_paging_").getValue());
    }

}
