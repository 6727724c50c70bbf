/*
 * Transaction pages in the running application: paging a query, saving transfers with or without
 * capturing them as frequent, confirming and then paying, a payment that does not match its
 * confirmation, authorizing, a captcha-protected form sent without login, and clearing the last
 * result. transfer fills and posts the transfer form for one button, and the list tests reuse it.
 * loggedIn is also used by the other integration classes.
 */
package com.torravio.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torravio.common.crypto.Decrypt;

import java.net.HttpCookie;

import org.junit.jupiter.api.Test;

/**
 * Paginas de transaccion: consulta, paginacion, guardar, navegar, financiera, autorizar y
 * guardar sin ingresar
 */
class TransactionIT {

    /**
     * Each call gives a new client with its own logged-in session.
     */
    static WebClient loggedIn() throws Exception {
        WebClient web = new WebClient();
        web.login("jperez", "1234");
        return web;
    }

    /**
     * Envia la transferencia con el boton dado
     */
    static String transfer(WebClient pWeb, String pButton, String pOrigin, String... pExtra) throws Exception {
        // The transfer page is loaded first, so the ViewState and the pin field name that post
        // reads come from this page.
        pWeb.get("18602201.jsf");
        // The pin field name includes a row index, so it is read from the page instead of being
        // fixed.
        String pin = pWeb.find("name=\"(frm:control:\\d+:pin)\"");
        String[] data = {"frm:CUENTAORIGEN", pOrigin, "frm:CUENTADESTINO", "00990001", "frm:CBANCO", "002",
            "frm:MONTO", "150.00", pin, "4321", "_page", "18602301.jsf", pButton, "x"};
        // The extra pairs go after the base data; post stores pairs in a map, so a repeated name
        // such as _page replaces the base value.
        String[] all = new String[data.length + pExtra.length];
        System.arraycopy(data, 0, all, 0, data.length);
        System.arraycopy(pExtra, 0, all, data.length, pExtra.length);
        return pWeb.post("frm", all);
    }

    @Test
    void queryShowsTheUsersRecordsAndPagesThroughThem() throws Exception {
        WebClient web = loggedIn();
        String page = web.get("18400001.jsf?_init_=1");
        // The first page ends before 00110004; two next steps reach 00110006 and 00110007, and a
        // third stays on that page with the last-page message.
        assertTrue(page.contains("00110003") && page.contains("TIPOLETRAS") && page.contains("2,500.00"));
        assertFalse(page.contains("00110004") || page.contains("00110099"));
        assertTrue(web.post("frm", "frm:next", "x").contains("00110006"));
        assertTrue(web.post("frm", "frm:next", "x").contains("00110007"));
        page = web.post("frm", "frm:next", "x");
        assertTrue(page.contains("Se encuentra en la última Página") && page.contains("00110007"));
        // From the last page, two prev steps come back to the first page and a third reports that
        // it is already there.
        web.post("frm", "frm:prev", "x");
        assertTrue(web.post("frm", "frm:prev", "x").contains("00110001"));
        assertTrue(web.post("frm", "frm:prev", "x").contains("Se encuentra en la primera Página"));
    }

    @Test
    void saveStoresRecordsAndCapturesOnlyNamedFrequentTransactions() throws Exception {
        WebClient web = loggedIn();
        assertTrue(transfer(web, "frm:save", "70000001", "__capture", "1", "__capture_name", "Pago luz")
                .contains("TRANSACCION REALIZADA"));
        // A blank capture name still saves the transfer, but no frequent entry with an empty name
        // is stored.
        assertTrue(transfer(web, "frm:save", "70000002", "__capture", "1", "__capture_name", "")
                .contains("TRANSACCION REALIZADA"));
        String list = web.get("18602301.jsf?_init_=1");
        assertTrue(list.contains("70000001") && list.contains("70000002"));
        String frequent = web.get("search.jsp?_query=trnfrq&CSUBSISTEMA=18&CTRANSACCION=6022&VERSIONTRANSACCION=01");
        assertTrue(frequent.contains("NOMBRETRANSACCION:'Pago luz'"));
        assertFalse(frequent.contains("NOMBRETRANSACCION:''"));
    }

