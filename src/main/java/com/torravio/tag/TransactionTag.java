/*
 * JSP tag handler that creates a Transaction from its subsystem, transaction and version
 * attributes when the tag opens. The body then runs, and getTransactionOBJ exposes the object
 * during that time. When the tag closes, the object is stored in the HTTP session under the
 * configured name, which defaults to DataManage.TRN_DATA.
 */
package com.torravio.tag;

import com.torravio.homebanking.DataManage;
import com.torravio.homebanking.Transaction;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Declara la transaccion de una pagina; sus tablas se declaran con fit:table y
 * al terminar queda en la sesion bajo el nombre dado
 */
public class TransactionTag extends BodyTagSupport {

    private static final long serialVersionUID = 1L;

    private String name = DataManage.TRN_DATA;

    private String subsystem;

    private String transaction;

    private String version;

    private Transaction transactionOBJ;

    public Transaction getTransactionOBJ() {
        return transactionOBJ;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSubsystem(String subsystem) {
        this.subsystem = subsystem;
    }

    public void setTransaction(String transaction) {
        this.transaction = transaction;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public int doStartTag() throws JspException {
        transactionOBJ = new Transaction(subsystem, transaction, version);
        // The body is included directly, so nested tags run while the new Transaction is already
        // available.
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {
        // The session gets the object only after the body has finished, and any object already
        // stored under the same name is replaced.
        pageContext.getSession().setAttribute(name, transactionOBJ);
        return EVAL_PAGE;
    }

}
