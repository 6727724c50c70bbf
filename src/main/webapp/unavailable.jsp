<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Banca por Internet</title></head>
<body>
<h2>Servicio no disponible</h2>
<p>La operaci&oacute;n solicitada no est&aacute; disponible. <a href="login.jsf">Volver al ingreso</a></p>
</body>
</html>
