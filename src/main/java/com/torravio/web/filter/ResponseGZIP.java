/*
 * Wraps a servlet response so everything the page writes, through either the byte stream or the
 * writer, passes through one GZIP stream on top of the real response stream. The header and
 * streams are created on first access, and the writer sits on that same stream. The caller must
 * call finishResponse once the page is done, to flush the writer and write the GZIP trailer.
 */
package com.torravio.web.filter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Respuesta cuyo contenido se escribe comprimido con GZIP
 */
public class ResponseGZIP extends HttpServletResponseWrapper {

    private GZIPOutputStream gzip;

    private ServletOutputStream stream;

    private PrintWriter writer;

    public ResponseGZIP(HttpServletResponse pResponse) {
        super(pResponse);
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        if (stream == null) {
            // The Content-Encoding header is added only on first use, so a response that never
            // writes a body is not marked as compressed.
            addHeader("Content-Encoding", "gzip");
            gzip = new GZIPOutputStream(getResponse().getOutputStream());
            stream = new ServletOutputStream() {
                @Override
                public void write(int b) throws IOException {
                    gzip.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    gzip.write(b, off, len);
                }
            };
        }
        return stream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            // Text is encoded with the response's character encoding before compression.
            writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
        }
        return writer;
    }

    /**
     * El largo del contenido comprimido no es el que indica la pagina
     */
    @Override
    public void setContentLength(int len) {
    }

    /**
     * Termina el contenido comprimido
     */
    public void finishResponse() throws IOException {
        if (writer != null) {
            writer.flush();
        }
        if (gzip != null) {
            gzip.finish();
        }
    }

}
