/*
 * Builds the HTML form for a paged list-of-values popup. The constructor reads the list name
 * (_lov_), the page (_page_) and search values from parameters prefixed cLov_ or pLov_. It finds
 * the Transaction stored in the session under the list name and lets the session's DataManage
 * prepare a Detail. It then fills the data table's criteria and page and sends the Detail through
 * BussinessDelegate, after which prepareColumns reads the column, label and width settings from
 * the reply. getLOVData joins a header with title, labels and search inputs, one row per record,
 * and a footer whose buttons call executeQueryLov with the list name, the cLov_ criteria and a
 * page.
 */
package com.torravio.homebanking;

import com.torravio.dto.management.Criterion;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Esta clase provee el HTML y la logica necesaria para el funcionamiento de las
 * listas de valores
 *
 */
public class LOV {

    private HttpServletRequest request;

    /**
     * Both the session attribute that holds the list's Transaction and the start of every paging
     * argument in the footer.
     */
    private String lovName;

    /**
     * One-based; read from _page_ and set on the table before the query is sent.
     */
    private int page = 1;

    /**
     * Search values keyed by criterion name, with the cLov_ or pLov_ prefix removed.
     */
    private Map<String, String> parameters = new HashMap<String, String>();

    /**
     * Holds the request until bd.process, then the reply from which the title, columns and rows
     * are read.
     */
    private Detail detail = null;

    private List<String> columns = new ArrayList<String>();

    private List<String> columnLabels = new ArrayList<String>();

    /**
     * Parallel to columns and columnLabels; prepareColumns leaves it either the same size as
     * columns or empty, and -1 marks a column shown white at one pixel.
     */
    private List<Integer> columnWidth = new ArrayList<Integer>();

    /**
     * Parametros permitidos (_lov_=S0001LVSTS)[nombre de la lista de valores] (_page_)[la pagina
     * a consultar] (cLov_XXXX) [Condicion con la llave XXXXX]
     */

    public final static String LOV_NAME = "_lov_";

    public final static String LOV_PAGE = "_page_";

    /**
     * Names of fields in the prepared Detail that carry the title, column names, labels, widths
     * and the data table's alias; the list-valued ones are split on VALUE_SEPARATOR.
     */
    public final static String LOV_TITLE_CTL = "LOV_TITLE";

    public final static String LOV_COLUMNS_CTL = "LOV_COLUMNS";

    public final static String LOV_COLUMN_LABELS_CTL = "LOV_COLUMN_LABELS";

    public final static String LOV_COLUMN_WIDTH_CTL = "LOV_COLUMN_WIDTHS";

    public final static String LOV_CODE_CTL = "LOV_CODE";

    public final static String LOV_DATA_CTL = "LOV_DATA";

    public final static String VALUE_SEPARATOR = ";";

    /**
     * Collects &cLov_name=value for each cLov_ parameter so the footer buttons repeat the current
     * criteria; pLov_ values are not carried.
     */
    private String url = "";

