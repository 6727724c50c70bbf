/*
 * Represents one message exchanged with the central server and converts it to and from XML text. A
 * request is built with setters, addField and addTable, then serialized by toXml. A reply is read
 * back through the XMLParser constructor, which restores the header attributes, control fields,
 * tables and response. Field, Criterion, Record and Table also use its static helpers, so every
 * part of the message shares one escaping and typing scheme. Header values left null are omitted
 * from the XML and come back as null.
 */
package com.torravio.dto.management;

import com.torravio.common.BeanManager;
import com.torravio.common.helper.XMLParser;
import com.torravio.dto.GeneralResponse;

import java.sql.Date;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Mensaje que lleva una peticion al servidor central y su respuesta: encabezado,
 * campos de control, tablas y respuesta. Se escribe y se lee en un formato XML:
 * &lt;detail atributos-del-encabezado&gt;&lt;field/&gt;&lt;table&gt;&lt;criterion/&gt;&lt;record&gt;&lt;field/&gt;
 * &lt;/record&gt;&lt;/table&gt;&lt;response/&gt;&lt;/detail&gt;
 */
public class Detail {

    private String messageid;

    private String type;

    private String subsystem;

    private String transaction;

    private String version;

    private String realtransaction;

    private String user;

    private String password;

    private String sessionid;

    private String ipaddress;

    private String language;

    private String terminal;

    private String channel;

    private String area;

    private Integer role;

    private Integer company;

    private Integer originbranch;

    private Integer originoffice;

    private Integer securitylevel;

    private Date accountingdate;

    private GeneralResponse response;

    /**
     * Control fields are keyed by name in insertion order, and each name appears only once. toXml
     * writes them in the order each name was first added.
     */
    private Map<String, Field> fields = new LinkedHashMap<String, Field>();

    /**
     * Tables keep insertion order and may repeat aliases; findTableByAlias returns the first
     * match.
     */
    private List<Table> tables = new ArrayList<Table>();

    public Detail() {
    }

    public Detail(XMLParser pXml) throws Exception {
        Element root = pXml.getRoot();
        // Absent attributes become null rather than empty strings, which matches toXml leaving
        // null values out.
        messageid = attribute(root, "messageid");
        type = attribute(root, "type");
        subsystem = attribute(root, "subsystem");
        transaction = attribute(root, "transaction");
        version = attribute(root, "version");
        realtransaction = attribute(root, "realtransaction");
        user = attribute(root, "user");
        password = attribute(root, "password");
        sessionid = attribute(root, "sessionid");
        ipaddress = attribute(root, "ipaddress");
        language = attribute(root, "language");
        terminal = attribute(root, "terminal");
        channel = attribute(root, "channel");
        area = attribute(root, "area");
        // Numeric attributes must be decimal integers; any other text makes Integer.valueOf throw
        // NumberFormatException and aborts the whole read.
        role = intAttribute(root, "role");
        company = intAttribute(root, "company");
        originbranch = intAttribute(root, "originbranch");
        originoffice = intAttribute(root, "originoffice");
        securitylevel = intAttribute(root, "securitylevel");
        if (root.hasAttribute("accountingdate")) {
            // The date must be in yyyy-mm-dd form, which is what Date.toString writes in toXml, so
            // the value survives a round trip.
            accountingdate = Date.valueOf(root.getAttribute("accountingdate"));
        }
        // Only direct children are read, so field elements nested inside records do not become
        // control fields.
        for (Element field : children(root, "field")) {
            addField(new Field(field));
        }
        for (Element table : children(root, "table")) {
            tables.add(new Table(table));
        }
        // If several response elements appear, the last one wins.
        for (Element resp : children(root, "response")) {
            response = new GeneralResponse(resp.getAttribute("code"), resp.getAttribute("message"));
        }
    }

