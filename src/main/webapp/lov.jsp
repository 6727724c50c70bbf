<%@ page contentType="text/html; charset=UTF-8" import="com.torravio.homebanking.LOV" %><%= new LOV(request).getLOVData() %>
