/*
 * STAND-IN. Replaces the client of the bank's core server, which cannot be had
 * here. It answers in process, from tables kept in memory and loaded at first
 * use from core.xml (the Detail XML format). Every answer is computed from the
 * request and those tables: login (SIG 01/0000), menu (SIG 01/0001), queries
 * (CON), maintenance and password change (MAN); any other message answers "0".
 */
package com.torravio.uci.client;

import com.torravio.common.Uid;
import com.torravio.common.crypto.Decrypt;
import com.torravio.common.helper.XMLParser;
import com.torravio.dto.GeneralResponse;
import com.torravio.dto.management.Criterion;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class UCIClient {

    /**
     * Tablas del servidor central, por nombre (alias = nombre)
     */
    private static Detail core;

    private UCIClient() {
    }

    public static synchronized Detail send(Detail pDetail) throws Exception {
        if (core == null) {
            load();
        }
        // La peticion y la respuesta viajan como texto, igual que por la red
        Detail det = new Detail(new XMLParser(pDetail.toXml()));
        String operation = det.getType() + " " + det.getSubsystem() + "/" + det.getTransaction();
        if (operation.equals("SIG 01/0000")) {
            login(det);
        } else if (operation.equals("SIG 01/0001")) {
            menu(det);
        } else if ("CON".equals(det.getType())) {
            query(det);
        } else if ("MAN".equals(det.getType())) {
            maintain(det);
        } else {
            det.setResponse(new GeneralResponse("0", "TRANSACCION REALIZADA"));
        }
        return new Detail(new XMLParser(det.toXml()));
    }

    private static void load() throws Exception {
        byte[] data = UCIClient.class.getResourceAsStream("core.xml").readAllBytes();
        core = new Detail(new XMLParser(new String(data, StandardCharsets.UTF_8)));
        Decrypt de = new Decrypt();
        for (Record user : core.findTableByAlias("TUSUARIOS").getRecords()) {
            Field pwd = user.get("PASSWORD");
            pwd.setValue(de.encrypt((String) pwd.getValue()));
        }
    }

    private static Record findUser(String pUser) {
        for (Record user : core.findTableByAlias("TUSUARIOS").getRecords()) {
            if (user.get("CUSUARIO").getValue().equals(pUser) || user.get("TARJETA").getValue().equals(pUser)) {
                return user;
            }
        }
        return null;
    }

    private static String text(Record pRecord, String pName) {
        Field field = pRecord.get(pName);
        return field == null || field.getValue() == null ? null : field.getValue().toString();
    }

    private static void login(Detail pDet) {
        Record user = findUser(pDet.getUser());
        if (user == null || !text(user, "PASSWORD").equals(pDet.getPassword())) {
            pDet.setResponse(new GeneralResponse("SIG001", "USUARIO O CLAVE INCORRECTOS"));
            return;
        }
        if ("1".equals(text(user, "CAMBIOPIN"))) {
            pDet.findFieldByNameCreate("TARJETA").setValue(text(user, "TARJETA"));
            pDet.setResponse(new GeneralResponse("000001", "DEBE CAMBIAR SU CLAVE"));
            return;
        }
        pDet.setUser(text(user, "CUSUARIO"));
        pDet.setSessionid(Uid.getString());
        pDet.setLanguage(text(user, "IDIOMA"));
        pDet.setTerminal(text(user, "TERMINAL"));
        pDet.setArea(text(user, "AREA"));
        pDet.setRole(Integer.valueOf(text(user, "CROL")));
        pDet.setOriginbranch(Integer.valueOf(text(user, "CSUCURSAL")));
        pDet.setOriginoffice(Integer.valueOf(text(user, "COFICINA")));
        pDet.setSecuritylevel(Integer.valueOf(text(user, "NIVELSEGURIDAD")));
        pDet.setAccountingdate(new java.sql.Date(System.currentTimeMillis()));
        copyUserFields(pDet, user);
        pDet.setResponse(new GeneralResponse("0", "BIENVENIDO"));
    }

    /**
     * Copia los datos del usuario, salvo su clave, a los campos de la respuesta
     */
    private static void copyUserFields(Detail pDet, Record pUser) {
        for (Field field : pUser.getFields()) {
            if (!field.getName().equals("PASSWORD")) {
                pDet.findFieldByNameCreate(field.getName()).setValue(field.getValue());
            }
        }
    }

    private static void menu(Detail pDet) {
        List<Criterion> criteria = new ArrayList<Criterion>();
        criteria.add(new Criterion("SUBSISTEMA", pDet.findFieldByNameCreate("SUBSISTEMA").getValue()));
        Criterion level = new Criterion("NIVEL", pDet.findFieldByNameCreate("NIVEL").getValue());
        level.setCondition("like");
        criteria.add(level);
        Table menu = new Table("TMENU", "MENU");
        for (Record item : core.findTableByAlias("TMENU").getRecords()) {
            if (matches(item, criteria)) {
                menu.addRecord(item);
            }
        }
        pDet.addTable(menu);
        Record user = findUser(pDet.getUser());
        if (user != null) {
            copyUserFields(pDet, user);
        }
        pDet.setResponse(new GeneralResponse("0", "MENU CARGADO"));
    }

    private static boolean matches(Record pRecord, List<Criterion> pCriteria) {
        for (Criterion criterion : pCriteria) {
            Object value = criterion.getValue();
            if (value == null || value.toString().length() == 0) {
                continue;
            }
            String data = text(pRecord, criterion.getName());
            if (data == null) {
                return false;
            }
            if (criterion.getCondition().equals("like")) {
                String regex = "\\Q" + value.toString().replace("%", "\\E.*\\Q") + "\\E";
                if (!data.toUpperCase().matches(regex.toUpperCase())) {
                    return false;
                }
            } else if (!data.equals(value.toString())) {
                return false;
            }
        }
        return true;
    }

    private static void query(Detail pDet) {
        for (Table table : pDet.getTables()) {
            if (table.isReadonly()) {
                continue;
            }
            List<Record> found = new ArrayList<Record>();
            Table data = core.findTableByAlias(table.getName());
            if (data != null) {
                for (Record record : data.getRecords()) {
                    if (matches(record, table.getCriteria())) {
                        found.add(record);
                    }
                }
            }
            Record template = table.getRecords().isEmpty() ? new Record() : table.getRecords().get(0);
            int size = table.getRequestedRecords() == null ? found.size() : table.getRequestedRecords();
            int page = table.getPageNumber() == null || table.getPageNumber() < 1 ? 1 : table.getPageNumber();
            int from = Math.min((page - 1) * size, found.size());
            int to = Math.min(from + size, found.size());
            table.clearRecords();
            for (Record record : found.subList(from, to)) {
                Record answer = new Record();
                for (Field field : record.getFields()) {
                    if (template.isEmpty() || template.containsKey(field.getName())) {
                        answer.put(field.getName(), field);
                    }
                }
                table.addRecord(answer);
            }
            table.setHasMorePages(to < found.size() ? "1" : "0");
        }
        pDet.setResponse(new GeneralResponse("0", "CONSULTA REALIZADA"));
    }

    private static void maintain(Detail pDet) {
        for (Table table : pDet.getTables()) {
            if (table.isReadonly()) {
                continue;
            }
            table.clearEmptyRecords();
            Table data = core.findTableByAlias(table.getName());
            if (data == null) {
                data = new Table(table.getName(), table.getName());
                core.addTable(data);
            }
            for (Record record : table.getRecords()) {
                data.addRecord(record);
            }
        }
        pDet.setResponse(new GeneralResponse("0", "TRANSACCION REALIZADA"));
        Field newPwd = pDet.findFieldByName("PWDNUEVO");
        if (newPwd != null && newPwd.getValue() != null) {
            changePassword(pDet, newPwd.getValue().toString());
        }
    }

    private static void changePassword(Detail pDet, String pNew) {
        Record user = findUser(pDet.getUser());
        if (user == null || !text(user, "PASSWORD").equals(pDet.findFieldByNameCreate("PWDANTERIOR").getValue())
                || !pNew.equals(pDet.findFieldByNameCreate("PWDCONFIRMAR").getValue())) {
            pDet.setResponse(new GeneralResponse("CLA001", "LA CLAVE ANTERIOR NO ES CORRECTA O LA NUEVA NO COINCIDE"));
            return;
        }
        user.get("PASSWORD").setValue(pNew);
        user.findFieldByNameCreate("CAMBIOPIN").setValue("0");
        pDet.setResponse(new GeneralResponse("0", "SU CLAVE HA SIDO CAMBIADA"));
    }

}
