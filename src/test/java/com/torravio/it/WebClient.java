/*
 * A minimal browser for the integration tests: one HttpClient with a CookieManager keeps the
 * session cookie between calls and follows redirects. Each send stores the response body as UTF-8
 * text and the final URI, and post and find read them later. Because of that, post must come after
 * a request that returned the page holding the form, since it takes the ViewState and the form
 * action from the last response.
 */
package com.torravio.it;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Navegador de las pruebas de integracion: guarda la cookie de sesion y envia los
 * formularios JSF de la ultima pagina con su javax.faces.ViewState
 */
public class WebClient {

    /**
     * The port comes from it.port and defaults to 8999; the trailing slash lets paths be appended
     * directly, and post relies on this exact prefix when it cuts URLs.
     */
    public static final String BASE = "http://localhost:" + System.getProperty("it.port", "8999") + "/";

    private final CookieManager cookies = new CookieManager();

    /**
     * Redirect.NORMAL follows redirects except from HTTPS to HTTP, so uri ends at the page reached
     * after a post-and-redirect.
     */
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies)
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    /**
     * Holds the last response body; it starts empty, so find before any request gives null.
     */
    private String page = "";

    private URI uri;

    public HttpResponse<byte[]> send(HttpRequest.Builder pRequest) throws Exception {
        HttpResponse<byte[]> resp = http.send(pRequest.build(), HttpResponse.BodyHandlers.ofByteArray());
        // Every response replaces page, including binary ones such as PDFs, so a post made after
        // bytes() would search that text for the form.
        page = new String(resp.body(), StandardCharsets.UTF_8);
        uri = resp.uri();
        return resp;
    }

    public HttpResponse<byte[]> bytes(String pPath) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(BASE + pPath)));
    }

    public String get(String pPath) throws Exception {
        bytes(pPath);
        return page;
    }

    /**
     * Envia el formulario pForm de la pagina actual con los pares nombre, valor dados
     */
    public String post(String pForm, String... pData) throws Exception {
        Map<String, String> data = new LinkedHashMap<String, String>();
        // The form's _SUBMIT marker and the current ViewState are put first, so a caller pair with
        // the same name replaces them.
        data.put(pForm + "_SUBMIT", "1");
        data.put("javax.faces.ViewState", find("name=\"javax.faces.ViewState\"[^>]*value=\"([^\"]*)\""));
        // pData is read as name, value pairs, so an odd count fails on the last name.
        for (int i = 0; i < pData.length; i += 2) {
            data.put(pData[i], pData[i + 1]);
        }
        String action = find("<form id=\"" + pForm + "\"[^>]*action=\"([^\"]*)\"");
        return postTo(uri.resolve(action).toString().substring(BASE.length()), data);
    }

    public String postTo(String pPath, Map<String, String> pData) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : pData.entrySet()) {
            // Names and values are URL-encoded as UTF-8 and joined with &, with no & before the
            // first pair.
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        send(HttpRequest.newBuilder(URI.create(BASE + pPath)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
        return page;
    }

    /**
     * Envia un archivo en un formulario multipart
     */
    public String upload(String pPath, String pField, String pFile, String pType, byte[] pContent) throws Exception {
        // A body with a single part and the fixed boundary XX; the field, file name, and type go
        // into the part header as given, and the content bytes are copied raw between the header
        // and the closing boundary.
        String head = "--XX\r\nContent-Disposition: form-data; name=\"" + pField + "\"; filename=\"" + pFile
                + "\"\r\nContent-Type: " + pType + "\r\n\r\n";
        byte[] start = head.getBytes(StandardCharsets.UTF_8);
        byte[] end = "\r\n--XX--\r\n".getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[start.length + pContent.length + end.length];
        System.arraycopy(start, 0, body, 0, start.length);
        System.arraycopy(pContent, 0, body, start.length, pContent.length);
        System.arraycopy(end, 0, body, start.length + pContent.length, end.length);
        send(HttpRequest.newBuilder(URI.create(BASE + pPath)).header("Content-Type", "multipart/form-data; boundary=XX")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)));
        return page;
    }

    public String login(String pUser, String pPassword) throws Exception {
        get("login.jsf");
        return post("frm", "frm:user", pUser, "frm:password", pPassword, "frm:ruc", "", "frm:token", "",
                "frm:ingresar", "Ingresar");
    }

    /**
     * Primer grupo de la expresion en la pagina actual
     */
    public String find(String pRegex) {
        Matcher m = Pattern.compile(pRegex).matcher(page);
        // Gives group 1 of the first match, or null when nothing matches, so every pattern passed
        // in needs a capturing group.
        return m.find() ? m.group(1) : null;
    }

    public String getPage() {
        return page;
    }

    public URI getUri() {
        return uri;
    }

    public List<HttpCookie> getCookies() {
        // Gives the cookies from the store the HttpClient uses, so they include every cookie the
        // server has set so far.
        return cookies.getCookieStore().getCookies();
    }

}
