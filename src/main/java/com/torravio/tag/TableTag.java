package com.torravio.tag;

import com.torravio.dto.management.Table;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

/**
 * Builds a Table with paging settings and adds it to the directly enclosing TransactionTag.
 */
public class TableTag extends BodyTagSupport {

    private static final long serialVersionUID = 1L;

    private String name;

    private String alias;

    private int npg = 0; // Numero de página a desplegar

    /**
     * Defaults to 10 when the page gives no value.
     */
    private int records = 10; // Numero de registros por pagina

    private boolean financial = false;

    private boolean readonly = false;

    private Table table;

    public Table getTable() {
        return table;
    }

    /**
     * @return return financial.
     */
    public boolean isFinancial() {
        return financial;
    }

    /**
     * Establece financial.
     *
     * @param financial el valor de financial.
     */
    public void setFinancial(boolean financial) {
        this.financial = financial;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return Devuelve el numero de página
     */
    public int getNpg() {
        return npg;
    }

    /**
     * @param npg El numero de página a establecer.
     */
    public void setNpg(int npg) {
        this.npg = npg;
    }

    @Override
    public int doStartTag() throws JspException {
        Tag parent = getParent();
        // Only the immediate parent is checked, so a table nested in another tag inside a
        // transaction is rejected.
        if (parent != null && parent instanceof TransactionTag) {
            // A new Table is built on every start, so a container-reused tag does not carry rows
            // into the next use.
            table = new Table(name, alias);
            table.setPageNumber(npg);
            table.setRequestedRecords(records);
            table.setFinancial(financial);
            /* El atributo queda como lo dio la pagina: el contenedor reutiliza el tag */
            boolean readonly = this.readonly;
            // A financial table is always read-only, whatever the readonly attribute says.
            if (financial) {
                readonly = true;
            }
            table.setReadonly(readonly);
            ((TransactionTag) parent).getTransactionOBJ().addTable(table);
            return super.doStartTag();
        }
        throw new JspException("El tag table requiere estar bajo fit:transaction");
    }

    /**
     * @return Devuelve records.
     */
    public int getRecords() {
        return records;
    }

    /**
     * Establece records.
     *
     * @param records el valor de records.
     */
    public void setRecords(int records) {
        this.records = records;
    }

    /**
     * @return Devuelve readonly.
     */
    public boolean isReadonly() {
        return readonly;
    }

    /**
     * Establece readonly.
     *
     * @param readOnly el valor de readonly.
     */
    public void setReadonly(boolean readOnly) {
        this.readonly = readOnly;
    }

}
