/*
 * Holds one user's banking state and actions in a single map. The map carries the header values
 * saved at login, Details cached under a detail key, a ParamMap of earlier request parameters and
 * the message strings for the pages. Reading reserved keys through get() runs actions such as
 * queries, menu loading or logout, so a page lookup can trigger backend calls. Each action builds
 * a Detail, fills its header in prepareHeaderData and sends it through process() to
 * BussinessDelegate. The reply is stored back under the current detail key. Navigation cases are
 * added at run time so that a page name can be returned as a JSF outcome.
 */
package com.torravio.homebanking;

import com.torravio.common.ApplicationDates;
import com.torravio.common.Uid;
import com.torravio.common.crypto.Decrypt;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.helper.FormatDates;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.GeneralResponse;
import com.torravio.dto.management.Criterion;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.exception.ExceptionHandler;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.captcha.Captcha;

import org.apache.myfaces.config.RuntimeConfig;
import org.apache.myfaces.config.impl.digester.elements.NavigationCase;
import org.apache.myfaces.config.impl.digester.elements.NavigationRule;

/**
 * <p>
 * <b>Description:</b> Administra los datos de una transacci&oacute;n, los submetodos
 * son llamados en la tecnolog&iacute;a de JSF. De igual manera, permite controlar la
 * navegaci&oacute;n entre pantallas utilizando el metodo createNavigationRule
 * </p>
 *
 */
public class DataManage extends HashMap<Object, Object> {

    private static final long serialVersionUID = 1L;

    /**
     * Constante que indica el nombre de la sesion de una transaccion
     */
    public static final String TRN_DATA = "__trnData";

    /**
     * Constante que identifica el nombre de la variable de sesion de un
     * Detail--Defecto
     */
    public static final String KEY = "dm";

    /**
     * Constante que identifica el nombre de la variable de sesion de un
     * Detail--Defecto si ya ha sido creada el encabezado de los datos de una
     * transaccion
     */
    public static final String DETAIL_KEY = "det";

    /**
     * Constante que identifica si el detail ya fue preparado enviar un campo de
     * nombre "__prep__" y el valor "true"
     */
    public static final String PREPARED_CTL = "__prep__";

    /**
     * Constante con el nombre del campo que indica las tablas a paginar
     */
    public static final String PAGING_TABLE_CTL = "_paging_";

    /**
     * Constante que indica si se debe tomar los datos para reutilizarlos
     */
    public static final String PARAM_CAPTURE = "__capture";

    /**
     * Constante que indica como se debe nombrar a los valores si se va a
     * reutilizar la transaccion
     */
    public static final String PARAM_CAPTURE_NAME = "__capture_name";

    public String getHeaderData() {
        return "";
    }

    /**
     * Obtiene la sesion actual del usuario
     *
     * @return Sesion del usuario conectado, si no existe lo crea
     */
    protected HttpSession getSession() {
        return (HttpSession) getExternalContext().getSession(true);
    }

    /**
     * Obtiene el request del usuario actual
     *
     * @return
     */
    protected HttpServletRequest getRequest() {
        return (HttpServletRequest) getExternalContext().getRequest();
    }

    /**
     * Obtiene el response del usuario actual
     *
     * @return
     */
    protected HttpServletResponse getResponse() {
        return (HttpServletResponse) getExternalContext().getResponse();
    }

    /**
     * Obtiene la variable de session del usuario conectado
     *
     * @param pKey Nombre de la variable de sesion
     * @return Valor de la variable de sesion
     */
    protected String getSessionString(String pKey) {
        // The attribute is cast to String, so a session value of another type throws
        // ClassCastException instead of returning null.
        return (String) getSession().getAttribute(pKey);
    }

    /**
     * Obtiene la variable de session del usuario conectado
     *
     * @param pKey Nombre de la variable de sesion
     * @return Valor de la variable de sesion
     */
    protected Integer getSessionInteger(String pKey) {
        return (Integer) getSession().getAttribute(pKey);
    }

    /**
     * Obtiene los parametros de un link
     *
     * @param pKey Nombre del parametro a obtener
     * @return Valor del parametro
     */
    protected String getParameterString(String pKey) {
        // Uses the recheck variant, so a parameter missing from this request can still be found in
        // the ParamMap saved under "param" by an earlier go().
        return getParameterString(pKey, true);
    }

    /**
     * Obtiene los parametros de un link
     *
     * @param pKey Nombre del parametro a obtener
     * @param pRecheck Indica si se debe chequear la variable de session por el
     * mismo parametro
     * @return Valor del parametro
     */
    protected String getParameterString(String pKey, boolean pRecheck) {
        // The current request always wins. The saved ParamMap is read only when the request has no
        // such parameter and pRecheck is true, so an empty string sent in the request hides a
        // saved value.
        String val = (String) getExternalContext().getRequestParameterMap().get(pKey);
        if (val == null && pRecheck) {
            // The "param" entry is replaced on every go() and reset by removeOldData, so this
            // fallback only sees the parameters of the most recent go() call.
            ParamMap param = (ParamMap) get("param");
            if (param != null) {
                val = param.get(pKey);
            }
        }
        return val;
    }

    /**
     * Obtiene todos los nombres de los parametros enviados en el request actual
     *
     * @return Set con los nombres de los parametros
     */
    protected Set<String> getParameterNames() {
        // Only the current request's names are returned, without the saved ParamMap. captureData
        // relies on this so that it records exactly what was just submitted.
        return getExternalContext().getRequestParameterMap().keySet();
    }

    /**
     * Obtiene el contexto externo de JSF
     *
     * @return Contexto externo
     */
    protected ExternalContext getExternalContext() {
        // Needs an active JSF request, because FacesContext.getCurrentInstance() returns null
        // outside one. Every session, request and parameter helper here goes through this method.
        return FacesContext.getCurrentInstance().getExternalContext();
    }

    /**
     * Despliega un mensaje de error almacenado en un Throwable
     *
     * @param pError Throwable capturado
     */
    protected void addErrorMessage(Throwable pError) {
        // A TorravioException is shown verbatim, because validateResponse builds it from the
        // backend's user message. A RemoteException is unwrapped to its cause first. All other
        // errors are turned into a Spanish user message by ExceptionHandler.
        if (pError instanceof TorravioException) {
            addMessage(pError.getMessage());
            return;
        } else if (pError instanceof RemoteException) {
            pError = pError.getCause();
        }
        ExceptionHandler eh = new ExceptionHandler(pError, "es");
        addMessage(eh.getUserMessage());
    }

    /**
     * Agrega un mensaje a la pila de mensajes
     *
     * @param pData String con el mensaje
     */
    protected void addMessage(String pData) {
        FacesMessage fm = new FacesMessage(pData);
        FacesContext.getCurrentInstance().addMessage("", fm);
    }

