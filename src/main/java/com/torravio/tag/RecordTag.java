/*
 * Starting this JSP tag creates an empty Record and adds it to the table of the enclosing table
 * tag; outside a table tag it throws JspException. getRecord returns the record made by the latest
 * start.
 */
package com.torravio.tag;

import com.torravio.dto.management.Record;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public class RecordTag extends BodyTagSupport {

    private static final long serialVersionUID = 1L;
    private Record record;

    public Record getRecord() {
        return record;
    }

    @Override
    public int doStartTag() throws JspException {
        Tag parent = getParent();
        if (parent != null && parent instanceof TableTag) {
            record = new Record();
            ((TableTag) parent).getTable().addRecord(record);
            return super.doStartTag();
        }
        throw new JspException("El tag record requiere estar bajo fit:table");
    }

}
