/*
 * Sends e-mail and answers with a small HTML fragment. With contact=true it sends the visitor's
 * message to the configured contact mailbox; otherwise it renders the session's repDetail as a PDF
 * under rep/print and mails it as an attachment to the address in the to parameter. Subject and
 * message fall back to configured defaults when empty, and the message is placed into the
 * mail.content template with MessageFormat. Any exception is caught and its message is written in
 * place of the confirmation.
 */
package com.torravio.servlet;

import com.torravio.common.MailMessage;
import com.torravio.dto.management.Detail;
import com.torravio.homebanking.DataManage;
import com.torravio.homebanking.HBParam;
import com.torravio.report.Report;
import com.torravio.report.ReportTypes;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MailServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private String path;

  @Override
  public void init(ServletConfig config) throws ServletException {
    path = config.getServletContext().getRealPath("/") + "/rep";
    super.init(config);
  }

  protected void service(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    resp.setCharacterEncoding("iso88591");
    resp.setContentType("text/html; charset=windows-1252");
    resp.setHeader("Pragma", "no-cache");
    resp.setHeader("Cache-Control", "no-cache");
    PrintWriter out = resp.getWriter();
    try {
      // The i18n session attribute selects the resource bundle for the confirmation text and
      // button label; without it the Locale constructor throws and the error message is shown
      // instead.
      String language = (String) req.getSession().getAttribute("i18n");
      Locale locale = new Locale(language);
      ResourceBundle res = ResourceBundle.getBundle("i18n", locale);
      String text = res.getString("email.text");
      String button = res.getString("buttonMail.text");

      String contact = req.getParameter("contact");
      if (contact != null && contact.compareTo("true") == 0) {
        String subject = getParameterValue(req, "subject", HBParam.getInstance()
            .getStringValue("mail.subject"));
        String content = HBParam.getInstance().getStringValue("mail.content");
        String message = getParameterValue(req, "message", HBParam.getInstance()
            .getStringValue("mail.message"));
        // mail.content is a MessageFormat pattern whose {0} receives the message, so a pattern
        // such as Message: {0} with message Hello gives Message: Hello.
        content = MessageFormat.format(content, message);
        // Los mensajes de contacto van solo al buzon del banco
        String to = HBParam.getInstance().getStringValue("mail.contact");

        MailMessage mm = new MailMessage(subject, content, to);
        mm.setTo(to);

        mm.send();
        // The confirmation for a contact mail reuses the mail.content pattern with the localized
        // email.text as its argument.
        out.println(MessageFormat.format(HBParam.getInstance().getStringValue(
            "mail.content"), text));
      } else {
        // The PDF is generated before the mail is built, so a report failure stops the send.
        MailData data = prepareReport(req);

        String subject = getParameterValue(req, "subject", HBParam.getInstance()
            .getStringValue("mail.subject"));
        String content = HBParam.getInstance().getStringValue("mail.content");
        String message = getParameterValue(req, "message", HBParam.getInstance()
            .getStringValue("mail.message"));
        content = MessageFormat.format(content, message);

        // Unlike the contact branch, the recipient comes straight from the request.
        String to = req.getParameter("to");

System.out.println(":::::::::::::::::::::::::::::: 6");        
        MailMessage mm = new MailMessage(subject, content, to);   
System.out.println(":::::::::::::::::::::::::::::: 7");        
        mm.setTo(to);
System.out.println(":::::::::::::::::::::::::::::: 8");        
        // The recipient sees the attachment under the configured mail.name plus .pdf, while the
        // file on disk is named after the message id.
        mm.addAttachment(data.getName(), data.getPath());
System.out.println(":::::::::::::::::::::::::::::: 9");        
        mm.send();
System.out.println(":::::::::::::::::::::::::::::: 10");        
        out.println("<center>" + text + "</center>");
        // The button hides the client-side mail dialog held in top._mail.
        out.println("<p align=\"center\"><button dojoType=\"dijit.form.Button\" onClick=\"top._mail.hide();\">"
            + button + "</button></p>");
System.out.println(":::::::::::::::::::::::::::::: 11");        
      }
    } catch (Exception e) {
      out.println("<center>" + e.getMessage() + "</center>");
      e.printStackTrace();
    } finally {
      out.close();
    }
  }

  /**
   * Returns the request parameter, or pDefault when it is missing or empty; a request with
   * subject= and no value yields mail.subject.
   */
  private String getParameterValue(HttpServletRequest req, String pName,
      String pDefault) {
    String val = req.getParameter(pName);
    if (val == null || val.compareTo("") == 0) {
      val = pDefault;
    }
    return val;
  }

  /**
   * Always produces a PDF; rep/print/<messageid>.pdf is overwritten if it already exists, and the
   * stream is closed even if the report fails.
   */
  private MailData prepareReport(HttpServletRequest req) throws Exception {
    ReportTypes rType = ReportTypes.PDF;
    Detail detail = (Detail) req.getSession().getAttribute("repDetail");

    Report rep = new Report(detail, path, rType, detail.toXml());
    String name = HBParam.getInstance().getStringValue("mail.name");
    String pdfPath = path + "/print/" + detail.getMessageid() + ".pdf";
    OutputStream out = new FileOutputStream(pdfPath);
    try {
      rep.executeReport(out);
    } finally {
      out.close();
    }
    return new MailData(pdfPath, name + ".pdf");
  }

  /**
   * Same lookup as getDetailKey in JSFServlet: a non-empty _detail_ parameter, then a non-empty
   * session attribute, then DataManage.DETAIL_KEY.
   */
  public String getDetailKey(HttpServletRequest req) {
    String key = DataManage.DETAIL_KEY;
    String paramKey = req.getParameter("_detail_");
    if (paramKey != null && paramKey.compareTo("") != 0) {
      key = paramKey;
    } else {
      paramKey = (String) req.getSession().getAttribute("_detail_");
      if (paramKey != null && paramKey.compareTo("") != 0) {
        key = paramKey;
      }
    }

    return key;
  }

}
