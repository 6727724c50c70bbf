/*
 * Holds one table of a Detail message: its name, alias, paging settings, search criteria and
 * records. It converts itself to and from a table element of the Detail XML format. A table is
 * either built in code and filled before the Detail is sent, or read from the server's reply,
 * where the page, records and more attributes carry paging back. The getters return the live
 * criteria and records lists, so changes made through those lists reach the XML.
 */
package com.torravio.dto.management;

import com.torravio.common.helper.XMLParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Tabla de un mensaje: criterios de consulta, registros y paginacion
 */
public class Table {

    private String name;

    private String alias;

    private Integer pageNumber;

    private Integer requestedRecords;

    private boolean readonly;

    private boolean financial;

    private String hasMorePages;

    private List<Criterion> criteria = new ArrayList<Criterion>();

    private List<Record> records = new ArrayList<Record>();

    public Table(String pName, String pAlias) {
        this.name = pName;
        this.alias = pAlias;
    }

    /**
     * Crea la tabla desde el texto de un elemento table del formato del Detail
     */
    public Table(String pXml) throws Exception {
        // The root element of the text is read as the table whatever its tag name.
        this(new XMLParser(pXml).getRoot());
    }

    Table(Element pElement) throws Exception {
        // A missing name attribute gives an empty name, while a missing alias stays null, so
        // findTableByAlias never matches that table.
        this(pElement.getAttribute("name"), Detail.attribute(pElement, "alias"));
        pageNumber = Detail.intAttribute(pElement, "page");
        requestedRecords = Detail.intAttribute(pElement, "records");
        // Only the exact text "true" sets these flags; an absent or different value leaves them
        // false. They are always written back, because toXml passes the boolean to attr, which
        // skips only null.
        readonly = "true".equals(pElement.getAttribute("readonly"));
        financial = "true".equals(pElement.getAttribute("financial"));
        hasMorePages = Detail.attribute(pElement, "more");
        for (Element criterion : Detail.children(pElement, "criterion")) {
            criteria.add(new Criterion(criterion));
        }
        for (Element record : Detail.children(pElement, "record")) {
            records.add(new Record(record));
        }
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String pAlias) {
        this.alias = pAlias;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Integer pPageNumber) {
        this.pageNumber = pPageNumber;
    }

    public Integer getRequestedRecords() {
        return requestedRecords;
    }

    public void setRequestedRecords(Integer pRequestedRecords) {
        this.requestedRecords = pRequestedRecords;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean pReadonly) {
        this.readonly = pReadonly;
    }

    public void setFinancial(boolean pFinancial) {
        this.financial = pFinancial;
    }

    /**
     * @return "1" si el servidor tiene mas paginas, "0" si no
     */
    public String getHasMorePages() {
        return hasMorePages;
    }

    public void setHasMorePages(String pHasMorePages) {
        this.hasMorePages = pHasMorePages;
    }

    public List<Criterion> getCriteria() {
        return criteria;
    }

    public void addCriterion(Criterion pCriterion) {
        criteria.add(pCriterion);
    }

    public List<Record> getRecords() {
        return records;
    }

    public int getRecordCount() {
        return records.size();
    }

    public void addRecord(Record pRecord) {
        records.add(pRecord);
    }

    public void clearRecords() {
        records.clear();
    }

    /**
     * Elimina los registros que no tienen ningun valor
     */
    public void clearEmptyRecords() {
        Iterator<Record> it = records.iterator();
        while (it.hasNext()) {
            // The iterator's remove lets records be dropped while walking the list without a
            // ConcurrentModificationException.
            if (it.next().isEmptyRecord()) {
                it.remove();
            }
        }
    }

    String toXml() {
        StringBuilder sb = new StringBuilder("<table");
        sb.append(Detail.attr("name", name)).append(Detail.attr("alias", alias));
        // Null page or records settings are left out of the element, so a reader gets null for
        // them again.
        sb.append(Detail.attr("page", pageNumber)).append(Detail.attr("records", requestedRecords));
        sb.append(Detail.attr("readonly", readonly)).append(Detail.attr("financial", financial));
        sb.append(Detail.attr("more", hasMorePages)).append(">");
        for (Criterion criterion : criteria) {
            sb.append(criterion.toXml());
        }
        for (Record record : records) {
            sb.append(record.toXml());
        }
        return sb.append("</table>").toString();
    }

}
