/*
 * Handles the login form post: it builds a JSF context for the servlet request, fills a DataManage
 * with the credentials, runs its login and redirects to the page the JSF navigation rules give for
 * the outcome. GET requests are forwarded to an unavailable page instead.
 */
package com.torravio.servlet;

import com.torravio.homebanking.DataManage;

import java.io.IOException;

import javax.faces.FactoryFinder;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextFactory;
import javax.faces.lifecycle.LifecycleFactory;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LogInServlet extends HttpServlet {
    protected void doPost(HttpServletRequest request,
        HttpServletResponse response)
        throws ServletException, IOException {
        /* DataManage trabaja sobre el contexto de JSF de la peticion */
        LifecycleFactory lf = (LifecycleFactory) FactoryFinder.getFactory(FactoryFinder.LIFECYCLE_FACTORY);
        // The context must exist before DataManage is used, and it is released in the finally
        // whatever happens.
        FacesContext fc = ((FacesContextFactory) FactoryFinder.getFactory(FactoryFinder.FACES_CONTEXT_FACTORY))
                .getFacesContext(getServletContext(), request, response, lf.getLifecycle(LifecycleFactory.DEFAULT_LIFECYCLE));
        try {
            DataManage dm=new DataManage();
            dm.put("user",request.getParameter("z001"));
            dm.put("password",request.getParameter("z002"));
            dm.put("ruc",request.getParameter("z003"));
            dm.put("token",request.getParameter("z004"));
            String outcome = dm.login();
            // The DataManage is kept in the session under DataManage.KEY whatever outcome login
            // returned.
            request.getSession().setAttribute(DataManage.KEY, dm);
            /* Redirige a la pagina que faces-config asigna al resultado */
            fc.setViewRoot(new UIViewRoot());
            fc.getViewRoot().setViewId(request.getServletPath());
            fc.getApplication().getNavigationHandler().handleNavigation(fc, null, outcome);
            // The navigation handler replaces the view root; its view id is then turned from .jsp
            // to .jsf so the browser is sent to the .jsf address of the chosen page.
            response.sendRedirect(request.getContextPath() + fc.getViewRoot().getViewId().replace(".jsp", ".jsf"));
        } finally {
            fc.release();
        }
    }

    protected void doGet(HttpServletRequest request,
        HttpServletResponse response)
        throws ServletException, IOException {
		// Login over GET is not processed; the request is forwarded to /unavailable.jsp.
		request.getRequestDispatcher ("/unavailable.jsp").forward (request, response);
    }
}
