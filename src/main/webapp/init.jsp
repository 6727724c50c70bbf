<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%
    /* Nivel del submenu que se despliega */
    String level = request.getParameter("_mLevel");
    session.setAttribute("_mLevel", level == null ? "1" : level);
%>
<f:view>
<html>
<head><title>Banca por Internet</title></head>
<body>
<h:outputText value="#{dm.menu}"/>
<h:outputText value="#{dm.submenu}"/>
<h2><h:outputText value="#{sessionScope.lan['init.title']}"/></h2>
<p>Bienvenido <h:outputText id="nombre" value="#{sessionScope.NOMBRELEGAL}"/></p>
<h:messages id="mensajes"/>
<h3><h:outputText value="#{sessionScope.lan['init.menu']}"/></h3>
<h:dataTable id="menu" value="#{sessionScope._menu.tables[0].records}" var="item">
    <h:column>
        <h:outputLink value="#{item.PAGINA.value}"><h:outputText value="#{item.NOMBRE.value}"/></h:outputLink>
    </h:column>
</h:dataTable>
<h:dataTable id="submenu" value="#{sessionScope._submenu.tables[0].records}" var="item">
    <h:column>
        <h:outputLink value="#{item.PAGINA.value}"><h:outputText value="#{item.NOMBRE.value}"/></h:outputLink>
    </h:column>
</h:dataTable>
<p><a href="init.jsf?_mLevel=2">M&aacute;s opciones</a></p>
<h:form id="frm">
    <h:commandButton id="logout" value="Salir" action="#{dm.logout}"/>
</h:form>
<p><h:outputLink value="login.jsf" rendered="#{dm.sessionId == null}"><h:outputText value="Ingresar"/></h:outputLink></p>
</body>
</html>
</f:view>
