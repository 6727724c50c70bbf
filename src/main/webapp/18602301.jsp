<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.torravio.com/fit" prefix="fit" %>
<fit:transaction subsystem="18" transaction="6023" version="01">
    <fit:table name="TTRANSFERENCIAS" alias="trf" npg="1" records="50"/>
</fit:transaction>
<f:view>
<html>
<head><title>Transferencias</title></head>
<body>
<h:outputText value="#{dm.requestData}"/>
<h2>Transferencias</h2>
<h:messages id="mensajes"/>
<%-- Mensaje final de la transaccion, que llega a esta pagina despues de la redireccion --%>
<p><h:outputText id="mensajeFinal" value="#{dm.shootMessage}"/><h:outputText value="#{dm.delUserMessage}"/></p>
<h:dataTable id="datos" value="#{dm.det.fields}" var="f" rendered="#{dm.det.type == 'MAN'}">
    <h:column><h:outputText value="#{f.name}"/></h:column>
    <h:column><h:outputText value="#{f.value}"/></h:column>
</h:dataTable>
<h:dataTable id="transferencias" value="#{dm.det.tables[0].records}" var="r">
    <h:column><h:outputText value="#{r.CUENTAORIGEN.value}"/></h:column>
    <h:column><h:outputText value="#{r.CUENTADESTINO.value}"/></h:column>
    <h:column><h:outputText value="#{r.CBANCO.value}"/></h:column>
    <h:column><h:outputText value="#{r.MONTO.value}"/></h:column>
</h:dataTable>
<p><h:outputText id="autorizacion" value="#{dm.fin.response.userMessage}"/></p>
<p><a href="18602301.jsf?_init_=1">Todas las transferencias</a> | <a href="18602201.jsf">Nueva transferencia</a> | <a href="init.jsf">Inicio</a></p>
</body>
</html>
</f:view>
