<%@ page contentType="text/html; charset=UTF-8" import="com.torravio.homebanking.*,com.torravio.dto.management.*" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.torravio.com/fit" prefix="fit" %>
<fit:transaction subsystem="18" transaction="4000" version="01">
    <fit:table name="AHORROS" alias="AHORROS" npg="1" records="3"/>
    <fit:table name="CORRIENTES" alias="CORRIENTES" npg="1"/>
    <fit:table name="CTS" alias="CTS" npg="1"/>
    <fit:table name="PLAZO" alias="PLAZO" npg="1"/>
    <fit:table name="TARJETACREDITO" alias="TARJETACREDITO" npg="1"/>
    <fit:table name="PRESTAMOS" alias="PRESTAMOS" npg="1"/>
    <fit:table name="LETRADESCONTADA" alias="LETRADESCONTADA" npg="1"/>
    <fit:table name="LETRACOBRANZAORDINARIA" alias="LETRACOBRANZAORDINARIA" npg="1"/>
    <fit:table name="LETRACOBRANZAGARANTIA" alias="LETRACOBRANZAGARANTIA" npg="1"/>
    <fit:table name="TIPOLETRAS" alias="TIPOLETRAS" npg="1"/>
</fit:transaction>
<%
    /* Se pagina la tabla de ahorros; cada tabla trae los productos de la persona */
    Transaction trn = (Transaction) session.getAttribute(DataManage.TRN_DATA);
    trn.addControl(new Field(DataManage.PAGING_TABLE_CTL, "AHORROS"));
    for (Table table : trn.getTables()) {
        table.addCriterion(new Criterion("CPERSONA", session.getAttribute("CPERSONA")));
    }
%>
<f:view>
<html>
<head><title>Posici&oacute;n consolidada</title>
<script type="text/javascript">
    /* Cierra el marco con la respuesta del envio por correo */
    var _mail = {
        hide: function() {
            document.getElementById('correo').style.display = 'none';
        }
    };
</script>
</head>
<body>
<h:outputText value="#{dm.requestData}"/>
<h2>Posici&oacute;n consolidada</h2>
<h:messages id="mensajes"/>
<h:dataTable id="productos" value="#{dm.det.tables}" var="t">
    <h:column>
        <h:outputText value="#{t.alias}" style="font-weight:bold"/>
        <h:dataTable id="registros" value="#{t.records}" var="r">
            <h:column><h:outputText value="#{r.NUMERO.value}"/></h:column>
            <h:column><h:outputText value="#{r.MONEDA.value}"/></h:column>
            <h:column><h:outputText value="#{r.SALDO.amountValue}"/></h:column>
        </h:dataTable>
    </h:column>
</h:dataTable>
<h:form id="frm">
    <h:commandButton id="prev" value="Anterior" action="#{dm.prev}"/>
    <h:commandButton id="next" value="Siguiente" action="#{dm.next}"/>
</h:form>
<p><a href="JSFServlet">Reporte PDF</a> | <a href="ParamsReport?report=R18400001&amp;detail=det">Reporte por nombre</a>
 | <a href="init.jsf">Inicio</a></p>
<form action="MailServlet" method="post" target="correo"
      onsubmit="document.getElementById('correo').style.display = '';">
    Enviar el reporte a <input type="text" name="to"/> <input type="submit" value="Enviar por correo"/>
</form>
<iframe id="correo" name="correo" frameborder="0" width="100%" height="120" style="display:none"></iframe>
</body>
</html>
</f:view>
