/*
 * Receives an uploaded text file for the logged-in user and answers with an HTML page for step 2
 * of a three-step load flow. service writes the page header, calls procesaFicheros to parse the
 * multipart request and store the file, then shows either a success message with Next and Cancel
 * buttons or the error text with a retry button. procesaFicheros reports failures through the
 * error field, which service reads right after the call; that field lives on the servlet instance
 * rather than on the request.
 */
package com.torravio.servlet;

import com.torravio.homebanking.HBParam;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;

public class LoadServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;
  /**
   * Message for the last failed upload, built into the failure page; it is not reset on success,
   * since the success page does not show it.
   */
  private String error = "";

  public LoadServlet() {
  }

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  protected void service(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    // The charset given in setContentType replaces the one from setCharacterEncoding, so the
    // writer obtained below encodes in windows-1252.
    resp.setCharacterEncoding("iso88591");
    resp.setContentType("text/html; charset=windows-1252");
    resp.setHeader("Pragma", "no-cache"); //$NON-NLS-1$ //$NON-NLS-2$
    resp.setHeader("Cache-Control", "no-cache"); //$NON-NLS-1$ //$NON-NLS-2$
    PrintWriter out = resp.getWriter();
    try {
      String text = "";
      String button = "";
      String extra = "";
      
      out.println("<body class=\"tundra\" id='container'>");
      out.println("<style type=\"text/css\">");
      out.println("@import \"dojo-release-1.0.2/dojo/resources/dojo.css\";");
      out.println("@import \"dojo-release-1.0.2/dijit/themes/bc/tundra.css\";");
      out.println("@import \"css/app.css\";");
      out.println("@import \"${u_site}/css/required.css\";");
      out.println("</style>");

      out.println("<table width=\"100%\"><tr><td width=\"80%\" valign=\"top\">");
      out.println("<br>");
      out.println("<center><br>");
      out.println("<div style=\"width:90%;\" class=\"titleTransaction\">Carga de Archivo</div>");
      out.println("</br></center>");
      out.println("");
      out.println("<form name=\"frm\" id=\"frm\">");

      // Success points Next at 18610001_1.jsf and adds a Cancel back to 18610001.jsf; failure only
      // offers loading again from 18610001.jsf.
      if (this.procesaFicheros(req)) {
        text = "Carga Satisfactoria";
        button = " onClick=\"javascript:top.showPage('18610001_1.jsf');\" value=\"Siguiente\" ";
        extra = "&nbsp;&nbsp;&nbsp;<input type=\"button\" class=\"dijitStretch dijitButtonNode dijitButtonContents\"  onClick=\"javascript:top.showPage('18610001.jsf');\" value=\"Cancelar\"></input>";
      } else {
        text = "Se ha producido un error interno. Por favor vuelva a intentar. <br><br>"+error;
        button = " onClick=\"javascript:top.showPage('18610001.jsf');\" value=\"Volver a Cargar\" ";
      }
      out.println("<center><table class=\"ta\" cellpadding=\"0\" cellspacing=\"2\" align=\"center\" style=\"width:500px;\"><tr><td style=\"width:500px;height:20px;\"><br><br>" + text + "<br><br></td></tr></table></center>");
      out.println("<p align=\"center\"><input type=\"button\" class=\"dijitStretch dijitButtonNode dijitButtonContents\" "+ button + "></input>" + extra + "</p>");
      // Progress bar for the three steps of the flow, with step 2 marked in red.
      out.println("<br><br><br><center><table class=\"ta\" cellpadding=\"0\" cellspacing=\"2\" align=\"center\" style=\"width:500px;\"><tr><td style=\"width:500px;height:20px;\" valign=\"top\" colspan=\"5\">............................................................................................................................................................</td></tr><tr><td style=\"width:30%;height:10px;\"><b>Paso 1:</b>&nbsp;Selecci\u00f3n de Archivo</td><td style=\"width:30%;height:10px;color:#FF0000\"><b>&gt;&gt;Paso 2:</b>&nbsp;Carga de Archivo</td><td style=\"width:30%;height:10px;\"><b>&gt;&gt;Paso 3:</b>&nbsp;Registro de Planilla</td></tr><tr><td style=\"width:500px;height:1px;\" colspan=\"5\">............................................................................................................................................................</td></tr></table></center><br><center><br><div style=\"width:90%;\" class=\"glosaTransaction\">&nbsp;</div></br></center>");
      out.println("</td><td width=\"20%\" valign=\"top\">");
      out.println("<center><iframe src=\"marketing.jsp\" frameborder=\"0\" scrolling=\"no\" width=\"180px\" height=\"600px\"/></center>");
      out.println("</td></tr></table>");
      out.println("</form>");
      out.println("</body>");

    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      out.close();
    }
  }
  /**
   * Returns true only when a file item whose name contains .txt was written for a user found in
   * the session; every other outcome returns false with error set.
   */
  public boolean procesaFicheros(HttpServletRequest req) {
    boolean loaded = false;
    boolean txtFound = false;
    try {
      // Both limits are 1048576 bytes (1 MiB): a larger request is rejected during parsing, and
      // items up to that size stay in memory instead of being spooled to upload.path.
      DiskFileUpload fu = new DiskFileUpload();
      // Establecer el tamaño máximo. Devolverá una
      // FileUploadException si se excede.
      fu.setSizeMax(1048576);
      // Establecer umbral de tamaño. Si es excedido, se almacenará al disco.
      fu.setSizeThreshold(1048576);
      // Establecer el directorio del repositorio
      fu.setRepositoryPath(HBParam.getInstance().getStringValue("upload.path"));
      // Parsear la petición.
      List<FileItem> fileItems = fu.parseRequest(req);

      if (fileItems == null) {
        loaded = false;
        error = "No se seleccion\u00f3 ning\u00fan archivo";
      }
      Iterator<FileItem> i = fileItems.iterator();

      while (i.hasNext()) {
        FileItem actual = i.next();

        String fileName = actual.getName();

        // Matches .txt anywhere in the client file name, so report.txt and report.txt.bak both
        // qualify; items without a file name, such as plain form fields, are skipped.
        if (fileName != null && fileName.indexOf(".txt") != -1) {
          Object cusuario = req.getSession().getAttribute("CUSUARIO");
          txtFound = true;
          // Without a non-empty CUSUARIO in the session the item is not written and the loop keeps
          // looking at later items.
          if(cusuario == null || cusuario.toString().compareTo("") == 0)
          {
            loaded = false;
            error = "El Usuario no se encuentra en Sesi\u00f3n";
          }
          else{
            String name = cusuario.toString();
            // The stored name depends only on the user, so each new upload by the same user
            // replaces the previous file in upload.path.
            File fichero = new File(HBParam.getInstance().getStringValue("upload.path") + name + ".txt");
            actual.write(fichero);
            loaded = true;
            // Stops after the first stored file; any further .txt items are ignored.
            break;
          }
        }
      }
      if(!txtFound){
         error = "No seleccion\u00f3 un archivo con extensi\u00f3n v\u00e1lida.";
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      // The exception message, for example the size-limit message from parsing, becomes the text
      // shown on the failure page.
      error = e.getMessage();
      loaded = false;
    }
    return loaded;
  }
}
