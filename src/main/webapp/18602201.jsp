<%@ page contentType="text/html; charset=UTF-8" import="com.torravio.homebanking.*,com.torravio.dto.management.*" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.torravio.com/fit" prefix="fit" %>
<fit:transaction subsystem="18" transaction="6022" version="01">
    <fit:table name="TTRANSFERENCIAS" alias="trf"><fit:record/></fit:table>
</fit:transaction>
<fit:transaction name="LVBANCOS" subsystem="18" transaction="0100" version="01">
    <fit:table name="TBANCOS" alias="lv" npg="1" records="5"/>
</fit:transaction>
<%
    /* Campos del registro, PIN y cookie de confirmacion de la transferencia */
    Transaction trn = (Transaction) session.getAttribute(DataManage.TRN_DATA);
    for (Table table : trn.getTables()) {
        for (String name : new String[] {"CUENTAORIGEN", "CUENTADESTINO", "CBANCO", "MONTO"}) {
            table.getRecords().get(0).findFieldByNameCreate(name);
        }
    }
    trn.addControl(new Field("PIN", null));
    trn.addControl(new Field("COOKIE", "1"));
    /* Lista de valores de bancos */
    Transaction lov = (Transaction) session.getAttribute("LVBANCOS");
    lov.addControl(new Field(LOV.LOV_TITLE_CTL, "Bancos"));
    lov.addControl(new Field(LOV.LOV_DATA_CTL, "lv"));
    lov.addControl(new Field(LOV.LOV_COLUMNS_CTL, "CBANCO;NOMBRE"));
    lov.addControl(new Field(LOV.LOV_COLUMN_LABELS_CTL, "C\u00f3digo;Banco"));
    lov.addControl(new Field(LOV.LOV_COLUMN_WIDTH_CTL, "80;300"));
    Criterion name = new Criterion("NOMBRE", null);
    name.setCondition("like");
    for (Table table : lov.getTables()) {
        table.addCriterion(name);
    }
%>
<f:view>
<html>
<head><title>Transferencias</title>
<script type="text/javascript">
    /* Consulta la lista de valores con los criterios escritos en ella */
    function executeQueryLov(pQuery) {
        var url = 'lov.jsp?_lov_=' + pQuery;
        var form = document.forms['lov'];
        if (form) {
            for (var i = 0; i < form.elements.length; i++) {
                var e = form.elements[i];
                if (e.type == 'text') {
                    url += '&' + e.name + '=' + encodeURIComponent(e.value == '' ? '_' : e.value);
                }
            }
        }
        var req = new XMLHttpRequest();
        req.open('GET', url, false);
        req.send(null);
        document.getElementById('lovDiv').innerHTML = req.responseText;
    }
    /* Lleva el codigo de la fila elegida al campo del banco */
    function selectLovRecord(pRow) {
        document.getElementById('frm:CBANCO').value = pRow.cells[0].innerHTML;
        document.getElementById('lovDiv').innerHTML = '';
    }
</script>
</head>
<body>
<h:outputText value="#{dm.prepareData}"/>
<h2>Transferencias</h2>
<h:messages id="mensajes"/>
<h:form id="frm">
    <h:panelGrid columns="2">
        <h:outputLabel for="CUENTAORIGEN" value="Cuenta origen"/>
        <h:inputText id="CUENTAORIGEN" value="#{dm._tempRec_trf.CUENTAORIGEN.value}"/>
        <h:outputLabel for="CUENTADESTINO" value="Cuenta destino"/>
        <h:inputText id="CUENTADESTINO" value="#{dm._tempRec_trf.CUENTADESTINO.value}"/>
        <h:outputLabel for="CBANCO" value="Banco"/>
        <h:inputText id="CBANCO" value="#{dm._tempRec_trf.CBANCO.value}" onclick="executeQueryLov('LVBANCOS')"/>
        <h:outputLabel for="MONTO" value="Monto"/>
        <h:inputText id="MONTO" value="#{dm._tempRec_trf.MONTO.value}"/>
    </h:panelGrid>
    <h:dataTable id="control" value="#{dm.det.fields}" var="f">
        <h:column>
            <h:outputText value="PIN" rendered="#{f.name == 'PIN'}"/>
            <h:inputSecret id="pin" value="#{f.value}" rendered="#{f.name == 'PIN'}"/>
        </h:column>
    </h:dataTable>
    <input type="hidden" name="_page" value="18602301.jsf"/>
    <p><input type="checkbox" name="__capture" value="1"/> Guardar como frecuente con el nombre
    <input type="text" name="__capture_name"/></p>
    <h:commandButton id="save" value="Guardar" action="#{dm.save}"/>
    <h:commandButton id="confirm" value="Confirmar" action="#{dm.go}"/>
    <h:commandButton id="pay" value="Pagar" action="#{dm.finantial}"/>
    <h:commandButton id="authorize" value="Autorizar" action="#{dm.authorize}"/>
</h:form>
<div id="lovDiv"></div>
<p><a href="init.jsf">Inicio</a></p>
</body>
</html>
</f:view>