    @Test
    void confirmRedirectsAndPaymentSendsEncryptedPinWithDateAndTime() throws Exception {
        WebClient web = loggedIn();
        String page = transfer(web, "frm:confirm", "71000001");
        assertTrue(web.getUri().getPath().endsWith("/18602301.jsf"));
        assertTrue(page.contains("71000001"));
        // la cookie de confirmacion no lleva la clave del usuario
        String password = new Decrypt().encrypt("1234");
        for (HttpCookie cookie : web.getCookies()) {
            assertFalse(cookie.getName().contains(password) || cookie.getValue().contains(password));
        }
        // una pagina que no existe no se agrega a la navegacion
        assertTrue(transfer(web, "frm:confirm", "71000001", "_page", "noexiste.jsf").contains("La pagina noexiste.jsf no existe"));
        // After the refused page the client is still on the transfer page.
        assertTrue(web.getUri().getPath().endsWith("/18602201.jsf"));

        page = transfer(web, "frm:pay", "71000001");
        assertTrue(web.getUri().getPath().endsWith("/18602301.jsf"));
        // The payment result shows FECHA, HORA, and MAN cells, but never the pin 4321 as a cell.
        assertTrue(page.contains(">FECHA<") && page.contains(">HORA<") && page.contains(">MAN<"));
        assertFalse(page.contains(">4321<"));
        // el mensaje final llega tras la redireccion y se muestra una sola vez (delUserMessage)
        assertTrue(page.contains("<span id=\"mensajeFinal\">TRANSACCION REALIZADA"));
        // Loading the same page again no longer shows the final message.
        assertFalse(web.get("18602301.jsf").contains("<span id=\"mensajeFinal\">TRANSACCION"));
    }

    @Test
    void paymentThatWasNotConfirmedGoesToTransactionUnMatched() throws Exception {
        WebClient web = loggedIn();
        // Confirming one origin account and then paying from another does not match, so the
        // payment goes to transactionUnMatched and is not saved.
        transfer(web, "frm:confirm", "72000001");
        transfer(web, "frm:pay", "72000002");
        assertEquals("/transactionUnMatched.jsf", web.getUri().getPath());
        assertFalse(web.get("18602301.jsf?_init_=1").contains("72000002"));
    }

    @Test
    void authorizeSendsTheAuthorizeTransactionAndNavigates() throws Exception {
        WebClient web = loggedIn();
        String page = transfer(web, "frm:authorize", "73000001");
        assertTrue(web.getUri().getPath().endsWith("/18602301.jsf"));
        assertTrue(page.contains("<span id=\"autorizacion\">TRANSACCION REALIZADA"));
    }

    @Test
    void saveWithoutLoginRefusesAWrongOrMissingCaptcha() throws Exception {
        // The request form needs no login; a captcha exists in the session only after captcha.png
        // has been requested.
        WebClient web = new WebClient();
        web.get("solicitud.jsf");
        web.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(WebClient.BASE + "captcha.png")));
        web.get("solicitud.jsf");
        // sin la respuesta del captcha no se guarda
        assertTrue(web.post("frm", "frm:NOMBRE", "Ana", "frm:enviar", "x").contains("EL TEXTO INGRESADO NO COINCIDE"));
        String[] data = {"frm:NOMBRE", "Ana", "frm:EMAIL", "ana@correo.pe", "frm:MENSAJE", "Hola", "frm:captcha", "zzzz",
            "frm:enviar", "x"};
        // sin pedir la imagen no hay captcha en la sesion
        web.get("solicitud.jsf");
        assertTrue(web.post("frm", data).contains("EL TEXTO INGRESADO NO COINCIDE"));
        web.get("solicitud.jsf");
        web.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(WebClient.BASE + "captcha.png")));
        web.get("solicitud.jsf");
        // Even with a captcha in the session, the wrong text zzzz is refused, and the answer is a
        // page with the login user field.
        String page = web.post("frm", data);
        assertTrue(page.contains("EL TEXTO INGRESADO NO COINCIDE CON EL TEXTO DE LA IMAGEN"));
        assertTrue(page.contains("name=\"frm:user\""));
    }

    @Test
    void loginPageDropsTheLastTransactionData() throws Exception {
        WebClient web = loggedIn();
        assertTrue(web.get("18400001.jsf?_init_=1").contains("00110001"));
        assertTrue(web.get("18400001.jsf").contains("00110001"));
        // Opening the login page clears the stored result, so the query page without _init_ no
        // longer shows the records.
        web.get("login.jsf");
        assertFalse(web.get("18400001.jsf").contains("00110001"));
    }

    @Test
    void requestParametersAreListed() throws Exception {
        // The page lists each request parameter as its name in brackets followed by its value, and
        // it needs no login.
        String data = new WebClient().get("parametros.jsp?cuenta=123&moneda=PEN");
        assertTrue(data.contains("[cuenta]123") && data.contains("[moneda]PEN"));
    }

}
