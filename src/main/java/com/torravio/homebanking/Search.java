/*
 * Runs the query named by the request's _query parameter and returns its result as text.
 * executeQuery builds a Detail, with header data from the session's DataManage or from json
 * properties, adds a table for the query, sends it through BussinessDelegate and formats the
 * reply. Queries trnfrq and trndet are built over TMOVIMIENTOSFRECUENTES; any other query is
 * defined by json properties and read back through the table alias equal to its name.
 */
package com.torravio.homebanking;

import com.torravio.common.crypto.Decrypt;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Criterion;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;

import java.sql.Date;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class Search
{

	public static final String PARAM_QUERY = "_query";

	/**
	 * Loaded from the "json" properties on first construction and shared by all instances
	 * afterwards.
	 */
	public static PropertiesHandler jsonProp = null;

	private HttpServletRequest request;

	private HttpSession session;

	private DataManage dm;

	private String query;

	private String security;

	public Search(HttpServletRequest pRequest) throws Exception
	{
		request = pRequest;
		session = request.getSession();
		dm = (DataManage) session.getAttribute(DataManage.KEY);
		query = request.getParameter(PARAM_QUERY);
		if (jsonProp == null)
			jsonProp = new PropertiesHandler("json");
	}

	private Detail prepareDetail() throws Exception
	{
		Detail det = new Detail();
		// Only the exact string "false" skips the login; a missing property or any other value
		// requires session header data.
		security = jsonProp.getStringValue("json." + query + ".security");
		try
		{
			if (security != null && security.compareTo("false") == 0)
				prepareHeaderDataWithoutLogIn(det);
			else
				dm.prepareHeaderData(det);
		}
		catch (Exception e)
		{
			// Any failure while filling the header, including no DataManage in the session, is
			// reported as the user not being logged in.
			throw new Exception("EL USUARIO NO ESTA INGRESADO ", e);
		}

		det.setType(MessageTypes.CON.name());
		det.setSubsystem("00");
		det.setTransaction("0003");
		det.setVersion("00");

		// The table is added after the header because commonTransactions reads the user already
		// set on the Detail.
		prepareTable(det);

		return det;
	}

	private void prepareHeaderDataWithoutLogIn(Detail pDetail) throws Exception
	{
		
		pDetail.setUser(jsonProp.getStringValue("json.user"));
		Decrypt de = new Decrypt();
		// The password is set here only when the web side does not encrypt it; otherwise this
		// method leaves it unset.
		if(!de.isWebencrypt())
			pDetail.setPassword(de.encrypt(jsonProp.getStringValue("json.password")));
		pDetail.setIpaddress("0.0.0.0");
		pDetail.setSessionid(jsonProp.getStringValue("json.sessionId"));
		pDetail.setLanguage(jsonProp.getStringValue("json.language"));
		pDetail.setTerminal(jsonProp.getStringValue("json.terminal"));
		pDetail.setChannel(jsonProp.getStringValue("json.channel"));
		pDetail.setRole(jsonProp.getIntValue("json.rol"));
		pDetail.setCompany(jsonProp.getIntValue("json.company"));
		pDetail.setOriginbranch(jsonProp.getIntValue("json.originbranch"));
		pDetail.setOriginoffice(jsonProp.getIntValue("json.originoffice"));
		pDetail.setSecuritylevel(jsonProp.getIntValue("json.securitylevel"));
		pDetail.setAccountingdate(new Date(System.currentTimeMillis()));
		pDetail.findFieldByNameCreate("_AUTOLOTE").setValue("1");
	}

	private void prepareTable(Detail pDet) throws Exception
	{
		if (query == null)
			throw new Exception("Consulta no definida");

		if (query.compareTo("trnfrq") == 0)
		{
			commonTransactions(pDet, null);
			return;
		}
		else if (query.compareTo("trndet") == 0)
		{
			String name = request.getParameter("_name");
			if (name == null)
				throw new Exception("Nombre no definido");
			commonTransactions(pDet, name);
			return;
		}

		if (jsonQuery(pDet, query))
			return;

		throw new Exception("Consulta " + query + " no implementada");
	}

	private boolean jsonQuery(Detail pDetail, String pName) throws Exception
	{
		// The property value is the table definition that Table parses; without it the query is
		// unknown and the caller throws.
		String tableData = jsonProp.getStringValue("json." + pName + ".table");

		if (tableData == null)
			return false;

		Table table = new Table(tableData);
		// Aliasing the table with the query name lets jsonQueryData find it again in the reply.
		table.setAlias(query);

		pDetail.addTable(table);
		for (Criterion cri : table.getCriteria())
		{
			String val = request.getParameter(cri.getName());
			if (val == null)
				continue;
			cri.setValue(val);
		}

		return true;
	}

	private String data = "";

	private boolean jsonQueryData(Detail pDetail) throws Exception
	{
		String tableId = jsonProp.getStringValue("json." + query + ".id");
		if (tableId == null)
			return false;

		Table table = pDetail.findTableByAlias(query);

		// With no records the method still reports success but leaves data unchanged, so
		// executeQuery returns the field's current value, empty for a fresh Search.
		if (table.getRecordCount() <= 0)
			return true;

		data = formatDataFinal(table.getRecords(), tableId, null);

		return true;
	}

	private void commonTransactions(Detail pDet, String pName) throws Exception
	{
		// Frequent transactions are filtered by the current user plus the subsystem, transaction
		// and version taken from the request; each of those three is required.
		Table tbl = new Table("TMOVIMIENTOSFRECUENTES", "trnfrq");
		Criterion caux = new Criterion("CUSUARIO", pDet.getUser());
		tbl.addCriterion(caux);

		String aux = request.getParameter("CSUBSISTEMA");
		if (aux == null)
			throw new Exception("Subsistema no definido");
		caux = new Criterion("CSUBSISTEMA", aux);
		tbl.addCriterion(caux);

		aux = request.getParameter("CTRANSACCION");
		if (aux == null)
			throw new Exception("Transacción no definida");
		caux = new Criterion("CTRANSACCION", aux);
		tbl.addCriterion(caux);

		aux = request.getParameter("VERSIONTRANSACCION");
		if (aux == null)
			throw new Exception("Version no definida");
		caux = new Criterion("VERSIONTRANSACCION", aux);
		tbl.addCriterion(caux);

		if (pName != null)
		{
			caux = new Criterion("NOMBRETRANSACCION", pName);
			tbl.addCriterion(caux);
		}

		// The template record requests one column: DATOS when a name selects one stored
		// transaction (trndet), NOMBRETRANSACCION when listing names (trnfrq).
		Record rec = new Record();
		if (pName != null)
			rec.findFieldByNameCreate("DATOS");
		else
			rec.findFieldByNameCreate("NOMBRETRANSACCION");
		tbl.addRecord(rec);
		pDet.addTable(tbl);
	}

	public String executeQuery() throws Exception
	{
		Detail det = prepareDetail();
		BussinessDelegate bd = new BussinessDelegate();
		det = bd.process(det);
		return manageResponse(det);
	}

	private String manageResponse(Detail pDet) throws Exception
	{
		// A non-zero response code returns the user message as the result instead of throwing, so
		// callers receive it as ordinary text.
		if (pDet.getResponse().getCode().compareTo("0") != 0)
			return pDet.getResponse().getUserMessage();

		if (query.compareTo("trnfrq") == 0)
			return formatData(pDet.findTableByAlias("trnfrq").getRecords(), "NOMBRETRANSACCION");

		if (query.compareTo("trndet") == 0)
		{
			// Only the first record holds the transaction data
			Iterator<Record> trndet = pDet.findTableByAlias("trnfrq").getRecords().iterator();
			if (trndet.hasNext())
			{
				Record rec = trndet.next();
				Object value = rec.findFieldByNameCreate("DATOS").getValue();
				if (value == null)
					throw new Exception("Información no encontrada");
				return value.toString();
			}

			throw new Exception("Información no encontrada");
		}

		if (jsonQueryData(pDet))
			return data;

		throw new Exception("Consulta " + query + " no implementada");
	}

	private String formatData(Iterable<Record> pData, String pId, String... pFields)
	{
		return formatDataFinal(pData, pId, pFields);
	}

	/**
	 * Builds the text by concatenation; for id NOMBRETRANSACCION and two records holding only that
	 * field with values A and B, the result is {identifier:"NOMBRETRANSACCION",items:
	 * [{NOMBRETRANSACCION:'A'},{NOMBRETRANSACCION:'B'}]}.
	 */
	private String formatDataFinal(Iterable<Record> pData, String pId, String[] pFields)
	{
		// Output uses unquoted keys and single-quoted values, so it is JavaScript notation, not
		// strict JSON; values are escaped as JavaScript string text.
		String data = "{identifier:\"" + pId + "\",";
		data = data + "items: [";
		boolean first = true;
		for (Record record : pData)
		{
			if (first)
				first = false;
			else
				data = data + ",";

			data = data + "{";

			// The id value always comes first; a null value is written as the text null.
			data = data + pId + ":'" + LOV.escapeJs(String.valueOf(record.findFieldByNameCreate(pId).getValue())) + "'";

			// With an explicit field list only those fields follow the id; otherwise every field
			// of the record does, except one whose cleaned name equals the id.
			if (pFields != null)
				for (String field : pFields)
					data = data + "," + field + ":'"
							+ LOV.escapeJs(String.valueOf(record.findFieldByNameCreate(field).getValue())) + "'";
			else
				for (Field field : record.getFields())
				{
					String fname = field.getRealName();
					// Dots and plus signs become underscores so the name can stand as an unquoted
					// key, e.g. A.B+C turns into A_B_C.
					fname = fname.replace('.', '_');
					fname = fname.replace('+', '_');
					if (fname.compareTo(pId) == 0)
						continue;

					data = data + "," + fname + ":'" + LOV.escapeJs(String.valueOf(field.getValue())) + "'";
				}

			data = data + "}";

		}

		data = data + "]}";
		return data;
	}
}
