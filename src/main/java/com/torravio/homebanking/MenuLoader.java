/*
 * Builds a menu query from the shared detail held by DataManage and sends it through
 * BussinessDelegate, returning the processed Detail.
 */
package com.torravio.homebanking;

import com.torravio.common.Uid;
import com.torravio.dto.management.Detail;

public class MenuLoader
{

	private String level;

	private DataManage dm;

	private static final String SUBSYSTEM_HOMEBANKING = "18";

	private String sessionId;

	public MenuLoader(String pLevel, DataManage pDM)
	{
		level = pLevel;
		dm = pDM;
	}

	public Detail query() throws Exception
	{
		Detail det = dm.getDetail(DataManage.DETAIL_KEY);
		det.removeTables();
		det.setSubsystem("01");
		det.setTransaction("0001");
		det.setVersion("01");
		det.setType(MessageTypes.SIG.name());
		det.setMessageid(Uid.getString());
		det.findFieldByNameCreate("SUBSISTEMA").setValue(SUBSYSTEM_HOMEBANKING);
		// A level of "0" becomes the wildcard "%", so every level is requested; any other level is
		// sent unchanged.
		det.findFieldByNameCreate("NIVEL").setValue(level.compareTo("0") == 0 ? "%" : level);
		det.setResponse(null);

		BussinessDelegate bd = new BussinessDelegate();
		return bd.process(det);
	}

}
