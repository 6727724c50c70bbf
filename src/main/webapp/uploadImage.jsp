<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Imagen de seguridad</title></head>
<body>
<h2>Imagen de seguridad</h2>
<% Object message = request.getAttribute("_Message");
   if (message != null) { %>
<p id="mensaje"><%= message.toString().replace("&", "&amp;").replace("<", "&lt;") %></p>
<% } %>
<form method="post" action="UploadServlet" enctype="multipart/form-data">
    Imagen (PNG, JPEG o GIF): <input type="file" name="imagen"/><br/>
    Frase de seguridad: <input type="text" name="h_p"/><br/>
    <input type="submit" value="Cargar"/>
</form>
<p><a href="init.jsf">Inicio</a></p>
</body>
</html>
