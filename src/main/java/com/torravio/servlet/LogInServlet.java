package com.torravio.servlet;

import com.torravio.homebanking.DataManage;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LogInServlet extends HttpServlet {
    protected void doPost(HttpServletRequest request,
        HttpServletResponse response)
        throws ServletException, IOException {
        DataManage dm=new DataManage();
        dm.put("user",request.getParameter("z001"));
        dm.put("password",request.getParameter("z002"));
        dm.put("ruc",request.getParameter("z003"));
        dm.put("token",request.getParameter("z004"));
        dm.login();
    }

    protected void doGet(HttpServletRequest request,
        HttpServletResponse response)
        throws ServletException, IOException {
		request.getRequestDispatcher ("/unavailable.jsp").forward (request, response);
    }
}
