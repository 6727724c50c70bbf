<%@ page contentType="text/plain; charset=UTF-8" import="com.torravio.homebanking.Search" %><%= new Search(request).executeQuery() %>
