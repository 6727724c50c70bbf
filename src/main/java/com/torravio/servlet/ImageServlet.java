/*
 * Streams a JPEG image from a configured directory after first sending a request built from the
 * image number and section to the business layer. service builds a Detail from the img and sec
 * parameters plus fixed header values read from the json properties, passes it to
 * BussinessDelegate.process, then opens IMG<img>_<sec> under webapp.images.path and copies it to
 * the response with caching disabled. Any failure from the business call onward ends as a 404 if
 * nothing has been written yet.
 */
package com.torravio.servlet;

import com.torravio.common.crypto.Decrypt;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;
import com.torravio.homebanking.BussinessDelegate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImageServlet extends HttpServlet {
  protected void service(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    try {
      String num = req.getParameter("img");
      String sec = req.getParameter("sec");
      Detail detail = prepareDetail(num, sec);
      // The business call runs before the file is opened, so if it throws, no image is sent and
      // the catch below answers 404.
      detail = processDetail(detail);
      PropertiesHandler ph = new PropertiesHandler("images");
      OutputStream os = resp.getOutputStream();
      resp.setContentType("image/jpeg");
      resp.setHeader("Pragma", "no-cache");
      resp.setHeader("Cache-Control", "no-cache");
      // For img=5 and sec=2 the file name is IMG5_2, resolved against the configured images path.
      FileInputStream fin = new FileInputStream(resolveImage(ph
          .getStringValue("webapp.images.path"), "IMG" + num + "_" + sec));
      if (fin != null) {
        try {
          byte[] b = new byte[999];
          int car = 0;
          // Copies in chunks of up to 999 bytes until read returns -1 at end of file.
          do {
            car = fin.read(b);
            if (car > 0)
              os.write(b, 0, car);
          } while (car > 0);
          os.close();
        } finally {
          fin.close();
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      // Once bytes have been written the response is committed and sendError can no longer be
      // used, so a failure during the copy only leaves a truncated image.
      if (!resp.isCommitted())
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);

    }
  }

  /**
   * Accepts the name only if its canonical file sits in the same directory as base + IMG would;
   * with base /img/, IMG5_2 resolves to /img/IMG5_2 and is accepted, while IMG../x_2 resolves
   * under /img/IMG.. and is rejected with an IOException.
   */
  private File resolveImage(String base, String name) throws IOException {
    File dir = new File(base + "IMG").getCanonicalFile().getParentFile();
    File file = new File(base + name).getCanonicalFile();
    if (dir == null || !dir.equals(file.getParentFile())) {
      throw new IOException("Invalid image name: " + name);
    }
    return file;
  }

  private Detail prepareDetail(String cimage, String sec) throws Exception {
    Detail detail = new Detail();

    setDetailHeader(detail);

    detail.findFieldByNameCreate("NUM").setValue(cimage);
    detail.findFieldByNameCreate("SEC").setValue(sec);

    return detail;
  }

  /**
   * Fills the header of the outgoing Detail from the json properties; the password is passed
   * through Decrypt.encrypt and the accounting date is the current time.
   */
  private void setDetailHeader(Detail pDetail) throws Exception {

    PropertiesHandler jsonProp = new PropertiesHandler("json");

    pDetail.setUser(jsonProp.getStringValue("json.user"));
    Decrypt de = new Decrypt();
    pDetail.setPassword(de.encrypt(jsonProp.getStringValue("json.password")));
    pDetail.setIpaddress("0.0.0.0");
    pDetail.setType("IMG");
    pDetail.setSessionid(jsonProp.getStringValue("json.sessionId"));
    pDetail.setLanguage(jsonProp.getStringValue("json.language"));
    pDetail.setTerminal(jsonProp.getStringValue("json.terminal"));
    pDetail.setChannel(jsonProp.getStringValue("json.channel"));
    pDetail.setRole(jsonProp.getIntValue("json.rol"));
    pDetail.setCompany(jsonProp.getIntValue("json.company"));
    pDetail.setOriginbranch(jsonProp.getIntValue("json.originbranch"));
    pDetail.setOriginoffice(jsonProp.getIntValue("json.originoffice"));
    pDetail.setSecuritylevel(jsonProp.getIntValue("json.securitylevel"));
    pDetail.setSubsystem(jsonProp.getStringValue("json.subsystem"));
    pDetail.setTransaction(jsonProp.getStringValue("json.transaction"));
    pDetail.setVersion(jsonProp.getStringValue("json.version"));
    pDetail.setAccountingdate(new Date(System.currentTimeMillis()));
    pDetail.findFieldByNameCreate("_AUTOLOTE").setValue("1");

  }

  private Detail processDetail(Detail detail) throws Exception {
    BussinessDelegate bd = new BussinessDelegate();
    return bd.process(detail);
  }
}