    public String toXml() {
        StringBuilder sb = new StringBuilder("<detail");
        sb.append(attr("messageid", messageid)).append(attr("type", type));
        sb.append(attr("subsystem", subsystem)).append(attr("transaction", transaction));
        sb.append(attr("version", version)).append(attr("realtransaction", realtransaction));
        sb.append(attr("user", user)).append(attr("password", password));
        sb.append(attr("sessionid", sessionid)).append(attr("ipaddress", ipaddress));
        sb.append(attr("language", language)).append(attr("terminal", terminal));
        sb.append(attr("channel", channel)).append(attr("area", area));
        sb.append(attr("role", role)).append(attr("company", company));
        sb.append(attr("originbranch", originbranch)).append(attr("originoffice", originoffice));
        sb.append(attr("securitylevel", securitylevel)).append(attr("accountingdate", accountingdate));
        sb.append(">");
        // Children are written as fields, then tables, then the response. The reader picks them
        // out by tag name, so reading back does not depend on this order.
        for (Field field : fields.values()) {
            sb.append(field.toXml());
        }
        for (Table table : tables) {
            sb.append(table.toXml());
        }
        // When no response is set, nothing is written and a reader gets a null response.
        if (response != null) {
            sb.append("<response").append(attr("code", response.getCode()));
            sb.append(attr("message", response.getUserMessage())).append("/>");
        }
        return sb.append("</detail>").toString();
    }

    /**
     * Campo de control por nombre
     *
     * @return el campo, o null si no existe
     */
    public Field findFieldByName(String pName) {
        return fields.get(pName);
    }

    /**
     * Campo de control por nombre; si no existe lo crea sin valor
     */
    public Field findFieldByNameCreate(String pName) {
        // The new field has a null value, so toXml writes it as an empty self-closing element
        // until a value is set.
        Field field = fields.get(pName);
        if (field == null) {
            field = new Field(pName, null);
            fields.put(pName, field);
        }
        return field;
    }

    /**
     * Agrega un campo de control; reemplaza al de igual nombre
     */
    public void addField(Field pField) {
        // Replacing a field of the same name keeps the old field's position in the output order.
        fields.put(pField.getName(), pField);
    }

    public List<Field> getFields() {
        // Returns a copy, so adding to or removing from the list leaves the message's fields
        // unchanged; the Field objects themselves are shared.
        return new ArrayList<Field>(fields.values());
    }

    /**
     * Tabla por alias
     *
     * @return la tabla, o null si no existe
     */
    public Table findTableByAlias(String pAlias) {
        for (Table table : tables) {
            // pAlias must not be null, since equals is called on it; tables with a null alias
            // never match.
            if (pAlias.equals(table.getAlias())) {
                return table;
            }
        }
        return null;
    }

    /**
     * Agrega una tabla al final; una tabla nula no se agrega
     */
    public void addTable(Table pTable) {
        if (pTable != null) {
            tables.add(pTable);
        }
    }

    public List<Table> getTables() {
        // Unlike getFields, this returns the live list, so changes made through it alter the
        // message.
        return tables;
    }

    public void removeTables() {
        tables.clear();
    }