    public LOV(HttpServletRequest pRequest) throws Exception {
        this.request = pRequest;
        // Obtenemos el nombre de la Lista de Valores
        this.lovName = request.getParameter(LOV.LOV_NAME);
        // Obtenemos la pagina a consultar
        String aux = request.getParameter(LOV.LOV_PAGE);
        if (aux != null) {
            // A non-numeric _page_ throws NumberFormatException.
            this.page = Integer.parseInt(aux);
        }
        // Obtenemos los posibles criterios de busqueda
        Enumeration<String> param = request.getParameterNames();
        while (param.hasMoreElements()) {
            String paramName = param.nextElement();
            // indexOf matches the prefix anywhere in the name, not only at the start, and
            // replaceAll below removes every occurrence.
            if (paramName.indexOf("cLov_") >= 0 || paramName.indexOf("pLov_") >= 0) {
                String val = request.getParameter(paramName).trim();
                if (paramName.indexOf("cLov_") >= 0) {
                    // Added before the "_" check, so the link keeps "_" and the next request turns
                    // it into "" again; e.g. cLov_STATUS=" A " adds "&cLov_STATUS=A" and stores
                    // STATUS as "A".
                    this.url += "&" + paramName + "=" + val;
                }
                // "_" stands for an empty search value.
                if (val.compareTo("_") == 0) {
                    val = "";
                }
                paramName = paramName.replaceAll("cLov_", "");
                paramName = paramName.replaceAll("pLov_", "");
                // If both cLov_X and pLov_X are sent, whichever the enumeration yields later wins
                // for X.
                this.parameters.put(paramName, val);
            }
        }
        // obtenemos el DataManage
        DataManage dm = (DataManage) request.getSession().getAttribute(DataManage.KEY);
        // El detail de la LOV
        this.detail = new Detail();
        detail.setType(MessageTypes.CON.name());
        // El query de la Lov
        Object obj = null;
        try {
            obj = request.getSession().getAttribute(this.lovName);
        } catch (Exception e1) {
            // A failure of the session lookup itself is wrapped with the list name.
            throw new Exception("Lista de valores " + this.lovName + " no definida", e1);
        }
        if (obj instanceof Transaction) {
            // el titulo y la tabla de datos
            dm.prepareDetail(this.detail, (Transaction) obj);
        } else {
            throw new Exception("Lista de valores " + this.lovName + " no definida");
        }
        // obtenemos la informacion de la tabla que genera la informacion
        String alias = (String) detail.findFieldByNameCreate(LOV.LOV_DATA_CTL).getValue();
        Table lov = detail.findTableByAlias(alias);
        if (lov == null) {
            throw new Exception("No se ha encontrado la Tabla " + alias);
        }
        // Set before sending so the query returns the requested page.
        lov.setPageNumber(page);
        // buscamos los criterios de la tabla
        List<Criterion> lCriteria = lov.getCriteria();
        for (Criterion criterion : lCriteria) {
            if (this.parameters.containsKey(criterion.getName())) {
                criterion.setValue(this.parameters.get(criterion.getName()));
            }
        }
        // formatea el query en caso de que sea like y si no tiene datos se coloque %
        for (Criterion criterion : lCriteria) {
            // A like criterion left null or blank is sent as "%"; non-blank values go as typed,
            // without added wildcards.
            if (criterion.getCondition().compareTo("like") == 0) {
                if (criterion.getValue() == null
                        || criterion.getValue().toString().trim().compareTo("") == 0) {
                    criterion.setValue("%");
                }
            }
        }
        // enviamos el detail a procesar
        BussinessDelegate bd = new BussinessDelegate();
        Transaction trn = (Transaction) request.getSession().getAttribute(DataManage.TRN_DATA);
        if (trn != null) {
            // Tags the Detail with subsystem:transaction of the session's TRN_DATA transaction,
            // when there is one.
            detail.setRealtransaction(trn.getSubsystem() + ":" + trn.getTransaction());
        }
        detail = bd.process(detail);
        // Must follow process, since the column settings are read from the reply Detail.
        this.prepareColumns();
    }

