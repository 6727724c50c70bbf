<%@ page contentType="text/html; charset=UTF-8" import="com.torravio.homebanking.*,com.torravio.dto.management.*" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.torravio.com/fit" prefix="fit" %>
<fit:transaction subsystem="18" transaction="0300" version="01">
    <fit:table name="TSOLICITUDES" alias="sol"><fit:record/></fit:table>
</fit:transaction>
<%
    Transaction trn = (Transaction) session.getAttribute(DataManage.TRN_DATA);
    for (Table table : trn.getTables()) {
        for (String name : new String[] {"NOMBRE", "EMAIL", "MENSAJE"}) {
            table.getRecords().get(0).findFieldByNameCreate(name);
        }
    }
%>
<f:view>
<html>
<head><title>Solicitud de informaci&oacute;n</title></head>
<body>
<h:outputText value="#{dm.prepareData}"/>
<h2>Solicitud de informaci&oacute;n</h2>
<h:messages id="mensajes"/>
<h:form id="frm">
    <h:panelGrid columns="2">
        <h:outputLabel for="NOMBRE" value="Nombre"/>
        <h:inputText id="NOMBRE" value="#{dm._tempRec_sol.NOMBRE.value}"/>
        <h:outputLabel for="EMAIL" value="Correo"/>
        <h:inputText id="EMAIL" value="#{dm._tempRec_sol.EMAIL.value}"/>
        <h:outputLabel for="MENSAJE" value="Mensaje"/>
        <h:inputText id="MENSAJE" value="#{dm._tempRec_sol.MENSAJE.value}"/>
        <h:graphicImage url="/captcha.png"/>
        <h:inputText id="captcha" value="#{dm.captcha}"/>
    </h:panelGrid>
    <h:commandButton id="enviar" value="Enviar" action="#{dm.saveWithoutLogin}"/>
</h:form>
<p><a href="login.jsf">Ingresar</a></p>
</body>
</html>
</f:view>
