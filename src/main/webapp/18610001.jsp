<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<f:view>
<html>
<head><title>Carga de planilla</title></head>
<body>
<h2>Carga de planilla</h2>
<p><b>Paso 1:</b> Selecci&oacute;n de archivo (.txt)</p>
<form method="post" action="LoadServlet" enctype="multipart/form-data">
    <input type="file" name="archivo"/>
    <input type="submit" value="Cargar"/>
</form>
<p><a href="init.jsf">Inicio</a></p>
</body>
</html>
</f:view>
