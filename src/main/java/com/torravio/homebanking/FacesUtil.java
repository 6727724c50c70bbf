/*
 * Flattens the wrapped request's parameters into one string of [name]value pairs, e.g. a=1 and b=2
 * give "[a]1[b]2"; a repeated parameter contributes only its first value, and no parameters give
 * "".
 */
package com.torravio.homebanking;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Metodos utilitarios para las facelets
 */
public class FacesUtil {

	private HttpServletRequest request;
	
	public FacesUtil(HttpServletRequest pRequest) {
		this.request=pRequest;
	}
	
	public String getRequestParametersData() throws Exception{
		Enumeration<String> paramName = request.getParameterNames();
		String data = "";
		while (paramName.hasMoreElements()) {
			String name = paramName.nextElement();
			data += "[" + name + "]" + request.getParameter(name);
		}
		return data;
	}
	
}