    static String escape(String pText) {
        // Ampersands are replaced first so the entities added afterwards are not escaped again.
        // For example, a<b&c becomes a&lt;b&amp;c.
        return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String attr(String pName, Object pValue) {
        // A null value gives an empty string, so optional attributes disappear. For example,
        // attr("role", 3) gives role="3" with a leading space.
        return pValue == null ? "" : " " + pName + "=\"" + escape(pValue.toString()) + "\"";
    }

    /**
     * Elemento con nombre y valor; un valor que no es texto lleva su clase para
     * leerse con su tipo
     */
    static String element(String pTag, String pAttrs, Object pValue) {
        if (pValue == null) {
            return "<" + pTag + pAttrs + "/>";
        }
        if (!(pValue instanceof String)) {
            // Non-text values get a class attribute holding their class name, so value can convert
            // them back. For example, a BigDecimal 10.50 in field x is written as <field name="x"
            // class="java.math.BigDecimal">10.50</field>.
            pAttrs += attr("class", pValue.getClass().getName());
        }
        return "<" + pTag + pAttrs + ">" + escape(pValue.toString()) + "</" + pTag + ">";
    }

    static Object value(Element pElement) throws Exception {
        // An element with no children, such as <field name="x"/>, reads as null, matching how
        // element writes a null value. An empty-string value is written as <field
        // name="x"></field>, which also has no children and so also reads back as null.
        if (!pElement.hasChildNodes()) {
            return null;
        }
        String text = pElement.getTextContent();
        if (pElement.hasAttribute("class")) {
            // The class is loaded by name and the text is passed to BeanManager.convertObject to
            // become that type; an unknown class name makes Class.forName throw.
            return BeanManager.convertObject(text, Class.forName(pElement.getAttribute("class")));
        }
        // Elements without a class attribute come back as String.
        return text;
    }

    static String attribute(Element pElement, String pName) {
        return pElement.hasAttribute(pName) ? pElement.getAttribute(pName) : null;
    }

    static Integer intAttribute(Element pElement, String pName) {
        return pElement.hasAttribute(pName) ? Integer.valueOf(pElement.getAttribute(pName)) : null;
    }

    static List<Element> children(Element pElement, String pTag) {
        List<Element> list = new ArrayList<Element>();
        for (Node node = pElement.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Returns only the element nodes among the direct children whose tag matches exactly,
            // in document order; text nodes and deeper elements are skipped.
            if (node instanceof Element && node.getNodeName().equals(pTag)) {
                list.add((Element) node);
            }
        }
        return list;
    }

    public String getMessageid() {
        return messageid;
    }

    public void setMessageid(String pMessageid) {
        this.messageid = pMessageid;
    }

    public String getType() {
        return type;
    }

    public void setType(String pType) {
        this.type = pType;
    }

    public String getSubsystem() {
        return subsystem;
    }

    public void setSubsystem(String pSubsystem) {
        this.subsystem = pSubsystem;
    }

    public String getTransaction() {
        return transaction;
    }

    public void setTransaction(String pTransaction) {
        this.transaction = pTransaction;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String pVersion) {
        this.version = pVersion;
    }

    public void setRealtransaction(String pRealtransaction) {
        this.realtransaction = pRealtransaction;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String pUser) {
        this.user = pUser;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String pPassword) {
        this.password = pPassword;
    }

    public String getSessionid() {
        return sessionid;
    }

    public void setSessionid(String pSessionid) {
        this.sessionid = pSessionid;
    }

    public void setIpaddress(String pIpaddress) {
        this.ipaddress = pIpaddress;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String pLanguage) {
        this.language = pLanguage;
    }

    public String getTerminal() {
        return terminal;
    }

    public void setTerminal(String pTerminal) {
        this.terminal = pTerminal;
    }

    public void setChannel(String pChannel) {
        this.channel = pChannel;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String pArea) {
        this.area = pArea;
    }

    public Integer getRole() {
        return role;
    }

    public void setRole(Integer pRole) {
        this.role = pRole;
    }

    public Integer getCompany() {
        return company;
    }

    public void setCompany(Integer pCompany) {
        this.company = pCompany;
    }

    public Integer getOriginbranch() {
        return originbranch;
    }

    public void setOriginbranch(Integer pOriginbranch) {
        this.originbranch = pOriginbranch;
    }

    public Integer getOriginoffice() {
        return originoffice;
    }

    public void setOriginoffice(Integer pOriginoffice) {
        this.originoffice = pOriginoffice;
    }

    public Integer getSecuritylevel() {
        return securitylevel;
    }

    public void setSecuritylevel(Integer pSecuritylevel) {
        this.securitylevel = pSecuritylevel;
    }

    public Date getAccountingdate() {
        return accountingdate;
    }

    public void setAccountingdate(Date pAccountingdate) {
        this.accountingdate = pAccountingdate;
    }

    public GeneralResponse getResponse() {
        return response;
    }

    public void setResponse(GeneralResponse pResponse) {
        this.response = pResponse;
    }

}
