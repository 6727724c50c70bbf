/*
 * Builds a Detail with header values, a paged read-only table with a like criterion and typed
 * fields, turns it into XML with toXml and parses it back through XMLParser, then checks the
 * values on the copy. The second test builds a Table from configuration text, removes blank
 * records, and checks how Detail handles a null table and a missing field.
 */
package com.torravio.dto.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torravio.common.helper.XMLParser;
import com.torravio.dto.GeneralResponse;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class DetailTest {

    @Test
    void xmlRoundTripKeepsHeaderTypedValuesPagingAndResponse() throws Exception {
        Detail det = new Detail();
        det.setAccountingdate(Date.valueOf("2026-12-12"));
        det.setCompany(2);
        // The password holds XML special characters and quotes, so the round trip checks they are
        // escaped when written and restored when read.
        det.setPassword("a<b&\"c\"");
        det.setResponse(new GeneralResponse("000001", "DEBE CAMBIAR SU CLAVE"));
        Table table = new Table("TMOVIMIENTOSFRECUENTES", "mf");
        table.setPageNumber(2);
        table.setRequestedRecords(5);
        table.setReadonly(true);
        table.setHasMorePages("1");
        Criterion like = new Criterion("NOMBRE", "%LUZ%");
        like.setCondition("like");
        table.addCriterion(like);
        Record record = new Record();
        // A Timestamp with a fraction of a second and a Date both go through setRealValue, and the
        // copy must return the same java.sql types, so typed values keep their type through the
        // XML.
        record.findFieldByNameCreate("FDESDE").setRealValue(Timestamp.valueOf("2026-12-12 10:11:12.5"));
        record.findFieldByNameCreate("FHASTA").setRealValue(Date.valueOf("2999-12-31"));
        // 1234.5 is given as a BigDecimal; the copy formats it as "1,234.50", with a thousands
        // separator and two decimals.
        record.findFieldByNameCreate("MONTO").setValue(new BigDecimal("1234.5"));
        // DATOS is created with no value, and the copy must give null for it rather than empty
        // text.
        record.findFieldByNameCreate("DATOS");
        table.addRecord(record);
        det.addTable(table);

        Detail copy = new Detail(new XMLParser(det.toXml()));

        assertEquals(Date.valueOf("2026-12-12"), copy.getAccountingdate());
        assertEquals(Integer.valueOf(2), copy.getCompany());
        assertEquals("a<b&\"c\"", copy.getPassword());
        assertEquals("000001", copy.getResponse().getCode());
        Table t = copy.findTableByAlias("mf");
        assertEquals(Integer.valueOf(2), t.getPageNumber());
        assertEquals(Integer.valueOf(5), t.getRequestedRecords());
        assertEquals(true, t.isReadonly());
        assertEquals("1", t.getHasMorePages());
        assertEquals("like", t.getCriteria().get(0).getCondition());
        Record r = t.getRecords().get(0);
        assertEquals(Timestamp.valueOf("2026-12-12 10:11:12.5"), r.get("FDESDE").getValue());
        assertEquals(Date.valueOf("2999-12-31"), r.get("FHASTA").getValue());
        assertEquals("1,234.50", r.get("MONTO").getAmountValue());
        assertNull(r.get("DATOS").getValue());
        // An alias that is not present gives null instead of an exception.
        assertNull(copy.findTableByAlias("otra"));
    }

    @Test
    void configuredTableTextEmptyRecordsAndMissingParts() throws Exception {
        // The text has no alias attribute, so the alias stays null; the records attribute becomes
        // the requested record count, and the criterion has a condition but no value.
        Table table = new Table("<table name=\"TBANCOS\" records=\"20\"><criterion name=\"NOMBRE\" condition=\"like\"/></table>");
        assertEquals("TBANCOS", table.getName());
        assertNull(table.getAlias());
        assertEquals(Integer.valueOf(20), table.getRequestedRecords());
        assertNull(table.getCriteria().get(0).getValue());

        Record empty = new Record();
        // A single space counts as empty, so clearEmptyRecords drops this record and keeps only
        // the one holding "1".
        empty.findFieldByNameCreate("A").setValue(" ");
        Record full = new Record();
        full.findFieldByNameCreate("A").setValue("1");
        table.addRecord(empty);
        table.addRecord(full);
        table.clearEmptyRecords();
        assertEquals(1, table.getRecordCount());

        Detail det = new Detail();
        // A null table is ignored and is not added to the list.
        det.addTable(null);
        assertEquals(0, det.getTables().size());
        // findFieldByName only looks up a field and gives null when it is missing;
        // findFieldByNameCreate adds the field when it is missing.
        assertNull(det.findFieldByName("PIN"));
        det.findFieldByNameCreate("PIN").setValue("1");
        assertEquals("1", det.findFieldByName("PIN").getValue());
    }

}
