/*
 * Takes an image upload for the logged-in user and registers it with the core system. service
 * checks the session user and saves the image through ImageUploadManager, with size and dimension
 * limits read from the "images" properties. It then builds a subsystem 18, transaction 2050 Detail
 * whose header comes from the "json" properties and sends it through BussinessDelegate. A response
 * code of "0" forwards to /init.jsf; other codes and errors go back to /uploadImage.jsp with a
 * message, and a missing or empty user goes to /unavailable.jsp.
 */
package com.torravio.servlet;

import com.torravio.common.crypto.Decrypt;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.GeneralResponse;
import com.torravio.dto.management.Detail;
import com.torravio.homebanking.BussinessDelegate;
import com.torravio.homebanking.ImageUploadManager;
import com.torravio.homebanking.MessageTypes;

import java.io.IOException;
import java.sql.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UploadServlet
        extends HttpServlet {

    protected void service(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        resp.addHeader("Pragma", "no-cache");
        resp.addHeader("Cache-Control", "no-cache");

        try {
            // A null user (no login) and an empty user both end on the unavailable page.
            String user = (String) req.getSession().getAttribute("user");
            if (user != null) {
                if (user.compareTo("") == 0) {
                    req.getRequestDispatcher("/unavailable.jsp").forward(req,
                            resp);
                } else {
                    // The name is derived from the user, so user jdoe gives IMGjdoe.
                    String fileName = "IMG" + user;
                    PropertiesHandler properties = new PropertiesHandler(
                            "images");
                    String path = properties
                            .getStringValue("webapp.uploadedImages.path");
                    // The maximum size is read as a string and parsed with new Long; a non-numeric
                    // value throws NumberFormatException, which lands in the catch and shows the
                    // upload page with its message.
                    ImageUploadManager imageManager = new ImageUploadManager(req,
                            properties.getIntValue("sizeThreshold"), new Long(properties.
                                    getStringValue("imageMaxSizeInBytes")),
                            properties.getIntValue("imageHeight"),
                            properties.getIntValue("imageWidth"),
                            fileName,
                            path);

                    imageManager.uploadImage();
                    // The stored file name and extension are read after the upload and sent
                    // together with the h_p request value and the user.
                    Detail detail = prepareDetail(imageManager.getRealFileName(),
                            req.getParameter("h_p"), user, imageManager.getImageExtension());
                    detail = processDetail(detail);
                    GeneralResponse gr = detail.getResponse();
                    // A null code would throw and reach the catch; only "0" counts as success.
                    if (gr.getCode().compareTo("0") == 0) {
                        req.getRequestDispatcher("/init.jsf").forward(req, resp);
                    } else {
                        // ACCESS_ALLOWED is set to "1" before forwarding back to the upload page,
                        // and the core's user message is shown with a "Core Message :" prefix.
                        req.getSession().setAttribute("ACCESS_ALLOWED", "1");
                        req.setAttribute("_Message", "Core Message :" + gr.getUserMessage());
                        req.getRequestDispatcher("/uploadImage.jsp").forward(req,
                                resp);
                    }
                }
            } else {
                req.getRequestDispatcher("/unavailable.jsp").forward(req, resp);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An error whose message mentions multipart/form-data goes to the unavailable page;
            // any other error shows its message on the upload page with ACCESS_ALLOWED set, as a
            // rejected response does.
            if (e.getMessage() != null && e.getMessage().indexOf("multipart/form-data") != -1) {
                req.getRequestDispatcher("/unavailable.jsp").forward(req, resp);
            } else {
                req.setAttribute("_Message", e.getMessage());
                req.getSession().setAttribute("ACCESS_ALLOWED", "1");
                req.getRequestDispatcher("/uploadImage.jsp").forward(req, resp);
            }
        }
    }

    private void setDetailHeader(Detail pDetail)
            throws Exception {
        PropertiesHandler jsonProp = new PropertiesHandler("json");
        pDetail.setUser(jsonProp.getStringValue("json.user"));
        Decrypt decrypt = new Decrypt();
        pDetail.setPassword(decrypt.encrypt(jsonProp.getStringValue(
                "json.password")));
        pDetail.setIpaddress("0.0.0.0");
        pDetail.setType(MessageTypes.MAN.name());
        pDetail.setSessionid(jsonProp.getStringValue("json.sessionId"));
        pDetail.setLanguage(jsonProp.getStringValue("json.language"));
        pDetail.setTerminal(jsonProp.getStringValue("json.terminal"));
        pDetail.setChannel(jsonProp.getStringValue("json.channel"));
        pDetail.setRole(jsonProp.getIntValue("json.rol"));
        pDetail.setCompany(jsonProp.getIntValue("json.company"));
        pDetail.setOriginbranch(jsonProp.getIntValue("json.originbranch"));
        pDetail.setOriginoffice(jsonProp.getIntValue("json.originoffice"));
        pDetail.setSecuritylevel(jsonProp.getIntValue("json.securitylevel"));

        pDetail.setSubsystem("18");
        pDetail.setTransaction("2050");
        pDetail.setVersion("01");
        // A java.sql.Date built from the current milliseconds keeps the time internally, but its
        // toString shows only the date.
        pDetail.setAccountingdate(new Date(System.currentTimeMillis()));
        pDetail.findFieldByNameCreate("_AUTOLOTE").setValue("1");
    }

    /**
     * The header is filled first, then the four data fields are created or reused by name.
     */
    private Detail prepareDetail(String fileName, String phrase, String user,
            String fileType)
            throws Exception {
        Detail detail = new Detail();
        setDetailHeader(detail);
        detail.findFieldByNameCreate("FILENAME").setValue(fileName);
        detail.findFieldByNameCreate("PHRASE").setValue(phrase);
        detail.findFieldByNameCreate("USER").setValue(user);
        detail.findFieldByNameCreate("FILETYPE").setValue(fileType);

        return detail;
    }

    /**
     * A new BussinessDelegate is made per call, and the Detail it returns carries the response
     * that service checks.
     */
    private Detail processDetail(Detail detail)
            throws Exception {
        BussinessDelegate bd = new BussinessDelegate();
        return bd.process(detail);
    }


}
