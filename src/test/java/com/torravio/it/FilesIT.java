/*
 * Integration tests against the running application for files: security images read from a folder,
 * image and text uploads with their validation messages, and gzip compression that depends on
 * Accept-Encoding. The tests send requests through WebClient and get logged-in sessions from
 * TransactionIT.loggedIn. The tests write files to the TMP folder and read them back from it.
 */
package com.torravio.it;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Imagen de seguridad, carga de imagen y de planilla, respuestas comprimidas. Las carpetas
 * de images.properties y upload.path son la carpeta temporal del sistema.
 */
class FilesIT {

    /**
     * The application reads images from this folder and writes uploads to it, so the tests can
     * create files here and check the saved ones.
     */
    static final File TMP = new File(System.getProperty("java.io.tmpdir"));

    /**
     * Builds a PNG in memory; with pNoise every pixel gets a random colour, so the file compresses
     * badly and is large, while a plain image stays small. Seed 1 gives the same bytes, and so the
     * same size, on every run.
     */
    static byte[] png(int pWidth, int pHeight, boolean pNoise) throws Exception {
        BufferedImage image = new BufferedImage(pWidth, pHeight, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        // Because pNoise is part of the loop condition, the whole fill is skipped when it is
        // false.
        for (int x = 0; pNoise && x < pWidth; x++) {
            for (int y = 0; y < pHeight; y++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    void securityImageIsServedFromTheImagesFolderOnly() throws Exception {
        // The file is named IMG, then the img value, an underscore, and the sec value, to match
        // the request below with img=4242 and sec=7.
        Files.write(new File(TMP, "IMG4242_7").toPath(), new byte[] {1, 2, 3});
        WebClient web = new WebClient();
        assertArrayEquals(new byte[] {1, 2, 3}, web.bytes("ImageServlet?img=4242&sec=7").body());
        // An img value that climbs out of the folder gets a 404 instead of the file.
        assertEquals(404, web.bytes("ImageServlet?img=/../../etc/passwd&sec=7").statusCode());
    }

    @Test
    void uploadedImageIsSavedOrRefusedWithItsMessage() throws Exception {
        WebClient web = TransactionIT.loggedIn();
        File saved = new File(TMP, "IMGjperez.png");
        // The file is deleted first, so the exists check below shows that this upload wrote it.
        saved.delete();
        assertTrue(web.upload("UploadServlet", "imagen", "yo.png", "image/png", png(20, 20, false)).contains("JUAN PEREZ"));
        assertTrue(saved.exists());
        assertTrue(web.upload("UploadServlet", "imagen", "yo.txt", "text/plain", new byte[] {65})
                .contains("EL ARCHIVO yo.txt NO ES UNA IMAGEN"));
        // 180 x 180 noisy pixels fit the 200 x 200 dimension limit but are too large in bytes; 300
        // x 10 plain pixels are small in bytes but wider than 200.
        assertTrue(web.upload("UploadServlet", "imagen", "grande.png", "image/png", png(180, 180, true))
                .contains("EL ARCHIVO grande.png DEBE TENER UN TAMANIO MENOR O IGUAL"));
        assertTrue(web.upload("UploadServlet", "imagen", "ancha.png", "image/png", png(300, 10, false))
                .contains("DEBE TENER DIMENSIONES MENORES O IGUALES A 200 X 200"));
        // A plain form post with no file part gets the unavailable page.
        web.postTo("UploadServlet", Map.of("h_p", "frase"));
        assertTrue(web.getPage().contains("Servicio no disponible"));
    }

    @Test
    void textFileIsSavedUnderTheUserName() throws Exception {
        WebClient web = TransactionIT.loggedIn();
        assertTrue(web.get("18610001.jsf").contains("action=\"LoadServlet\""));
        assertTrue(web.upload("LoadServlet", "archivo", "planilla.txt", "text/plain", "1;JUAN;100".getBytes())
                .contains("Carga Satisfactoria"));
        // The uploaded text is stored unchanged in a .txt file named after the logged-in user.
        assertEquals("1;JUAN;100", Files.readString(new File(TMP, "jperez.txt").toPath()));
        assertTrue(web.upload("LoadServlet", "archivo", "planilla.csv", "text/plain", "1".getBytes())
                .contains("archivo con extensi"));
        // A new client has no session cookie, so the upload is refused for lack of a user.
        assertTrue(new WebClient().upload("LoadServlet", "archivo", "planilla.txt", "text/plain", "1".getBytes())
                .contains("El Usuario no se encuentra en Sesi"));
    }

    @Test
    void pagesAreGzippedOnlyWhenTheClientAcceptsIt() throws Exception {
        WebClient web = new WebClient();
        HttpResponse<byte[]> gzip = web.send(HttpRequest.newBuilder(URI.create(WebClient.BASE + "unavailable.jsp"))
                .header("Accept-Encoding", "gzip"));
        // The unavailable page is not compressed even when the client accepts gzip, while
        // login.jsf is.
        assertFalse(gzip.headers().firstValue("Content-Encoding").isPresent());
        gzip = web.send(HttpRequest.newBuilder(URI.create(WebClient.BASE + "login.jsf")).header("Accept-Encoding", "gzip"));
        assertEquals("gzip", gzip.headers().firstValue("Content-Encoding").get());
        // java.net.http.HttpClient does not decode Content-Encoding, so the body is decompressed
        // here by hand.
        String page = new String(new GZIPInputStream(new ByteArrayInputStream(gzip.body())).readAllBytes(), "UTF-8");
        assertTrue(page.contains("name=\"frm:user\"") && page.contains("</html>"));
        HttpResponse<byte[]> plain = web.bytes("login.jsf");
        assertFalse(plain.headers().firstValue("Content-Encoding").isPresent());
        assertTrue(new String(plain.body(), "UTF-8").contains("name=\"frm:user\""));
    }

}
