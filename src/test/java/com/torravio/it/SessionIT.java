/*
 * Session life cycle in the running application: the root page leads to login, a login shows the
 * user's name and menu, a wrong password shows its message once, a marked user must change the
 * pin, logout ends the session, and login can also be a direct POST to LogInServlet. Most tests
 * use WebClient, which keeps cookies and follows redirects. The last test also uses a bare
 * HttpClient, so the 302 response can be seen before it is followed.
 */
package com.torravio.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Inicio, ingreso, menu, cambio de clave, salida e ingreso por POST (app levantada por el build)
 */
class SessionIT {

    @Test
    void startServesLoginPage() throws Exception {
        WebClient web = new WebClient();
        assertTrue(web.get("").contains("name=\"frm:user\""));
        // After following redirects, the final response URI shows that the empty path lands on
        // login.jsf.
        assertTrue(web.getUri().getPath().endsWith("/login.jsf"));
    }

    @Test
    void loginShowsUserNameMenuAndSubmenu() throws Exception {
        WebClient web = new WebClient();
        String page = web.login("jperez", "1234");
        assertTrue(page.contains(">JUAN PEREZ</span>"));
        assertTrue(page.contains("Posicion consolidada"));
        String submenu = web.get("init.jsf?_mLevel=2");
        // The page is cut at the submenu element, so the checks below see only the second menu
        // level: it lists the image upload page but not the consolidated query.
        submenu = submenu.substring(submenu.indexOf("id=\"submenu\""));
        assertTrue(submenu.contains("uploadImage.jsp"));
        assertFalse(submenu.contains("18400001.jsf"));
    }

    @Test
    void wrongPasswordShowsCoreMessageOnce() throws Exception {
        WebClient web = new WebClient();
        String page = web.login("jperez", "0000");
        assertTrue(page.contains("USUARIO O CLAVE INCORRECTOS"));
        assertFalse(page.contains("JUAN PEREZ"));
        // removeLoginMessage: el mensaje ya visto no se repite
        assertFalse(web.get("login.jsf").contains("USUARIO O CLAVE INCORRECTOS"));
    }

    @Test
    void userMarkedToChangePinChangesItAndLogsInWithTheNewOne() throws Exception {
        WebClient web = new WebClient();
        // The login goes through, but the user is sent to the change-pin page first.
        assertTrue(web.login("mrojas", "5678").contains("DEBE CAMBIAR SU CLAVE"));
        assertTrue(web.getPage().contains("Cambio de clave"));
        String[] keys = pinFields(web.getPage());
        // A wrong current pin, 9999, is refused even though the new pin and its confirmation
        // match.
        String page = web.post("frm", keys[0], "9999", keys[1], "2468", keys[2], "2468", "frm:cambiar", "x");
        assertTrue(page.contains("LA CLAVE ANTERIOR NO ES CORRECTA"));

        // A second login with another identifier and the same pin leads again to the change form,
        // which this time gets the correct current pin.
        web.login("4213550000000002", "5678");
        keys = pinFields(web.getPage());
        page = web.post("frm", keys[0], "5678", keys[1], "2468", keys[2], "2468", "frm:cambiar", "x");
        assertTrue(page.contains("Su clave ha sido generada"));
        assertTrue(web.login("mrojas", "2468").contains(">MARIA ROJAS</span>"));
        // A fresh client cannot log in with the old pin after the change.
        assertTrue(new WebClient().login("mrojas", "5678").contains("USUARIO O CLAVE INCORRECTOS"));
    }

    /**
     * Nombres de los campos de clave actual, nueva y confirmacion en la tabla de campos
     */
    private String[] pinFields(String pPage) {
        // Each label must be followed directly by '<' in the row, so it matches the whole label
        // text and not a longer one.
        String[] labels = {"Clave actual", "Clave nueva", "Confirmar clave"};
        String[] names = new String[3];
        // Splitting on "<tr" gives one chunk per table row; the leading greedy .* makes the regex
        // keep the last name attribute in the row, and a row with no name attribute would be
        // returned whole.
        for (String row : pPage.split("<tr")) {
            for (int i = 0; i < 3; i++) {
                if (row.contains(labels[i] + "<")) {
                    names[i] = row.replaceAll("(?s).*name=\"([^\"]+)\".*", "$1");
                }
            }
        }
        return names;
    }

    @Test
    void logoutEndsTheSession() throws Exception {
        WebClient web = new WebClient();
        web.login("jperez", "1234");
        String page = web.post("frm", "frm:logout", "Salir");
        assertTrue(page.contains("TRANSACCION REALIZADA"));
        assertFalse(web.get("init.jsf").contains("JUAN PEREZ"));
    }

    @Test
    void loginByPostRedirectsAndGetIsUnavailable() throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        // A default HttpClient never follows redirects, so the 302 status and its Location header
        // stay visible.
        HttpResponse<String> resp = http.send(HttpRequest.newBuilder(URI.create(WebClient.BASE + "LogInServlet"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("z001=jperez&z002=1234&z003=&z004=")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(302, resp.statusCode());
        assertTrue(resp.headers().firstValue("Location").get().endsWith("/init.jsf"));

        WebClient web = new WebClient();
        // WebClient follows the redirect, so the page read afterwards is the one after login.
        web.postTo("LogInServlet", Map.of("z001", "jperez", "z002", "1234", "z003", "", "z004", ""));
        assertTrue(web.getPage().contains(">JUAN PEREZ</span>"));
        web.postTo("LogInServlet", Map.of("z001", "jperez", "z002", "mala", "z003", "", "z004", ""));
        assertTrue(web.getPage().contains("USUARIO O CLAVE INCORRECTOS"));
        // A GET to the login servlet gets the unavailable page instead of a login.
        assertTrue(web.get("LogInServlet").contains("Servicio no disponible"));
    }

}
