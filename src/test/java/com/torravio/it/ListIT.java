package com.torravio.it;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Lista de valores, lista JSON y Search
 */
class ListIT {

    @Test
    void listOfValuesPagesAndSearches() throws Exception {
        WebClient web = TransactionIT.loggedIn();
        String page = web.get("18602201.jsf");
        assertTrue(page.contains("function executeQueryLov") && page.contains("function selectLovRecord"));
        // el criterio like vacio se consulta como %: primera pagina de 5
        page = web.get("lov.jsp?_lov_=LVBANCOS");
        assertTrue(page.contains("<td >001</td>") && page.contains("<td >005</td>") && !page.contains("<td >006</td>"));
        assertTrue(page.contains("name='previous' id='previous'") && page.contains("disabled='true'  name='previous'"));
        assertFalse(page.contains("name='next' disabled='true'"));
        page = web.get("lov.jsp?_lov_=LVBANCOS&_page_=2&pLov_CBANCO=_&pLov_NOMBRE=_");
        assertTrue(page.contains("BANBIF") && page.contains("name='next' disabled='true'"));
        assertTrue(page.contains("<td >CAJA &quot;AREQUIPA&quot; &amp; CIA</td>"));
        page = web.get("lov.jsp?_lov_=LVBANCOS&pLov_CBANCO=_&pLov_NOMBRE=%25NACION%25");
        assertTrue(page.contains("BANCO DE LA NACION") && !page.contains("INTERBANK"));
        assertFalse(web.get("lov.jsp?_lov_=NOEXISTE").contains("<form name='lov'>"));
    }

    @Test
    void jsonListReturnsTheRecords() throws Exception {
        WebClient web = TransactionIT.loggedIn();
        web.get("18602201.jsf");
        String json = web.get("json.jsp?__QUERY=LVBANCOS&__TABLE=lv&__ID=CBANCO&NOMBRE=%25");
        assertTrue(json.startsWith("{identifier:\"CBANCO\",items: [{CBANCO:\"001\",NOMBRE:\"BANCO DE CREDITO\"}"));
        json = web.get("json.jsp?__QUERY=LVBANCOS&__TABLE=lv&NOMBRE=%25AREQUIPA%25");
        assertTrue(json.startsWith("{identifier:\"code\",items: [{CBANCO:\"009\",NOMBRE:\"CAJA \\u0022AREQUIPA\\u0022 \\u0026 CIA\"}]}"));
    }

    @Test
    void searchListsFrequentTransactionsTheirDataAndConfiguredQueries() throws Exception {
        WebClient web = TransactionIT.loggedIn();
        TransactionIT.transfer(web, "frm:save", "74000001", "__capture", "1", "__capture_name", "Pago agua");
        TransactionIT.transfer(web, "frm:save", "74000001", "__capture", "1", "__capture_name", "Pago D'Onofrio");
        String trn = "&CSUBSISTEMA=18&CTRANSACCION=6022&VERSIONTRANSACCION=01";
        assertTrue(web.get("search.jsp?_query=trnfrq" + trn).contains("{NOMBRETRANSACCION:'Pago agua'}"));
        assertTrue(web.getPage().contains("{NOMBRETRANSACCION:'Pago D\\u0027Onofrio'}"));
        assertTrue(web.get("search.jsp?_query=trndet&_name=Pago%20agua" + trn)
                .contains("{name:'_page',value:'18602301.jsf'}"));
        assertTrue(web.get("search.jsp?_query=trnfrq").contains("Subsistema no definido"));
        assertTrue(web.get("search.jsp?_query=trndet" + trn).contains("Nombre no definido"));
        assertTrue(web.get("search.jsp").contains("Consulta no definida"));
        assertTrue(web.get("search.jsp?_query=otra").contains("Consulta otra no implementada"));
        // security=false: se consulta sin usuario ingresado
        WebClient anonymous = new WebClient();
        String banks = anonymous.get("search.jsp?_query=bancos&NOMBRE=%25BANCO%25");
        assertTrue(banks.startsWith("{identifier:\"CBANCO\",items: [{CBANCO:'001',NOMBRE:'BANCO DE CREDITO'}"));
        assertFalse(banks.contains("INTERBANK"));
        assertTrue(anonymous.get("search.jsp?_query=trnfrq" + trn).contains("EL USUARIO NO ESTA INGRESADO"));
    }

}
