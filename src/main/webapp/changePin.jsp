<%@ page contentType="text/html; charset=UTF-8" import="com.torravio.homebanking.*,com.torravio.dto.management.*" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.torravio.com/fit" prefix="fit" %>
<fit:transaction subsystem="01" transaction="0002" version="01"/>
<%
    Transaction trn = (Transaction) session.getAttribute(DataManage.TRN_DATA);
    trn.addControl(new Field("PWDANTERIOR", null));
    trn.addControl(new Field("PWDNUEVO", null));
    trn.addControl(new Field("PWDCONFIRMAR", null));
    trn.addControl(new Field("GENERA", "4TO6"));
%>
<f:view>
<html>
<head><title>Cambio de clave</title></head>
<body>
<h:outputText value="#{dm.prepareData}"/>
<h2>Cambio de clave</h2>
<h:messages id="mensajes"/>
<p><h:outputText id="loginMessage" value="#{dm.loginMessage}"/></p>
<h:form id="frm">
    <h:dataTable id="claves" value="#{dm.det.fields}" var="f">
        <h:column>
            <h:outputText value="Clave actual" rendered="#{f.name == 'PWDANTERIOR'}"/>
            <h:outputText value="Clave nueva" rendered="#{f.name == 'PWDNUEVO'}"/>
            <h:outputText value="Confirmar clave" rendered="#{f.name == 'PWDCONFIRMAR'}"/>
        </h:column>
        <h:column>
            <h:inputSecret id="clave" value="#{f.value}"
                rendered="#{f.name == 'PWDANTERIOR' || f.name == 'PWDNUEVO' || f.name == 'PWDCONFIRMAR'}"/>
        </h:column>
    </h:dataTable>
    <h:commandButton id="cambiar" value="Cambiar clave" action="#{dm.password}"/>
</h:form>
</body>
</html>
</f:view>
