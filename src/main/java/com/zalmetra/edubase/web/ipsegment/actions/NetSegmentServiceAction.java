package com.zalmetra.edubase.web.ipsegment.actions;

import com.zalmetra.common.web.base.BaseAction;
import com.zalmetra.edubase.util.IpSegmentUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 同步ip配置service不需要登录
 */

public class NetSegmentServiceAction extends BaseAction {

    public NetSegmentServiceAction() {
        this
                .setLoginValidate(false);
    }

    // 同步ip配置
    public ActionForward synIpConfig(ActionMapping mapping, ActionForm form,
                                     HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/html;charset=gbk");
        // The reload runs first so that the key check below reads the freshly loaded map.
        IpSegmentUtil.reloadDict(request.getSession().getServletContext(), null);
        if (IpSegmentUtil.getKDW_IP().containsKey("255.255.255.255")) {
            response.getWriter().write("FAILED");
        } else {
            response.getWriter().write("SUCCESS");
        }
        // Returning null tells Struts not to forward, because the body is already written.
        return null;
    }
}