    /**
     * Crea una nueva regla de navegacion sean paginas de JSF con has href
     *
     * @param pName Nombre de la regla de navegacion
     * @param pNamepage Nombre del link a donde se va a redireccionar
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    protected void createNavigationRule(String pName, String pNamepage) throws Exception {
        // RuntimeConfig holds the application-wide navigation rules. Changes made here are seen by
        // every user, not only by the current session.
        ExternalContext externalContext = getExternalContext();
        RuntimeConfig runtimeConfig = RuntimeConfig.getCurrentInstance(externalContext);
        /* Las reglas son de toda la aplicacion: se cambian con el candado con que MyFaces las lee */
        synchronized (FacesContext.getCurrentInstance().getApplication().getNavigationHandler()) {
            /* Busca si ya existe el caso; si no, toma la primera regla sin accion */
            Iterator<NavigationRule> itrule = runtimeConfig.getNavigationRules().iterator();
            NavigationRule nr = null;
            while (itrule.hasNext()) {
                NavigationRule nrule = itrule.next();
                Iterator<NavigationCase> itrcase = nrule.getNavigationCases().iterator();
                while (itrcase.hasNext()) {
                    NavigationCase ncase = itrcase.next();
                    // Any existing case with the same outcome ends the method without changes.
                    // Repeated navigation to the same page therefore adds its case only once.
                    if (ncase.getFromOutcome().compareTo(pName) == 0) {
                        return;
                    }
                    // Remembers the first rule that has a case with no from-action. The new case
                    // is attached to that rule.
                    if (ncase.getFromAction() == null && nr == null) {
                        nr = nrule;
                    }
                }
            }
            /* Agrega el caso de navegacion con la vista destino */
            NavigationCase nc = new NavigationCase();
            // The new case redirects the browser instead of forwarding, so the target page gets
            // its own request.
            nc.setRedirect();
            nc.setFromOutcome(pName);
            nc.setToViewId(pNamepage);
            // Adds a leading slash when it is missing, so "pagos.jsf" becomes "/pagos.jsf".
            if (pNamepage.charAt(0) != '/') {
                nc.setToViewId("/" + pNamepage);
            }
            /* Solo se agregan casos hacia paginas de la aplicacion */
            if (externalContext.getResource(nc.getToViewId().replaceFirst("\\.jsf$", ".jsp")) == null) {
                // The exception reaches the calling action, which shows it through addErrorMessage
                // and returns "" so the user stays on the page. The existence check swaps a
                // trailing ".jsf" for ".jsp", so "/pagos.jsf" is checked as the resource
                // "/pagos.jsp".
                throw new Exception("La pagina " + pNamepage + " no existe");
            }
            nr.addNavigationCase(nc);
            /* Publica nuevamente las reglas */
            runtimeConfig.setNavigationRulesChanged(true);
        }
    }

    /**
     * Obtiene la informacion que contiene la estructura de una de las
     * transacciones desde la sesion
     *
     * @return Transaction con la informacion de las tablas de la bd
     */
    public Transaction getTransactionMetaData() {
        // Looks for the key in three places: the request parameter "_detail_" (or the saved
        // ParamMap), then the session attribute "_detail_", then TRN_DATA. For example,
        // _detail_=pagos reads the session attribute "pagos". The result is null when no attribute
        // exists under the chosen key.
        String key = TRN_DATA;
        String paramKey = getParameterString("_detail_");
        if (paramKey != null && paramKey.compareTo("") != 0) {
            key = paramKey;
        } else {
            paramKey = getSessionString("_detail_");
            if (paramKey != null && paramKey.compareTo("") != 0) {
                key = paramKey;
            }
        }
        return (Transaction) getSession().getAttribute(key);
    }

    /**
     * Runs only when __capture is "1". It records the current parameters as text and adds a
     * frequent-transaction record to the Detail through setFrequentTransaction.
     */
    private void capture(Detail det) throws Exception {
        String capture = getParameterString(DataManage.PARAM_CAPTURE);
        if (capture != null && capture.compareTo("1") == 0) {
            String data = captureData();
            String captureName = getParameterString(DataManage.PARAM_CAPTURE_NAME);
            setFrequentTransaction(det, data, captureName);
        }
    }

    /**
     * Autoriza la transaccion pendiente
     *
     * @return link por el cual se va a navegar
     */
    public String authorize() {
        // The reply replaces det, so _RETURN_ is read before the call and written back afterwards.
        // Subsystem, transaction and version come from the HBParam "authorize.*" entries, not from
        // the Detail's own metadata.
        try {
            Detail det = getDetail();
            String authorize = (String) det.findFieldByNameCreate("_RETURN_").getValue();
            det.setMessageid(Uid.getString());
            det.setSubsystem(HBParam.getInstance().getStringValue("authorize.subsystem"));
            det.setTransaction(HBParam.getInstance().getStringValue("authorize.transaction"));
            det.setVersion(HBParam.getInstance().getStringValue("authorize.version"));
            BussinessDelegate bd = new BussinessDelegate();
            det = bd.process(det);
            det.findFieldByNameCreate("_RETURN_").setValue(authorize);
            // The result is kept under "fin", so the Detail under the detail key stays as it was.
            put("fin", det);
            String page = getParameterString("_page");
            // The outcome name is the page name without dots and slashes. For example,
            // "/pages/ok.jsf" becomes "pagesokjsf", and that is the name createNavigationRule
            // registers.
            String name = page.replaceAll("\\.", "").replaceAll("\\/", "");
            createNavigationRule(name, page);
            return name;
        } catch (Exception e) {
            e.printStackTrace();
            addErrorMessage(e);
        }
        return "";
    }

    /**
     * Ejecuta la transaccion
     *
     * @return link por el cual se va a navegar
     */
    public String finantial() {
        try {
            Detail det = getDetail();
            // MAN marks a maintenance message. process() will then set LAST_OPERATION, which
            // getRequestData checks later.
            det.setType(MessageTypes.MAN.name());
            Decrypt de = new Decrypt();
            // When isWebencrypt() is false, the PIN arrives in clear text and is encrypted here
            // before sending. Otherwise it is passed on unchanged.
            if (!de.isWebencrypt()) {
                String pin = (String) det.findFieldByNameCreate("PIN").getValue();
                det.findFieldByNameCreate("PIN").setValue(de.encrypt(pin));
            }
            SimpleDateFormat sdf = new SimpleDateFormat(HBParam.getInstance().getStringValue("format.date"));
            // FECHA and HORA are stamped with the server clock, using the date and time patterns
            // from HBParam.
            det.findFieldByNameCreate("FECHA").setValue(sdf.format(new Date()));
            sdf = new SimpleDateFormat(HBParam.getInstance().getStringValue("format.time"));
            det.findFieldByNameCreate("HORA").setValue(sdf.format(new Date()));
            /* verificando cookie en login */
            if (det.findFieldByName("COOKIE") != null) {
                if (!this.analizeCookie(det)) {
                    det.findFieldByName("COOKIE").setValue("3");
                    return go();
                } else {
                    det.findFieldByName("COOKIE").setValue("2");
                }
            }
            process(det);
            return go();
        } catch (Exception e) {
            e.printStackTrace();
            addErrorMessage(e);
        }
        return "";
    }

    /**
     * Searches the request cookies by exact name and returns the first match, or null when none
     * has that name.
     */
    private Cookie getCookie(String cookieName) throws Exception {
        for (Cookie cookie : this.getRequest().getCookies()) {
            if (cookie.getName().compareTo(cookieName) == 0) {
                return cookie;
            }
        }
        return null;
    }

    private boolean analizeCookie(Detail detail) {
        try {
            // The cookie is named after the logged-in user value held in the map under "user".
            Cookie cookie = this.getCookie(this.getCookieName());
            if (cookie == null) {
                return false;
            }
            // The match is exact. The cookie must equal the concatenated field values of this
            // Detail, built in the same order by getCookieValue.
            if (cookie.getValue().compareTo(this.getCookieValue(detail)) != 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Joins the toString() of every non-null field value across all tables, records and fields, in
     * iteration order. For example, values "A", "12" and null give "A12". Any change in field
     * order changes the expected cookie.
     */
    private String getCookieValue(Detail detail) throws Exception {
        String cookieValue = "";
        for (Table table : detail.getTables()) {
            for (Record record : table.getRecords()) {
                for (Field field : record.getFields()) {
                    if (field.getValue() != null) {
                        cookieValue += field.getValue().toString();
                    }
                }
            }
        }
        return cookieValue;
    }

    private String getCookieName() throws Exception {
        // Goes through the overridden get, which falls back to the plain map for any key that is
        // not reserved.
        return (String) get("user");
    }

    /**
     * Navega por el link sea consulta
     *
     * @return link por el cual se va a navegar
     */
    public String go() {
        try {
            // Copies every request parameter into a new ParamMap. The map is stored as "param" so
            // that later requests can still read these values through getParameterString.
            Enumeration<String> en = getRequest().getParameterNames();
            ParamMap param = new ParamMap(this);
            while (en.hasMoreElements()) {
                String key = en.nextElement();
                param.put(key, getParameterString(key));
            }
            put("param", param);
            String page = getParameterString("_page");
            String tKey = getParameterString("h_tran_key");
            String comments = getParameterString("h_comments");
            String aAction = getParameterString("h_action");
            // These three session attributes are overwritten on every go(), and become null when
            // the request lacks them.
            getSession().setAttribute("TRN_KEY", tKey);
            getSession().setAttribute("COMMENTS", comments);
            getSession().setAttribute("AUTH_ACTION", aAction);
            String det = getParameterString("_det_capture");
            String detail = getParameterString("_detail_");
            // A non-empty _detail_ is kept in the session, so later requests without the parameter
            // keep using the same Detail key.
            if (detail != null && detail.compareTo("") != 0) {
                getSession().setAttribute("_detail_", detail);
            }
            // _det_capture picks the Detail by explicit key. When it is absent, getDetail falls
            // back to the normal _detail_ resolution.
            Detail oDetail = getDetail(det);
            /* verificando cookie en login */
            if (oDetail.findFieldByName("COOKIE") != null) {
                // "3" was set by finantial on a cookie mismatch, and the target page is forced to
                // the mismatch page. "1" asks for the cookie to be written from this Detail's
                // field values.
                if (oDetail.findFieldByName("COOKIE").getValue().toString().compareTo("3") == 0) {
                    page = "transactionUnMatched.jsf";
                } else if (oDetail.findFieldByName("COOKIE").getValue().toString().compareTo("1") == 0) {
                    this.setCookie(oDetail);
                }
            }
            /* verificando si se requiere capturar los parametros */
            capture(oDetail);
            // Capture has already run when there is no _page, so a frequent transaction can be
            // recorded even though no navigation happens.
            if (page == null) {
                return "";
            }
            String name = page.replaceAll("\\.", "").replaceAll("\\/", "");
            createNavigationRule(name, page);
            // The backend's user message from the last reply on this Detail is shown on the target
            // page.
            if (oDetail != null && oDetail.getResponse() != null) {
                addMessage(oDetail.getResponse().getUserMessage());
            }
            return name;
        } catch (Throwable e) {
            e.printStackTrace();
            addErrorMessage(e);
        }
        return "";
    }

    /**
     * Reuses the request's cookie object when one exists, otherwise creates a new one, and then
     * adds it to the response. No max age is set, so the Cookie default of -1 applies and the
     * cookie lasts for the browser session.
     */
    private void setCookie(Detail detail) {
        try {
            Cookie cookie = this.getCookie(this.getCookieName());
            if (cookie != null) {
                cookie.setValue(this.getCookieValue(detail));
            } else {
                cookie = new Cookie(this.getCookieName(), this.getCookieValue(detail));
            }
            this.getResponse().addCookie(cookie);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Obtiene todos los valores de controles para el ingreso, solo se ejecuta
     * si el control PREPARE envia un valor distinto uno.
     *
     * @return link por el cual se va a navegar
     */
    public String getPrepareData() throws Exception {
        // PREPARE "1" leaves the current Detail as it is. Otherwise the data is rebuilt from the
        // transaction metadata.
        String prepare = (String) getDetail().findFieldByNameCreate("PREPARE").getValue();
        if (prepare != null && prepare.compareTo("1") == 0) {
            return "";
        }
        // Runs before the key is resolved. A non-forced reset can clear the session "_detail_",
        // and then only the request parameter can still select a non-default key.
        removeOldData();
        String key = DETAIL_KEY;
        String trnKey = TRN_DATA;
        String paramKey = getDetailKey(null);
        // With the default key, the Detail is stored under "det" and built from the TRN_DATA
        // metadata. With a custom key such as "pagos", both the map key and the session metadata
        // key become "pagos".
        if (key.compareTo(paramKey) != 0) {
            key = paramKey;
            trnKey = paramKey;
        }
        Transaction trn = (Transaction) getSession().getAttribute(trnKey);
        Detail det = new Detail();
        prepareDetail(det, trn);
        put(key, det);
        // Every freshly prepared entry page resets ACCESS_ALLOWED to "0". Login and password flows
        // later raise it to "1".
        getSession().setAttribute("ACCESS_ALLOWED", "0");
        return "";
    }

    /**
     * Returns "" without querying when _exp is present or _init_ is missing. _init_ "1" clears old
     * data first.
     */
    public String getRequestData() {
        String init = getParameterString("_init_");
        String exp = getParameterString("_exp");
        if (exp != null) {
            return "";
        }
        if (init == null) {
            return "";
        }
        if (init != null && init.compareTo("1") == 0) {
            removeOldData();
        }
        try {
            // After a maintenance call, process() sets LAST_OPERATION to MAN. The flag is cleared
            // here and one query is skipped, so the maintenance result stays on screen. A null
            // value throws inside the try, the exception is caught, and query() runs.
            if (((String) getDetail().findFieldByNameCreate("LAST_OPERATION").getValue()).compareTo(MessageTypes.MAN.name()) == 0) {
                getDetail().findFieldByNameCreate("LAST_OPERATION").setValue("");
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return query();
    }

    public String getRequestDataForce() {
        // The forced reset clears both session detail flags, so the query uses the default key or
        // the request's _detail_.
        removeOldData(true);
        return query();
    }

    /**
     * Limpia las variables de acceso
     *
     * @return link destino
     */
    public String cleanAccessVariables() {
        getSession().setAttribute("ACCESS_ALLOWED", "0");
        getSession().setAttribute("ACCESS_MAIN", "0");
        return "";
    }

    public String getRequestDataOnly() {
        try {
            // A Detail whose last type is MAN is not re-queried. Any exception leaves its message
            // under "loginMessage" and returns the outcome "error".
            String type = getDetail().getType();
            getDetail().getResponse();
            if (type != null && type.compareTo(MessageTypes.MAN.name()) == 0) {
                return "";
            }
            return query();
        } catch (Exception ex) {
            put("loginMessage", ex.getMessage());
            ex.printStackTrace();
            return "error";
        }
    }

    private void removeOldData() {
        removeOldData(false);
    }

    private void removeOldData(boolean pForce) {
        // The keys are copied first, because removing entries while iterating keySet() directly
        // would throw ConcurrentModificationException.
        List<Object> keys = new ArrayList<Object>(keySet());
        for (Object key : keys) {
            Object obj = get(key);
            // Only Detail, Record and Table values are removed, which includes the cached Details
            // and the _tempRec_ templates. Login header values and messages stay.
            if (obj instanceof Detail || obj instanceof Record || obj instanceof Table) {
                remove(key);
            }
        }
        String detailSet = (String) getSession().getAttribute("_detail_set_");
        if (!pForce) {
            // "_detail_set_" = "1" protects "_detail_" for one non-forced reset. That reset clears
            // the flag only, and the next one clears "_detail_" itself.
            if (detailSet != null && detailSet.compareTo("1") == 0) {
                getSession().setAttribute("_detail_set_", "");
            } else {
                getSession().setAttribute("_detail_", "");
            }
        } else {
            getSession().setAttribute("_detail_", "");
            getSession().setAttribute("_detail_set_", "");
        }
        // Replacing "param" stops getParameterString from falling back to parameters of the
        // previous go().
        put("param", new ParamMap(this));
    }

    /**
     * Solo si el reporte tiene definido los enlaces de las tablas que se usan
     * para la paginacion del reporte
     *
     * @return link destino
     */
    public String next() {
        try {
            Detail det = getDetail();
            // _paging_ lists the table aliases to page through, and an empty value is treated like
            // no value, which pages every table. Matching uses indexOf, so an alias is selected
            // whenever it appears anywhere in that text.
            String pagingTables = (String) det.findFieldByNameCreate(
                    PAGING_TABLE_CTL).getValue();
            if (pagingTables != null
                    && pagingTables.compareTo("") == 0) {
                pagingTables = null;
            }
            for (Table table : det.getTables()) {
                if (pagingTables != null && pagingTables.indexOf(table.getAlias()) < 0) {
                    continue;
                }
                String has = table.getHasMorePages();
                // A table only moves forward when the backend reported hasMorePages "1". Otherwise
                // the exception message is shown and nothing is sent.
                if (has != null && has.compareTo("1") == 0) {
                    table.setPageNumber(table.getPageNumber().intValue() + 1);
                } else {
                    throw new Exception("Se encuentra en la última Página");
                }
            }
            // Sends the same Detail with its updated page numbers as a new query.
            return query(det);
        } catch (Exception e) {
            addErrorMessage(e);
        }
        return "";
    }

    /**
     * Solo si el reporte tiene definido los enlaces de las tablas que se usan
     * para la paginacion del reporte
     *
     * @return link destino
     */
    public String prev() {
        try {
            Detail det = getDetail();
            String pagingTables = (String) det.findFieldByNameCreate(
                    PAGING_TABLE_CTL).getValue();
            if (pagingTables != null
                    && pagingTables.compareTo("") == 0) {
                pagingTables = null;
            }
            for (Table table : det.getTables()) {
                if (pagingTables != null && pagingTables.indexOf(table.getAlias()) < 0) {
                    continue;
                }
                // Page numbers start at 1, so only pages above 1 can move back. For example, page
                // 3 becomes 2, and page 1 raises the message.
                int pageNumber = table.getPageNumber().intValue();
                if (pageNumber > 1) {
                    table.setPageNumber(table.getPageNumber().intValue() - 1);
                } else {
                    throw new Exception("Se encuentra en la primera Página");
                }
            }
            return query(det);
        } catch (Exception e) {
            addErrorMessage(e);
        }
        return "";
    }

    /**
     * Consulta un reporte
     *
     * @param det informacion del reporte ya en formato Detail
     * @return link destino
     */
    public String query(Detail det) {
        try {
            // The flag is set before the control fields are copied. When det holds the __prep__
            // field, the copy carries "true" and process() does not rebuild it from metadata.
            det.findFieldByNameCreate(PREPARED_CTL).setValue(
                    "true");
            Detail qryDet = new Detail();
            prepareHeaderData(qryDet);
            qryDet.setSubsystem(det.getSubsystem());
            qryDet.setTransaction(det.getTransaction());
            qryDet.setVersion(det.getVersion());
            for (Field ctl : det.getFields()) {
                qryDet.addField(ctl);
            }
            for (Table table : det.getTables()) {
                // Read-only tables are sent as they are. The others are rebuilt with only their
                // name, alias, paging settings and criteria.
                if (table.isReadonly()) {
                    qryDet.addTable(table);
                    continue;
                }
                Table tab = new Table(table.getName(), table.getAlias());
                qryDet.addTable(tab);
                tab.setRequestedRecords(table.getRequestedRecords());
                tab.setPageNumber(table.getPageNumber());
                for (Criterion cri : table.getCriteria()) {
                    tab.addCriterion(cri);
                }
                Iterator<Record> rec = table.getRecords().iterator();
                // Only the first record is sent, as the filter template. It is the same Record
                // object held by det, so setting its real values to null also clears them in the
                // stored Detail.
                if (rec.hasNext()) {
                    Record record = rec.next();
                    List<Field> fields = record.getFields();
                    for (Field field : fields) {
                        field.setRealValue(null);
                    }
                    tab.addRecord(record);
                } else if (get("_tempRec_" + table.getAlias()) != null) {
                    tab.addRecord((Record) get("_tempRec_" + table.getAlias()));
                }
            }
            // A CON message makes process() drop empty records from the reply before storing it.
            qryDet.setType(MessageTypes.CON.name());
            process(qryDet);
            return "";
        } catch (Exception e) {
            addErrorMessage(e);
        }
        return "";
    }

    /**
     * Consulta un reporte con el Detail actual
     *
     * @return link destino
     */
    public String query() {
        try {
            Detail det = getDetail();
            det.findFieldByNameCreate(PREPARED_CTL).setValue(
                    "true");
            Detail qryDet = new Detail();
            prepareHeaderData(qryDet);
            qryDet.setSubsystem(det.getSubsystem());
            qryDet.setTransaction(det.getTransaction());
            qryDet.setVersion(det.getVersion());
            for (Field ctl : det.getFields()) {
                qryDet.addField(ctl);
            }
            for (Table table : det.getTables()) {
                if (table.isReadonly()) {
                    qryDet.addTable(table);
                    continue;
                }
                Table tab = new Table(table.getName(), table.getAlias());
                qryDet.addTable(tab);
                tab.setRequestedRecords(table.getRequestedRecords());
                tab.setPageNumber(table.getPageNumber());
                for (Criterion cri : table.getCriteria()) {
                    tab.addCriterion(cri);
                }
                Iterator<Record> rec = table.getRecords().iterator();
                if (rec.hasNext()) {
                    Record record = rec.next();
                    List<Field> fields = record.getFields();
                    for (Field field : fields) {
                        field.setRealValue(null);
                    }
                    tab.addRecord(record);
                } else if (get("_tempRec_" + table.getAlias()) != null) {
                    tab.addRecord((Record) get("_tempRec_" + table.getAlias()));
                }
            }
            // The session attribute "SIG" is used once. The first query after it is set goes out
            // as SIG with the user taken from CUSUARIO, and the attribute is removed so later
            // queries are CON.
            String sig = (String) getSession().getAttribute("SIG");
            if (sig != null) {
                qryDet.setType(MessageTypes.SIG.name());
                getSession().removeAttribute("SIG");
                if (qryDet.findFieldByNameCreate("CUSUARIO") != null) {
                    qryDet.setUser((String) qryDet.findFieldByNameCreate("CUSUARIO").getValue());
                }
            } else {
                qryDet.setType(MessageTypes.CON.name());
            }
            process(qryDet);
            return "";
        } catch (Exception e) {
            addErrorMessage(e);
        }
        return "";
    }

    /**
     * Cierra la sesion dentro del sistema, remueve la sesion del usuario y todo
     * los datos almacenados
     *
     * @return link destino
     */
    public String logout() {
        try {
            // The logout message is built by hand: subsystem 01, transaction 9999, with one
            // TUSUARIOSESIONES record. It is marked prepared so that process() does not replace it
            // with the current transaction's metadata.
            Detail logoutDet = new Detail();
            prepareHeaderData(logoutDet);
            logoutDet.setSubsystem("01");
            logoutDet.setTransaction("9999");
            logoutDet.setVersion("01");
            logoutDet.findFieldByNameCreate(PREPARED_CTL).setValue(
                    "true");
            Table tab = new Table("TUSUARIOSESIONES", "TUSUARIOSESIONES");
            Record rec = new Record();
            tab.addRecord(rec);
            rec.findFieldByNameCreate("CUSUARIO").setValue(logoutDet.getUser());
            rec.findFieldByNameCreate("FHASTA").setValue(
                    FormatDates.getDefaultExpiryTimestamp());
            rec.findFieldByNameCreate("SESION").setValue(logoutDet.getSessionid());
            // VERSIONCONTROL "-1" is sent with the session record. FHASTA takes the default expiry
            // timestamp from FormatDates.
            rec.findFieldByNameCreate("VERSIONCONTROL").setValue("-1");
            logoutDet.addTable(tab);
            logoutDet.setType(MessageTypes.MAN.name());
            logoutDet = process(logoutDet);
            // The map is cleared and the HTTP session invalidated only when the backend returns
            // code "0". On any error the user stays logged in and sees the message.
            if (logoutDet.getResponse().getCode().compareTo("0") == 0) {
                clear();
                getSession().invalidate();
            }
            return "";
        } catch (Exception e) {
            addErrorMessage(e);
        }
        return "";
    }

    private Detail getDetail() throws Exception {
        return getDetail(null);
    }

    /**
     * An explicit key always wins. Without one, the key comes from the _detail_ request parameter
     * (or the saved ParamMap), then from the session "_detail_", and last from "det". Empty
     * strings are skipped at each step.
     */
    public String getDetailKey(String pKey) {
        String key = pKey;
        if (key == null) {
            key = DETAIL_KEY;
            String paramKey = getParameterString("_detail_");
            if (paramKey != null && paramKey.compareTo("") != 0) {
                key = paramKey;
            } else {
                paramKey = (String) getSession().getAttribute("_detail_");
                if (paramKey != null && paramKey.compareTo("") != 0) {
                    key = paramKey;
                }
            }
        }
        return key;
    }

    /**
     * A cached Detail is marked prepared and returned. A missing one is built from the transaction
     * metadata and cached only when that metadata exists; without it, each call returns a new,
     * uncached, empty Detail.
     */
    public Detail getDetail(String pKey) throws Exception {
        String key = getDetailKey(pKey);
        Detail det = (Detail) get(key);
        if (det == null) {
            det = new Detail();
            Transaction trn = getTransactionMetaData();
            if (trn != null) {
                prepareDetail(det, trn);
                put(key, det);
            }
        } else {
            det.findFieldByNameCreate(PREPARED_CTL).setValue(
                    "true");
        }
        return det;
    }

    /**
     * Almacena los datos dentro del sistemas, siempre y cuando el usuario haya
     * pasado por el proceso de Login y tenga una sesion del sistema
     *
     * @return link destino
     */
    public String save() {
        try {
            Detail det = getDetail();
            det.setType(MessageTypes.MAN.name());
            // Same capture rule as capture(): __capture "1" attaches a frequent-transaction record
            // before the maintenance call.
            String capture = getParameterString(DataManage.PARAM_CAPTURE);
            if (capture != null && capture.compareTo("1") == 0) {
                String data = captureData();
                String captureName = getParameterString(DataManage.PARAM_CAPTURE_NAME);
                setFrequentTransaction(det, data, captureName);
            }
            process(det);
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            addErrorMessage(e);
        }
        return "";
    }

    private void setFrequentTransaction(Detail det, String data, String captureName) throws Exception {
        // The table with alias "mf" is reused with its records cleared, or a new
        // TMOVIMIENTOSFRECUENTES table is created.
        Table tbl = det.findTableByAlias("mf");
        if (tbl == null) {
            tbl = new Table("TMOVIMIENTOSFRECUENTES", "mf");
        } else {
            tbl.clearRecords();
        }
        // With no capture name, nothing is recorded. A new table is then not attached to the
        // Detail, but a reused one keeps its cleared records.
        if (captureName == null || captureName.compareTo("") == 0) {
            return;
        }
        Record rec = new Record();
        tbl.addRecord(rec);
        // FRQ_SUBSISTEMA, FRQ_TRANSACCION and FRQ_VERSION override the ids saved for the frequent
        // transaction. Each one that is null falls back to the Detail's own value.
        String frq_subsistema = (String) det.findFieldByNameCreate("FRQ_SUBSISTEMA").getValue();
        String frq_transaccion = (String) det.findFieldByNameCreate("FRQ_TRANSACCION").getValue();
        String frq_version = (String) det.findFieldByNameCreate("FRQ_VERSION").getValue();
        if (frq_subsistema == null) {
            frq_subsistema = det.getSubsystem();
        }
        if (frq_transaccion == null) {
            frq_transaccion = det.getTransaction();
        }
        if (frq_version == null) {
            frq_version = det.getVersion();
        }
        rec.findFieldByNameCreate("CUSUARIO").setRealValue(det.getUser());
        rec.findFieldByNameCreate("NOMBRETRANSACCION").setRealValue(captureName);
        rec.findFieldByNameCreate("CSUBSISTEMA").setRealValue(frq_subsistema);
        rec.findFieldByNameCreate("CTRANSACCION").setRealValue(frq_transaccion);
        rec.findFieldByNameCreate("VERSIONTRANSACCION").setRealValue(frq_version);
        // Validity runs from now until the default expiry date. DATOS holds the text from
        // captureData.
        rec.findFieldByNameCreate("FHASTA").setRealValue(ApplicationDates.getDefaultExpiryDate());
        rec.findFieldByNameCreate("FDESDE").setRealValue(new Timestamp(System.currentTimeMillis()));
        rec.findFieldByNameCreate("DATOS").setRealValue(data);
        det.addTable(tbl);
    }

    public String saveWithoutLogin() {
        try {
            Detail detail = getDetail();
            detail.setType(MessageTypes.MAN.name());
            // The captcha is removed from the session before it is checked, so each image can be
            // checked only once. The typed answer is read from the map key "captcha".
            Captcha captcha = (Captcha) getSession().getAttribute(Captcha.NAME);
            getSession().removeAttribute(Captcha.NAME);
            if (captcha == null || get("captcha") == null || !captcha.isCorrect((String) get("captcha"))) {
                put("captchaMessage", "EL TEXTO INGRESADO NO COINCIDE CON EL TEXTO DE LA IMAGEN");
                return "loginFail";
            }
            PropertiesHandler jsonProp = new PropertiesHandler("json");
            // Builds an anonymous header. The user comes from the USUARIO field when present,
            // otherwise from json.user, and every other header value comes from the "json"
            // properties.
            if (detail.findFieldByName("USUARIO") != null) {
                detail.setUser((String) detail.findFieldByName("USUARIO").getValue());
            } else {
                detail.setUser(jsonProp.getStringValue("json.user"));
            }
            Decrypt de = new Decrypt();
            if (!de.isWebencrypt()) {
                detail.setPassword(de.encrypt(jsonProp.getStringValue("json.password")));
            }
            detail.setIpaddress("0.0.0.0");
            detail.setSessionid(jsonProp.getStringValue("json.sessionId"));
            detail.setLanguage(jsonProp.getStringValue("json.language"));
            detail.setTerminal(jsonProp.getStringValue("json.terminal"));
            detail.setChannel(jsonProp.getStringValue("json.channel"));
            detail.setRole(jsonProp.getIntValue("json.rol"));
            detail.setCompany(jsonProp.getIntValue("json.company"));
            detail.setOriginbranch(jsonProp.getIntValue("json.originbranch"));
            detail.setOriginoffice(jsonProp.getIntValue("json.originoffice"));
            detail.setSecuritylevel(jsonProp.getIntValue("json.securitylevel"));
            detail.setAccountingdate(new java.sql.Date(System.currentTimeMillis()));
            detail.findFieldByNameCreate("_AUTOLOTE").setValue("1");
            Field pass = detail.findFieldByNameCreate("PWDANTERIOR");
            String sPass = (String) pass.getValue();
            // PWDANTERIOR and PWDNUEVO are encrypted only when present and when isWebencrypt() is
            // false.
            if (sPass != null && !de.isWebencrypt()) {
                pass.setValue(de.encrypt(sPass));
            }
            pass = detail.findFieldByNameCreate("PWDNUEVO");
            sPass = (String) pass.getValue();
            if (sPass != null && !de.isWebencrypt()) {
                pass.setValue(de.encrypt(sPass));
            }
            Detail det = process(detail);
            GeneralResponse resp = det.getResponse();
            // process() throws on any code other than "0", so only a success reaches here. For
            // 0201 and 3200 the message is kept, access is allowed, and the outcome "loginFail"
            // returns to the login page.
            if (detail.getTransaction().compareTo("0201") == 0
                    || detail.getTransaction().compareTo("3200") == 0) {
                if (resp.getCode().compareTo("0") == 0) {
                    super.put("loginMessage", resp.getUserMessage());
                    getSession().setAttribute("ACCESS_ALLOWED", "1");
                    return "loginFail";
                }
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            addErrorMessage(e);
        }
        return "";
    }

    /**
     * Fills the header of a user without a session from the "json" properties. A "user" already in
     * the map takes precedence over json.user. _AUTOLOTE "1" is set and the accounting date is
     * today.
     */
    private Detail setHeaderWithoutLogin(Detail pDetail) throws Exception {
        PropertiesHandler jsonProp = new PropertiesHandler("json");
        if (get("user") != null) {
            pDetail.setUser((String) get("user"));
        } else {
            pDetail.setUser(jsonProp.getStringValue("json.user"));
        }
        Decrypt de = new Decrypt();
        if (!de.isWebencrypt()) {
            pDetail.setPassword(de.encrypt(jsonProp.getStringValue("json.password")));
        }
        pDetail.setIpaddress("0.0.0.0");
        pDetail.setSessionid(jsonProp.getStringValue("json.sessionId"));
        pDetail.setLanguage(jsonProp.getStringValue("json.language"));
        pDetail.setTerminal(jsonProp.getStringValue("json.terminal"));
        pDetail.setChannel(jsonProp.getStringValue("json.channel"));
        pDetail.setRole(jsonProp.getIntValue("json.rol"));
        pDetail.setCompany(jsonProp.getIntValue("json.company"));
        pDetail.setOriginbranch(jsonProp.getIntValue("json.originbranch"));
        pDetail.setOriginoffice(jsonProp.getIntValue("json.originoffice"));
        pDetail.setSecuritylevel(jsonProp.getIntValue("json.securitylevel"));
        pDetail.setAccountingdate(new java.sql.Date(System.currentTimeMillis()));
        pDetail.findFieldByNameCreate("_AUTOLOTE").setValue("1");
        return pDetail;
    }

    void prepareHeaderData(Detail pDetail) throws Exception {
        // A missing sessionId selects the anonymous header from properties. Otherwise every header
        // value comes from what login() stored in the map.
        if (get("sessionId") == null) { //Este campo nunca podra ser nulo si el usuario ya se logueo
            setHeaderWithoutLogin(pDetail);
            return;
        }
        pDetail.setUser((String) get("user"));
        Decrypt de = new Decrypt();
        if (!de.isWebencrypt()) {
            // The stored password is encrypted again for every message unless web encryption is
            // active. The map itself keeps the value returned by login.
            pDetail.setPassword(de.encrypt((String) get("password")));
        }
        pDetail.setIpaddress("0.0.0.0");
        pDetail.setSessionid((String) get("sessionId"));
        pDetail.setLanguage((String) get("language"));
        pDetail.setTerminal((String) get("terminal"));
        pDetail.setChannel((String) get("channel"));
        // These map values must be Integers, as login() stores them. A value of another type under
        // these keys throws ClassCastException.
        pDetail.setRole((Integer) get("profile"));
        pDetail.setCompany((Integer) get("company"));
        pDetail.setOriginbranch((Integer) get("originBranch"));
        pDetail.setOriginoffice((Integer) get("originOffice"));
        pDetail.setSecuritylevel((Integer) get("securityLevel"));
        pDetail.setAccountingdate((java.sql.Date) get("accountingDate"));
        pDetail.setArea((String) get("area"));
    }

    /**
     * Prepara los datos en el Detail
     *
     * @param pDetail informacion que se enviara al servidor
     * @param pTrn metadata de la transaccion que se utilizara
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public void prepareDetail(Detail pDetail, Transaction pTrn) throws Exception {
        // Ids are set before the header. The metadata's Table objects are added to the Detail as
        // they are, not copied.
        pDetail.setSubsystem(pTrn.getSubsystem());
        pDetail.setTransaction(pTrn.getTransaction());
        pDetail.setVersion(pTrn.getVersion());
        prepareHeaderData(pDetail);
        Iterator<Table> it = pTrn.getTables().iterator();
        while (it.hasNext()) {
            Table table = it.next();
            pDetail.addTable(table);
            Iterator<Record> it1 = table.getRecords().iterator();
            // The first record of each metadata table is kept as "_tempRec_<alias>". The query
            // methods use it as a filter template once the table itself has no records.
            if (it1.hasNext()) {
                put("_tempRec_" + table.getAlias(), it1.next());
            }
        }
        Iterator<Field> itctl = pTrn.getControlFields().iterator();
        while (itctl.hasNext()) {
            pDetail.addField(itctl.next());
        }
    }

    /**
     * Envia el detail al servidor
     *
     * @param pDetail informacion que se quiere enviar al servidor
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    private Detail process(Detail pDetail) throws Exception {
        try {
            Transaction trn = getTransactionMetaData();
            // A Detail not yet marked prepared is filled from the current transaction metadata
            // before sending.
            String val = (String) pDetail.findFieldByNameCreate(PREPARED_CTL).getValue();
            if (val == null || val.compareTo("true") != 0) {
                prepareDetail(pDetail, trn);
            }
            pDetail.setMessageid(Uid.getString());
            BussinessDelegate bd = new BussinessDelegate();
            // The key is resolved before the backend call, and the reply is stored under it,
            // replacing the Detail that was sent.
            String key = getDetailKey(null);
            pDetail = bd.process(pDetail);
            GeneralResponse resp = pDetail.getResponse();
            if (resp.getCode().compareTo("0") != 0) {
                // On a failed login (3200) or password (0201) reply, access to the change pages is
                // still allowed.
                if (pDetail.getTransaction().compareTo("3200") == 0 || pDetail.getTransaction().compareTo("0201") == 0) {
                    getSession().setAttribute("ACCESS_ALLOWED", "1");
                }
            }
            if (resp.getCode().compareTo("0") != 0) {
                put("loginMessage", resp.getUserMessage());
            }
            // CON replies lose empty records. MAN replies get LAST_OPERATION so that
            // getRequestData skips the next automatic query.
            if (pDetail.getType().compareTo(MessageTypes.CON.name()) == 0) {
                cleanRecords(pDetail);
            }
            if (pDetail.getType().compareTo(MessageTypes.MAN.name()) == 0) {
                pDetail.findFieldByNameCreate("LAST_OPERATION").setValue(MessageTypes.MAN.name());
            }
            String noReport = (String) pDetail.findFieldByNameCreate("NO_REPORT").getRealValue();
            // Unless NO_REPORT is "1", the reply is also kept in the session as "repDetail".
            if (noReport == null || noReport.compareTo("1") != 0) {
                validateReport(pDetail);
            }
            // For transaction 6022, the user message is kept under "shootMessage" for display.
            if (pDetail.getTransaction().compareTo("6022") == 0) {
                super.put("shootMessage", pDetail.getResponse().getUserMessage());
            }
            // Throws on any code other than "0", so the put below runs only on success. On failure
            // the previously cached Detail stays.
            validateResponse(pDetail.getResponse());
            put(key, pDetail);
            return pDetail;
        } catch (Throwable e) {
            e.printStackTrace();
            // Every failure is wrapped in a plain Exception. A caller's addErrorMessage then takes
            // the ExceptionHandler branch, since the wrapper is not a TorravioException.
            throw new Exception(e);
        }
    }

    /**
     * Asks each table to drop its empty records, so that consultation results show only records
     * with data.
     */
    private Detail cleanRecords(Detail pDetail) throws Exception {
        Iterator<Table> tables = pDetail.getTables().iterator();
        while (tables.hasNext()) {
            tables.next().clearEmptyRecords();
        }
        return pDetail;
    }

    /**
     * Drops empty records again, then keeps the reply in the session as "repDetail".
     */
    private void validateReport(Detail pDetail) throws Exception {
        Iterator<Table> it = pDetail.getTables().iterator();
        while (it.hasNext()) {
            Table table = it.next();
            table.clearEmptyRecords();
        }
        getSession().setAttribute("repDetail", pDetail);
    }

    protected void validateResponse(GeneralResponse pResponse) throws TorravioException {
        // On a non-zero code, the message is kept under "shootMessage" and thrown as a
        // TorravioException carrying the code. On "0", the message is queued as a JSF message.
        if (pResponse.getCode().compareTo("0") != 0) {
            super.put("shootMessage", pResponse.getUserMessage());
            throw new TorravioException(pResponse.getCode(), pResponse
                    .getUserMessage(), new Object[]{});
        }
        addMessage(pResponse.getUserMessage());
    }

    /**
     * Limpia el mensaje final del usuario
     *
     * @throws Exception
     */
    private void delUserMessage() throws Exception {
        // Sets the value to an empty string instead of removing it, so later reads return ""
        // rather than null.
        super.put("shootMessage", "");
    }

    /**
     * Obtiene los parametros del mapa si se llega a requerir alguno en caso
     * especial
     */
    @Override
    public Object get(Object key) {
        // super.get is used here, because a call to this.get would enter the dispatch again. Every
        // key is cast to String, so a non-String key throws ClassCastException.
        Object sessionId = super.get("sessionId");
        // Reserved names run actions on every read, so a page that evaluates "requestData" twice
        // queries twice. Any other key is a plain map lookup.
        if (((String) key).compareTo("requestDataOnly") == 0) {
            return getRequestDataOnly();
        }
        if (((String) key).compareTo("requestData") == 0) {
            return getRequestData();
        }
        if (((String) key).compareTo("requestDataForce") == 0) {
            return getRequestDataForce();
        }
        if (((String) key).compareTo("removeLoginMessage") == 0) {
            getRemoveLoginMessage();
            return "";
        }
        if (((String) key).compareTo("prepareData") == 0) {
            try {
                return getPrepareData();
            } catch (Exception e) {
                return e.getMessage();
            }
        }
        if (((String) key).compareTo("cleanVariables") == 0) {
            try {
                return cleanAccessVariables();
            } catch (Exception e) {
                return e.getMessage();
            }
        }
        if (((String) key).compareTo("maintain") == 0) {
            try {
                return save();
            } catch (Exception e) {
                return e.getMessage();
            }
        }
        if (((String) key).compareTo("removeData") == 0) {
            try {
                removeOldData(true);
                return "";
            } catch (Exception e) {
                return e.getMessage();
            }
        }
        if (((String) key).compareTo("delUserMessage") == 0) {
            try {
                delUserMessage();
                return "";
            } catch (Exception e) {
                return e.getMessage();
            }
        }
        if (((String) key).compareTo("logout") == 0) {
            // Logout runs only when both the map and the HTTP session hold a sessionId. Otherwise
            // it returns "" without contacting the backend.
            if (sessionId == null) {
                return "";
            }
            try {
                if (getSession().getAttribute("sessionId") == null) {
                    return "";
                }
                return logout();
            } catch (Exception e1) {
                return "";
            }
        }
        if (((String) key).compareTo("menu") == 0) {
            if (sessionId == null) {
                return "";
            }
            // Level "0" loads the main menu. The customer's name and identification fields from
            // its reply are copied into the session.
            MenuLoader ml = new MenuLoader("0", this);
            try {
                Detail det = ml.query();
                getSession().setAttribute("NOMBREPERSONA", det.findFieldByNameCreate("NOMBRELEGAL").getValue());
                getSession().setAttribute("TIPOIDENTIFICACION", det.findFieldByNameCreate("CTIPOIDENTIFICACION").getValue());
                getSession().setAttribute("IDENTIFICACION", det.findFieldByNameCreate("IDENTIFICACION").getValue());
                getSession().setAttribute("CTIPOPERSONA", det.findFieldByNameCreate("CTIPOPERSONA").getValue());
                getSession().setAttribute("EMBOSS", det.findFieldByNameCreate("EMBOSS").getValue());
                String rol = (String) det.findFieldByNameCreate("ROL").getValue();
                // Only the text before the first space is kept. For example, "ADMIN GENERAL"
                // becomes "ADMIN"; a role that starts with a space is left whole.
                if (rol != null && rol.indexOf(" ") > 0) {
                    rol = rol.substring(0, rol.indexOf(" "));
                }
                getSession().setAttribute("ROL", rol);
                getSession().setAttribute("_menu", det);
            } catch (Exception e) {
                addErrorMessage(e);
            }
            return "";
        }
        if (((String) key).compareTo("submenu") == 0) {
            if (sessionId == null) {
                return "";
            }
            // The submenu level is read from the session attribute "_mLevel", and the reply is
            // kept as "_submenu".
            String level = getSessionString("_mLevel");
            MenuLoader ml = new MenuLoader(level, this);
            try {
                Detail det = ml.query();
                getSession().setAttribute("_submenu", det);
            } catch (Exception e) {
                e.printStackTrace();
                addErrorMessage(e);
            }
            return "";
        }
        return super.get(key);
    }

    public String login() {
        // ruc is kept outside the try, so the catch block can choose between the home and office
        // login pages.
        String ruc = null;
        try {
            Detail det = getDetail();
            det.findFieldByNameCreate(PREPARED_CTL).setValue(
                    "true");
            getSession().setAttribute("sign", "true");
            getSession().setAttribute("i18n", "es");
            // Login uses fixed ids 01/0000/01, company 2, and the branch from HBParam
            // "sucursal.login".
            det.setSubsystem("01");
            det.setTransaction("0000");
            det.setVersion("01");
            det.setCompany(2);
            det.setOriginbranch(HBParam.getInstance().getIntValue("sucursal.login"));
            ruc = (String) get("ruc");
            det.findFieldByNameCreate("RUC").setValue(get("ruc"));
            det.findFieldByNameCreate("TOKEN").setValue(get("token"));
            getSession().setAttribute("RUC", get("ruc"));
            det.setUser((String) get("user"));
            Field send = new Field("SEND_STR", "SIAF_LOGIN");
            det.addField(send);
            Field receive = new Field("RECEIVE_STR", "SIAF_LOGINHB_SAL");
            det.addField(receive);
            Decrypt de = new Decrypt();
            if (!de.isWebencrypt()) {
                det.setPassword(de.encrypt((String) get("password")));
            }
            det.setIpaddress("0.0.0.0");
            det.setType(MessageTypes.SIG.name());
            det.setMessageid(Uid.getString());
            det.setChannel("WEB");
            // The old sessionId is dropped and the fixed session id "LOGINHB" is sent, since no
            // backend session exists yet.
            remove("sessionId");
            det.setSessionid("LOGINHB");
            BussinessDelegate bd = new BussinessDelegate();
            // clear() runs after ruc, token, user and password have been copied into det. Moving
            // it earlier would send empty values.
            this.clear();
            det = bd.process(det);
            getSession().setAttribute("user", det.getUser());
            getSession().setAttribute("user_real", (String) det.findFieldByNameCreate("CUSUARIOREAL").getValue());
            GeneralResponse resp = det.getResponse();
            // On failure, "000001" goes to a PIN change page: "changePin" without a RUC or for
            // role 19, "changePin2" otherwise. "NOIMG" returns "loginFail". Any other code returns
            // to the home or office login page, depending on the RUC.
            if (resp.getCode().compareTo("0") != 0) {
                put("loginMessage", resp.getUserMessage());
                getSession().setAttribute("TARJETA", det.findFieldByNameCreate("TARJETA").getValue());
                if (resp.getCode().compareTo("000001") == 0) {
                    if (ruc == null || ruc.compareTo("") == 0) {
                        getSession().setAttribute("ACCESS_ALLOWED", "1");
                        return "changePin";
                    } else {
                        if (det.getRole() == 19) {
                            getSession().setAttribute("ACCESS_ALLOWED", "1");
                            return "changePin";
                        } else {
                            getSession().setAttribute("ACCESS_ALLOWED", "1");
                            return "changePin2";
                        }
                    }
                } else if (resp.getCode().compareTo("NOIMG") == 0) {
                    getSession().setAttribute("ACCESS_ALLOWED", "1");
                    return "loginFail";
                }
                super.put("loginMessage", resp.getUserMessage());
                if (ruc == null || ruc.compareTo("") == 0) {
                    return "loginHome";
                }
                return "loginOffice";
            }
            // These map values are the header that prepareHeaderData uses for every later message.
            // A non-null sessionId is what marks the user as logged in.
            super.put("area", det.getArea());
            super.put("loginMessage", "");
            super.put("user", det.getUser());
            super.put("password", det.getPassword());
            super.put("sessionId", det.getSessionid());
            super.put("language", det.getLanguage());
            getSession().setAttribute("i18n", det.getLanguage().toLowerCase());
            // The lowercased language picks the "i18n" ResourceBundle, which is kept in the
            // session wrapped as "lan".
            Locale locale = new Locale(det.getLanguage().toLowerCase());
            ResourceBundle res = ResourceBundle.getBundle("i18n", locale);
            ResourceFit resourceFit = new ResourceFit(res);
            getSession().setAttribute("lan", resourceFit);
            super.put("terminal", det.getTerminal());
            super.put("channel", "WEB");
            super.put("profile", det.getRole());
            super.put("company", det.getCompany());
            super.put("originBranch", det.getOriginbranch());
            super.put("originOffice", det.getOriginoffice());
            super.put("securityLevel", det.getSecuritylevel());
            super.put("accountingDate", det.getAccountingdate());
            SimpleDateFormat sdf = new SimpleDateFormat(HBParam.getInstance().getStringValue("format.date"));
            super.put("date", sdf.format(new Date()));
            sdf = new SimpleDateFormat(HBParam.getInstance().getStringValue("format.time"));
            super.put("time", sdf.format(new Date()));
            getSession().setAttribute("CPERSONA", det.findFieldByNameCreate("CPERSONA").getValue());
            getSession().setAttribute("TARJETA", det.findFieldByNameCreate("TARJETA").getValue());
            getSession().setAttribute("CUSUARIO", det.getUser());
            getSession().setAttribute("NOMBRELEGAL", det.findFieldByNameCreate("NOMBRE").getValue());
            getSession().setAttribute("TIPOIDENTIFICACION", det.findFieldByNameCreate("TIPOIDENTIFICACION").getValue());
            getSession().setAttribute("IDENTIFICACION", det.findFieldByNameCreate("IDENTIFICACION").getValue());
            // The Detail cached under "det" drops its password, while the map keeps its own copy
            // under "password".
            det.setPassword(null);
            put(DETAIL_KEY, det);
            getSession().setAttribute("ACCESS_MAIN", "1");
            return "login";
        } catch (Exception e) {
            put("loginMessage", e.getMessage());
            addErrorMessage(e);
            if (ruc == null || ruc.compareTo("") == 0) {
                return "loginHome";
            }
            return "loginOffice";
        }
    }

    public String password() {
        try {
            Detail det = getDetail();
            det.setMessageid(Uid.getString());
            det.setLanguage("ES");
            // Runs before a full login: the user is the card saved in the session as TARJETA, and
            // the other header values are fixed.
            det.setUser((String) getSession().getAttribute("TARJETA"));
            det.setSecuritylevel(10);
            det.setRole(1);
            det.setSessionid("LOGINHB");
            det.setTerminal("HOMEBANKING");
            det.setChannel("WEB");
            det.setIpaddress("0.0.0.0");
            det.setCompany(2);
            det.setAccountingdate(new java.sql.Date((new java.util.Date()).getTime()));
            det.setOriginbranch(HBParam.getInstance().getIntValue("sucursal.login"));
            det.setType(MessageTypes.MAN.name());
            Decrypt de = new Decrypt();
            if (!de.isWebencrypt()) {
                String pwdAnterior = (String) det.findFieldByNameCreate("PWDANTERIOR").getValue();
                String pwdNuevo = (String) det.findFieldByNameCreate("PWDNUEVO").getValue();
                String pwdConfirmar = (String) det.findFieldByNameCreate("PWDCONFIRMAR").getValue();
                det.findFieldByNameCreate("PWDANTERIOR").setValue(de.encrypt(pwdAnterior));
                det.findFieldByNameCreate("PWDNUEVO").setValue(de.encrypt(pwdNuevo));
                det.findFieldByNameCreate("PWDCONFIRMAR").setValue(de.encrypt(pwdConfirmar));
            }
            BussinessDelegate bd = new BussinessDelegate();
            det = bd.process(det);
            GeneralResponse resp = det.getResponse();
            String genera = (String) det.findFieldByNameCreate("GENERA").getValue();
            // GENERA picks the flow. On an error, "4TO6" keeps the message and returns to a login
            // page, "6TO6" shows the message through addErrorMessage, and any other value returns
            // "". On success, "4TO6" reports that the key was generated and "6TO6" shows the
            // backend's message.
            if (resp.getCode().compareTo("0") != 0) {
                if (genera.compareTo("4TO6") == 0) {
                    super.put("loginMessage", resp.getUserMessage());
                    return getReturn(det);
                } else if (genera.compareTo("6TO6") == 0) {
                    throw new Exception(resp.getUserMessage());
                } else {
                    return "";
                }
            } else {
                if (genera.compareTo("4TO6") == 0) {
                    super.put("loginMessage", "Su clave ha sido generada");
                    return getReturn(det);
                } else if (genera.compareTo("6TO6") == 0) {
                    addMessage(resp.getUserMessage());
                }
            }
            return "";
        } catch (Exception e) {
            addErrorMessage(e);
        }
        return "";
    }

    /**
     * The card prefix picks the login page. For example, "88881234" or "9999..." returns
     * "loginOffice", while a null card or one of four characters or fewer returns "loginHome". Any
     * exception also returns "loginHome".
     */
    private String getReturn(Detail detail) {
        try {
            String card = (String) detail.findFieldByNameCreate("TARJETA").getValue();
            if (card == null || card.length() <= 4) {
                return "loginHome";
            }
            if (card.substring(0, 4).compareTo("8888") == 0 || card.substring(0, 4).compareTo("9999") == 0) {
                return "loginOffice";
            }
            return "loginHome";
        } catch (Exception ex) {
            return "loginHome";
        }
    }

    /**
     * Names that contain ':', as JSF client ids do, are never captured. Names listed in HBParam
     * "json.capture.exclude" are skipped too, after trimming.
     */
    private boolean validateParamKey(String pKey) throws Exception {
        if (pKey.indexOf(":") > -1) {
            return false;
        }
        List<String> list = HBParam.getInstance().getList("json.capture.exclude");
        for (String key : list) {
            if (key.trim().compareTo(pKey) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes a JavaScript-style object with unquoted keys and single-quoted values. For example,
     * a=1 and b=O'N give {name:'a',value:'1'},{name:'b',value:'O\'N'} inside "items". Only single
     * quotes in values are escaped. Writing and reading use the platform default charset.
     */
    private String captureData() throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(bout);
        ps.println("{ identifier:'name', items: [");
        Set<String> keys = getParameterNames();
        boolean first = true;
        for (String key : keys) {
            if (!validateParamKey(key)) {
                continue;
            }
            // first makes sure ",\n" goes only between items, never before the first one.
            if (first) {
                first = false;
            } else {
                ps.println(",");
            }
            String val = getParameterString(key);
            val = val.replace("'", "\\'");
            ps.print("{");
            ps.print("name:'" + key + "',");
            ps.print("value:'" + val + "'");
            ps.print("}");
        }
        ps.println("]}");
        return new String(bout.toByteArray());
    }

    @Override
    public Object put(Object key, Object value) {
        // Unlike get, put has no reserved names. A value stored under "menu" or "logout" cannot be
        // read back through get, which runs the action instead.
        return super.put(key, value);
    }

    public void getRemoveLoginMessage() {
        // Reached through get("removeLoginMessage"). It clears both the login and the captcha
        // messages before a page shows new ones.
        super.remove("loginMessage");
        super.remove("captchaMessage");
    }
}
