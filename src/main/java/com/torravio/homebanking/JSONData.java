/*
 * Runs a list-of-values query named by request parameters and renders the resulting rows as a
 * JavaScript object literal. The constructor copies the parameters, finds the Transaction stored
 * in the session under the __QUERY value, and lets the session's DataManage fill a Detail of type
 * CON. It then sets criteria on the table whose alias is the __TABLE value and sends the Detail
 * through BussinessDelegate. getJsonData serializes that table's records from the reply.
 */
package com.torravio.homebanking;

import com.torravio.dto.management.Criterion;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class JSONData {

    private final static String QUERY_CTL = "__QUERY";

    private final static String TABLE_CTL = "__TABLE";

    private final static String ID_CTL = "__ID";

    private HttpServletRequest request;

    private Map<String, Object> param;

    /**
     * Record key reported as the identifier; an __ID parameter replaces it.
     */
    private String identifier = "code";

    private Detail detail;

    private String query;

    private String table;

    /**
     * Never changed here, so the query always asks for page 1.
     */
    private int page = 1;

    public JSONData(HttpServletRequest pRequest) throws Exception {
        this.request = pRequest;
        this.param = new HashMap<String, Object>();

        // getParameter keeps only the first value of a repeated parameter.
        for (Object key : this.request.getParameterMap().keySet()) {
            this.param.put(key.toString(), this.request.getParameter(key.toString()));
        }
        this.detail = new Detail();
        detail.setType(MessageTypes.CON.name());

        this.query = (String) param.get(JSONData.QUERY_CTL);
        this.table = (String) param.get(JSONData.TABLE_CTL);
        if (param.get(JSONData.ID_CTL) != null) {
            this.identifier = (String) param.get(JSONData.ID_CTL);
        }

        Object obj = this.request.getSession().getAttribute(query);
        // An absent attribute or one of another type ends construction with an exception before
        // anything is sent.
        if (obj instanceof Transaction) {
            DataManage dm = (DataManage) this.request.getSession().getAttribute(DataManage.KEY);
            dm.prepareDetail(this.detail, (Transaction) obj);
        } else {
            throw new Exception("El detail asociado a la lista de valores no definido");
        }

        Table lov = detail.findTableByAlias(this.table);
        lov.setPageNumber(this.page);
        // buscamos los criterios de la tabla
        List<Criterion> lCriteria = lov.getCriteria();
        for (Criterion criterion : lCriteria) {
            // Only criteria whose name matches a request parameter get a new value; the others
            // keep their current one.
            if (this.param.containsKey(criterion.getName())) {
                criterion.setValue(this.param.get(criterion.getName()));
            }
        }
        // formatea el query en caso de que sea like y si no tiene datos se
        // coloque %
        for (Criterion criterion : lCriteria) {
            // A like criterion left null or blank becomes "%", e.g. "  " becomes "%"; non-blank
            // values are sent as typed, with no wildcard added.
            if (criterion.getCondition().compareTo("like") == 0) {
                if (criterion.getValue() == null
                        || criterion.getValue().toString().trim().compareTo("") == 0) {
                    criterion.setValue("%");
                }
            }
        }
        BussinessDelegate bd = new BussinessDelegate();
        this.detail = bd.process(detail);

    }

    /**
     * Only stores the map; detail, query and table stay unset.
     */
    public JSONData(Map<String, Object> pParam) {
        this.param = pParam;

    }

    public String getJsonData() throws Exception {
        Table lov = detail.findTableByAlias(this.table);
        return this.formatData(lov.getRecords());
    }

    /**
     * Produces e.g. {identifier:"code",items: [{a:"1"},{a:"2"}]} for two records; no records give
     * an empty items list, and property names are written unquoted.
     */
    private String formatData(Iterable<Record> pData) {
        String data = "{identifier:\"" + LOV.escapeJs(this.identifier) + "\",";
        data += "items: [";

        boolean first = true;
        for (Record record : pData) {
            if (first) {
                first = false;
            } else {
                data += ",";
            }
            data += "{";
            data += this.record2Json(record);
            data += "}";
        }
        return data + "]}";
    }

    private String record2Json(Record pRecord) {
        String data = "";
        boolean first = true;
        for (String key : pRecord.keySet()) {
            if (first) {
                first = false;
            } else {
                data += ",";
            }
            data += key + ":\"" + LOV.escapeJs(String.valueOf(pRecord.get(key).getValue())) + "\"";
        }
        return data;
    }

}
