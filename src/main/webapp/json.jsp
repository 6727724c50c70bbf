<%@ page contentType="text/plain; charset=UTF-8" import="com.torravio.homebanking.JSONData" %><%= new JSONData(request).getJsonData() %>
