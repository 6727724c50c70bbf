<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<f:view>
<html>
<head><title>Carga de planilla</title>
<script type="text/javascript">
    /* Abre en la ventana la pagina que pide la respuesta de la carga */
    function showPage(pPage) {
        window.location.href = pPage;
    }
</script>
</head>
<body>
<h2>Carga de planilla</h2>
<p><b>Paso 1:</b> Selecci&oacute;n de archivo (.txt)</p>
<form method="post" action="LoadServlet" enctype="multipart/form-data" target="carga">
    <input type="file" name="archivo"/>
    <input type="submit" value="Cargar"/>
</form>
<iframe name="carga" frameborder="0" width="100%" height="700"></iframe>
<p><a href="init.jsf">Inicio</a></p>
</body>
</html>
</f:view>
