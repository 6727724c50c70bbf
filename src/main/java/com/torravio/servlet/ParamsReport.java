/*
 * Renders a report for a Detail held in the session's DataManage and streams it back to the
 * client. service takes the output format from the "type" parameter, looks up the Detail named by
 * the "detail" parameter and, for subsystem 18 transaction 4000, swaps it for a copy with its
 * tables in a fixed order. Report then writes the output to a file under rep/print named by the
 * message id, and that file is copied to the response in chunks. The base folder is set in init,
 * so init must run before service.
 */
package com.torravio.servlet;

import com.torravio.common.Helper;
import com.torravio.common.helper.XMLParser;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Table;
import com.torravio.homebanking.DataManage;
import com.torravio.report.Report;
import com.torravio.report.ReportTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ParamsReport extends HttpServlet {

    private static final long serialVersionUID = 1L;
    /**
     * Real filesystem path of the web app root plus "/rep", set once in init; it is passed to
     * Report and is the parent of the print folder.
     */
    private String path;

    @Override
    public void init(ServletConfig config) throws ServletException {
        path = config.getServletContext().getRealPath("/") + "/rep";
        // The superclass keeps the config so that getServletConfig and related calls keep working.
        super.init(config);
    }

    protected void service(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // Taken before the try so the finally can close it on every path, including failures.
        OutputStream os = resp.getOutputStream();
        try {
            String type = req.getParameter("type");

            // A missing type means PDF; valueOf on the upper-cased name turns "pdf" into PDF, and
            // throws IllegalArgumentException for an unknown name, which the catch wraps in a
            // ServletException.
            if (type == null) {
                type = "PDF";
            }
            ReportTypes rType = ReportTypes.valueOf(type.toUpperCase());

            // The content type comes from the chosen format, and flushBuffer commits the headers
            // before any report data is produced.
            resp.setContentType(rType.getContentType());
            resp.flushBuffer();
            resp.setStatus(HttpServletResponse.SC_RESET_CONTENT);

            // If the session holds no DataManage, dm is null and the next lookup fails into the
            // catch.
            DataManage dm = (DataManage) req.getSession().getAttribute(DataManage.KEY);

            String report = req.getParameter("report");

            Detail detail = (Detail) dm.get(req.getParameter("detail"));
            HashMap<String, String> parameters = new HashMap<String, String>();
            // Both values must be present before comparing, because compareTo on null would throw.
            if (detail.getSubsystem() != null
                    && detail.getTransaction() != null) {
                // For subsystem 18, transaction 4000, the Detail is replaced by a copy whose
                // tables follow the order set in ordenarDetail.
                if ((detail.getSubsystem().compareTo("18") == 0)
                        && (detail.getTransaction().compareTo("4000") == 0)) {
                    detail = ordenarDetail(detail);
                }
                // For subsystem 18, transaction 6040, the id and CUSUARIO request values are
                // stored under TARJETA and CUSUARIO.
                if ((detail.getSubsystem().compareTo("18") == 0)
                        && (detail.getTransaction().compareTo("6040") == 0)) {
                    String id = req.getParameter("id");
                    String CUSUARIO = req.getParameter("CUSUARIO");
                    parameters.put("TARJETA", id);
                    parameters.put("CUSUARIO", CUSUARIO);
                }
            }
            // The report name goes into the _REPORT field, created if absent, before toXml, so the
            // XML handed to Report includes it.
            detail.findFieldByNameCreate("_REPORT").setValue(report);
            System.out.println("parameters.size()" + parameters.size());
            Report rep = new Report(detail, path, rType, detail.toXml());
            // Output goes to path/print/<messageid>; createNewFile does nothing if the file
            // exists, and FileOutputStream then truncates it, so a repeated message id overwrites
            // the earlier output.
            File f = new File(path + "/print/" + detail.getMessageid());
            f.createNewFile();
            String file = path + "/print/" + detail.getMessageid();
            FileOutputStream out = new FileOutputStream(file);
            try {
                // Closing in the finally completes the file before it is read back below.
                rep.executeReport(out);
            } finally {
                out.close();
            }

            FileInputStream fis = new FileInputStream(file);
            try {
                // read returns the byte count or -1 at end, and only that count is written; a
                // 20000-byte file goes out as 9999, 9999 and 2002 bytes.
                byte[] buffer = new byte[9999];
                int car = 0;
                do {
                    car = fis.read(buffer);
                    if (car > 0) {
                        os.write(buffer, 0, car);
                    }
                } while (car > 0);
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            // Every failure is logged and rethrown as a ServletException.
            e.printStackTrace();
            throw new ServletException(e);
        } finally {
            os.close();
        }

    }

    /**
     * The key is the _detail_ request parameter when it is non-empty, otherwise a non-empty
     * _detail_ session attribute, otherwise DataManage.DETAIL_KEY.
     */
    public String getDetailKey(HttpServletRequest req) {
        String key = DataManage.DETAIL_KEY;
        String paramKey = req.getParameter("_detail_");
        if (paramKey == null || paramKey.compareTo("") == 0) {
            paramKey = (String) req.getSession().getAttribute("_detail_");
            if (paramKey != null && paramKey.compareTo("") != 0) {
                key = paramKey;
            }
        } else {
            key = paramKey;
        }
        return key;
    }

    /**
     * Rebuilds a Detail from the source's XML, drops its tables and re-adds the source's tables in
     * the listed order; on any failure it closes the auxiliary session through Helper and
     * rethrows.
     */
    public Detail ordenarDetail(Detail detail) throws Exception {
        try {
            XMLParser xml = new XMLParser(detail.toXml());
            Detail ordDetail = new Detail(xml);
            // The copied tables are cleared so that only the re-added ones remain, in this order.
            ordDetail.removeTables();
            Table t = detail.findTableByAlias("AHORROS");
            ordDetail.addTable(t);
            t = detail.findTableByAlias("CORRIENTES");
            ordDetail.addTable(t);
            t = detail.findTableByAlias("CTS");
            ordDetail.addTable(t);
            t = detail.findTableByAlias("PLAZO");
            ordDetail.addTable(t);
            t = detail.findTableByAlias("TARJETACREDITO");
            ordDetail.addTable(t);
            t = detail.findTableByAlias("PRESTAMOS");
            ordDetail.addTable(t);
            t = detail.findTableByAlias("LETRADESCONTADA");
            ordDetail.addTable(t);
            t = detail.findTableByAlias("LETRACOBRANZAORDINARIA");
            ordDetail.addTable(t);
            t = detail.findTableByAlias("LETRACOBRANZAGARANTIA");
            ordDetail.addTable(t);
            t = detail.findTableByAlias("TIPOLETRAS");
            ordDetail.addTable(t);
            return ordDetail;
        } catch (Exception e) {
            Helper.closeAuxiliarSession();
            throw e;
        }
    }
}
