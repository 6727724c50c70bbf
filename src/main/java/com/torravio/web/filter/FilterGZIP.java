/*
 * Compresses responses with GZIP when the request's accept-encoding header contains "gzip". Such
 * requests pass a ResponseGZIP wrapper down the chain, and finishResponse is called once the chain
 * returns; other HTTP requests pass through unchanged.
 */
package com.torravio.web.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filtro que comprime con GZIP las respuestas cuando el cliente lo acepta
 */
public class FilterGZIP implements Filter {
    public void doFilter(ServletRequest ped, ServletResponse res,
    FilterChain chain) throws IOException, ServletException {
        if (ped instanceof HttpServletRequest) {
            HttpServletRequest pedido = (HttpServletRequest) ped;
            HttpServletResponse respuesta = (HttpServletResponse) res;

            String ae = pedido.getHeader("accept-encoding");

            // The check is a case-sensitive substring search, so "gzip, deflate" matches and so
            // does "x-gzip".
            if ((ae != null) && (ae.indexOf("gzip") != -1)) {
                ResponseGZIP wrappedResponse = new ResponseGZIP(respuesta);

                chain.doFilter(ped, wrappedResponse);
                // This runs only after the chain has written all content, so the compressed output
                // is completed last.
                wrappedResponse.finishResponse();
            } else {
                chain.doFilter(ped, res);
            }
        }
    }

    public void init(FilterConfig filterConfig) {
    }

    public void destroy() {
    }
}
