package com.zalmetra.common.web.base;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * Base of the dispatch actions: with login validation on (the default) a request whose session
 * holds no logged-in user is refused with 401 and not dispatched. Signing in belongs to the larger
 * program; this only reads the session attribute it leaves.
 */
public class BaseAction extends DispatchAction {
    // 登录用户在session中的属性名
    public static final String LOGIN_USER = "LOGIN_USER";

    private boolean loginValidate = true;

    public void setLoginValidate(boolean loginValidate) {
        this.loginValidate = loginValidate;
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (loginValidate) {
            HttpSession session = request.getSession(false);
            if (session == null || session.getAttribute(LOGIN_USER) == null) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return null;
            }
        }
        return super.execute(mapping, form, request, response);
    }
}