    /**
     * Any exception, including a missing field or table, is turned into its message and returned
     * in place of the HTML instead of being thrown.
     */
    public String getLOVData() throws Exception {
        try {
            // The form and table opened by getHeader are closed by getFooter, so the three parts
            // must be joined in this order.
            String data = "";

            // encabezado
            data += this.getHeader((String) detail.findFieldByName(LOV.LOV_TITLE_CTL).getValue());
            // leemos los datos
            String alias = (String) detail.findFieldByName(LOV.LOV_DATA_CTL).getValue();
            data += this.getData(detail.findTableByAlias(alias).getRecords());
            // /verificamos si existen mas paginas
            String has = detail.findTableByAlias(alias).getHasMorePages();
            boolean mpg = false;
            // Only the value "1" enables the Siguiente button.
            if (has != null && has.compareTo("1") == 0) {
                mpg = true;
            }
            // colocamos el pie de pagina
            data += this.getFooter(mpg);

            return data;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Writes the opening form and table, a title row spanning all columns, a label row and a row
     * of search inputs named pLov_ plus the column name.
     */
    private String getHeader(String pTitle) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("<form name='lov'>");
        pw.println("  <table width='100%'  class='simple'>");
        // encabezado const colspan
        pw.println("  <tr><td colspan='" + this.columns.size() + "'>");
        pw.println(pTitle);
        pw.println("</td></tr>");
        // columnas
        pw.println(" <tr>");
        for (int i = 0; i < this.columnLabels.size(); i++) {
            String label = this.columnLabels.get(i);
            // Widths are used only when there is one per label; a width of -1 renders an empty
            // white header cell.
            if (this.columnWidth.size() == this.columnLabels.size()) {
                if (this.columnWidth.get(i) == -1) {
                    pw
                            .println("  <th  style=\"background-color:#FFFFFF;color:#FFFFFF;font-size:1px;\" ></th>");
                } else {
                    pw.println("  <th width='" + this.columnWidth.get(i) + "'  >" + label + "</th>");
                }
            } else {
                pw.println("  <th  >" + label + "</th>");
            }
        }
        // criterios de busqueda
        pw.println("</tr><tr>");
        int i = 0;
        for (String col : this.columns) {
            // Search inputs are refilled from pLov_ request values, with "_" and absent values
            // shown empty.
            String value = request.getParameter("pLov_" + col);
            if (value == null || value.compareTo("_") == 0) {
                value = "";
            }
            // A column with width -1 gets an empty header cell instead of an input, so the row
            // keeps one cell per column.
            if (this.columnWidth.size() == this.columns.size() && this.columnWidth.get(i) == -1) {
                pw.println("<th></th>");
            } else {
                String disabledSearch = "";
                // A DISABLE_SEARCH_BUTTON field of "1" in the reply disables every search input.
                if (this.detail.findFieldByNameCreate("DISABLE_SEARCH_BUTTON").getValue() != null
                        && this.detail.findFieldByNameCreate("DISABLE_SEARCH_BUTTON")
                                .getValue().toString().compareTo("1") == 0) {
                    disabledSearch = "disabled='disabled'";
                }

                pw.println("<th   class='sortable'><input type='text' "
                        + disabledSearch
                        + " name='pLov_"
                        + col
                        + "' id='pLov_"
                        + col
                        + "' style='width:100%' value='"
                        + escapeHtml(value)
                        + "'/></th>");
            }
            // Keeps i in step with the column being written, for the width lookup.
            i++;
        }
        pw.println("</tr>");
        pw.close();
        return sw.toString();
    }

    // Escapa el texto recibido en la peticion antes de colocarlo en un atributo HTML
    private static String escapeHtml(String pValue) {
        // & is replaced first so the ampersands of the entities added afterwards are not escaped
        // again; e.g. a<'b becomes a&lt;&#39;b.
        return pValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&#39;").replace("\"", "&quot;");
    }

    // Escapa el texto para una cadena JavaScript, tambien dentro de un atributo HTML
    static String escapeJs(String pValue) {
        StringBuilder sb = new StringBuilder(pValue.length());
        for (char c : pValue.toCharArray()) {
            if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&' || c < 0x20
                    || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Writes the three paging buttons and closes the table and form opened by getHeader.
     */
    private String getFooter(boolean hasMore) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        pw.println("<tr><td colspan='" + this.columns.size() + "'>");
        pw.println("<table width='100%'>");
        pw.println("<tr>");
        // Botones de Busquedad genericos
        // anterior
        String prev = this.lovName + this.url + ((this.page == 1) ? "" : "&" + LOV.LOV_PAGE + "=" + (this.page - 1));
        // siguiente
        String next = this.lovName + this.url + "&" + LOV.LOV_PAGE + "=" + (this.page + 1);

        // With list L1, url "&cLov_A=x" and page 3, prev is "L1&cLov_A=x&_page_=2" and next
        // "L1&cLov_A=x&_page_=4"; on page 1 prev carries no page and its button is disabled.
        String disabledPrev = "";
        if (this.page == 1) {
            disabledPrev = "disabled='true'";
        }
        pw
                .println(" <td width='30%'><input type='button' "
                        + disabledPrev
                        + "  name='previous' id='previous' value='Anterior' onclick='executeQueryLov(\""
                        + escapeJs(prev) + "\");return false' /></td>");

        String disabledSearch = "";
        if (this.detail.findFieldByNameCreate("DISABLE_SEARCH_BUTTON").getValue() != null
                && this.detail.findFieldByNameCreate("DISABLE_SEARCH_BUTTON").getValue()
                        .toString().compareTo("1") == 0) {
            disabledSearch = "disabled='true'";
        }

        // Consultar sends the current criteria without _page_, so the constructor starts again at
        // page 1.
        pw.println(" <td width='30%'><input type='button' "
                + disabledSearch
                + " name='query' id='query' value='Consultar' onclick='executeQueryLov(\""
                + escapeJs(this.lovName + this.url) + "\");return false' /></td>");
        String disabledNext = "";
        // Siguiente is disabled unless the table reported more pages.
        if (!hasMore) {
            disabledNext = "disabled='true'";
        }
        pw.println(" <td width='30%'><input type='button' name='next' " + disabledNext
                + "  id='next' value='Siguiente' onclick='executeQueryLov(\"" + escapeJs(next)
                + "\");return false'/></td>");
        pw.println(" </tr></table></td></tr></table></form>");
        pw.close();
        return sw.toString();
    }

    /**
     * Calls iterator() twice, once to test for no records and once to loop, so pData must yield
     * its records again on a second iteration.
     */
    private String getData(Iterable<Record> pData) throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // verificamos lo primeros datos
        if (!pData.iterator().hasNext()) {
            // With no records, a single notice row is written instead.
            pw
                    .println("   <tr><td>Sin Datos para esta B\u00fasqueda / No data for this search</td></tr>");
        }
        for (Record record : pData) {
            pw
                    .println("   <tr onclick='selectLovRecord(this);' onmouseover=\"this.className='sel'\" onmouseout=\"this.className=''\">");
            int i = 0;
            // One cell per column in column order, so cells line up with the header's labels and
            // inputs.
            for (String col : this.columns) {
                Object value = record.findFieldByNameCreate(col).getValue();
                if (value != null) {
                    // A width -1 column still carries its value, escaped, in white one-pixel text;
                    // this check comes before the BigDecimal one.
                    if (this.columnWidth.size() == this.columns.size() && this.columnWidth.get(i) == -1) {
                        pw
                                .println("<td style=\"background-color:#FFFFFF;color:#FFFFFF;font-size:1px;\">"
                                        + escapeHtml(value.toString()) + "</td>");
                    } else if (record.findFieldByNameCreate(col).getValue() instanceof BigDecimal) {
                        // BigDecimal values are written through getAmountValue and right-aligned.
                        value = record.findFieldByNameCreate(col).getAmountValue();

                        pw.println("<td style=\"text-align:right;\">" + value + "</td>");
                    } else {
                        pw.println("<td >" + escapeHtml(value.toString()) + "</td>");
                    }
                }
                // A null field value gives an empty cell so the row keeps one cell per column.
                if (value == null) {
                    value = "";
                    pw.println("<td >" + value + "</td>");
                }
                i++;
            }
            pw.println("   </tr>");
        }
        pw.close();
        return sw.toString();
    }
    /**
     * Prepara las columnas tanto las de datos, las etiquetas y el ancho
     * @throws Exception
     */
    private void prepareColumns() throws Exception {
        // Column names are required; StringTokenizer skips empty tokens, so "CODE;;NAME" gives
        // CODE and NAME.
        String data = (String) detail.findFieldByName(LOV.LOV_COLUMNS_CTL).getValue();
        if (data == null || data.compareTo("") == 0) {
            throw new Exception("Lista de valores no Tiene Columnas Definidas");
        } else {
            this.columns = new ArrayList<String>();
            StringTokenizer st = new StringTokenizer(data, LOV.VALUE_SEPARATOR);
            while (st.hasMoreElements()) {
                this.columns.add((String) st.nextElement());
            }

            // obtenemos las etiquetas
            data = (String) detail.findFieldByName(LOV.LOV_COLUMN_LABELS_CTL).getValue();
            if (data == null || data.compareTo("") == 0) {
                throw new Exception("Lista de valores no Tiene Columnas Definidas");
            } else {
                this.columnLabels = new ArrayList<String>();
                st = new StringTokenizer(data, LOV.VALUE_SEPARATOR);
                while (st.hasMoreElements()) {
                    this.columnLabels.add((String) st.nextElement());
                }
                // Labels are required and must match the columns one to one; otherwise an
                // exception stops the constructor.
                if (this.columnLabels.size() != this.columns.size()) {
                    throw new Exception(
                            "El número de elementos en la Lista de columnas y etiquetas no son iguales");
                }
                // obtenemos el tamaño de las columnas
                data = (String) detail.findFieldByName(LOV.LOV_COLUMN_WIDTH_CTL).getValue();
                // Widths are optional; each must parse as an int or NumberFormatException is
                // thrown, and a count that differs from the columns drops all widths. E.g. "80;-1"
                // for CODE;NAME keeps CODE at 80 and renders NAME white at one pixel.
                if (data != null && data.compareTo("") != 0) {
                    this.columnWidth = new ArrayList<Integer>();
                    st = new StringTokenizer(data, LOV.VALUE_SEPARATOR);
                    while (st.hasMoreElements()) {
                        this.columnWidth.add(Integer.parseInt((String) st.nextElement()));
                    }
                    if (this.columnWidth.size() != this.columns.size()) {
                        this.columnWidth = new ArrayList<Integer>();
                    }
                }
            }

        }
    }

}
