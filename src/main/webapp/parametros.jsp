<%@ page contentType="text/plain; charset=UTF-8" import="com.torravio.homebanking.FacesUtil" %><%= new FacesUtil(request).getRequestParametersData() %>
