<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Transacci&oacute;n no confirmada</title></head>
<body>
<h2>Transacci&oacute;n no confirmada</h2>
<p>Los datos de la transacci&oacute;n no coinciden con los confirmados. No se ha procesado.</p>
<p><a href="18602201.jsf">Volver</a> | <a href="init.jsf">Inicio</a></p>
</body>
</html>
</f:view>
