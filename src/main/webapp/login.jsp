<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Banca por Internet</title></head>
<body>
<h2>Banca por Internet</h2>
<h:messages id="mensajes"/>
<p><h:outputText id="loginMessage" value="#{dm.loginMessage}"/><h:outputText id="captchaMessage" value="#{dm.captchaMessage}"/></p>
<%-- Al volver al ingreso se descartan los mensajes ya vistos y los datos de la ultima transaccion --%>
<h:outputText value="#{dm.removeLoginMessage}"/>
<h:outputText value="#{dm.cleanVariables}"/>
<h:outputText value="#{dm.removeData}"/>
<h:form id="frm">
    <h:panelGrid columns="2">
        <h:outputLabel for="user" value="Usuario o tarjeta"/>
        <h:inputText id="user" value="#{dm.user}"/>
        <h:outputLabel for="password" value="Clave"/>
        <h:inputSecret id="password" value="#{dm.password}"/>
        <h:outputLabel for="ruc" value="RUC (empresas)"/>
        <h:inputText id="ruc" value="#{dm.ruc}"/>
        <h:outputLabel for="token" value="Token"/>
        <h:inputText id="token" value="#{dm.token}"/>
    </h:panelGrid>
    <h:commandButton id="ingresar" value="Ingresar" action="#{dm.login}"/>
</h:form>
<p><a href="solicitud.jsf">Solicitud de informaci&oacute;n</a></p>
</body>
</html>
</f:view>
