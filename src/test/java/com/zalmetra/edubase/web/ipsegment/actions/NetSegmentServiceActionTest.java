/*
 * Checks the synIpConfig action two ways: through a real Jetty server built from src/main/webapp,
 * where web.xml lets it answer without a login, and by calling execute directly with mocks, where
 * BaseAction's login check applies. The served path expects a GBK "SUCCESS" or "FAILED" body with
 * status 200, and the static IpSegmentUtil dictionary to reflect the reload afterwards. Sources
 * are set through the system properties helper from IpSegmentUtilTest.
 */
package com.zalmetra.edubase.web.ipsegment.actions;

import static com.zalmetra.edubase.util.IpSegmentUtilTest.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.zalmetra.common.web.base.BaseAction;
import com.zalmetra.edubase.util.IpSegmentUtil;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NetSegmentServiceActionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both the status and the exact content type are asserted before the body is decoded as GBK.
     */
    private static String get(String url, String contentType) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        assertEquals(contentType, c.getContentType());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "GBK");
        }
    }

    @Test
    public void synIpConfigAnswersThroughWebXmlWithoutLogin() throws Exception {
        // Port 0 lets the system choose a free port, read back from the connector below.
        Server server = new Server(0);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // Parent-first loading makes the webapp use the test's IpSegmentUtil class, so the reload
        // done by the request is visible to the assertions here.
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        try {
            String url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
                + "/netSegmentService.do?method=synIpConfig";
            sources(write(tmp, XML) + "?kdw", MISSING, write(tmp, "13800000001\n"));
            assertEquals("SUCCESS", get(url, "text/html;charset=gbk"));
            assertEquals("1", IpSegmentUtil.isBetweenKDW("198.51.100.9"));
            assertEquals("1", IpSegmentUtil.isBetweenKDW("10.0.0.1", "13800000001"));

            sources(MISSING, MISSING, MISSING);
            // A failed reload is reported in the body, still with status 200.
            assertEquals("FAILED", get(url, "text/html;charset=gbk"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void loginCheckRefusesRequestsWithoutUserWhenOn() throws Exception {
        NetSegmentServiceAction action = new NetSegmentServiceAction();
        action.setLoginValidate(true);
        ActionMapping mapping = new ActionMapping();
        // Tells DispatchAction that the method parameter names the method to run.
        mapping.setParameter("method");
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getParameter("method")).thenReturn("synIpConfig");
        HttpServletResponse response = mock(HttpServletResponse.class);
        // The mocked request returns no session, so execute returns null with a 401 and never
        // writes a body.
        assertNull(action.execute(mapping, null, request, response));
        verify(response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
        verify(response, never()).getWriter();

        HttpSession session = mock(HttpSession.class);
        when(session.getAttribute(BaseAction.LOGIN_USER)).thenReturn("user");
        when(session.getServletContext()).thenReturn(mock(ServletContext.class));
        when(request.getSession(false)).thenReturn(session);
        // Both session calls are stubbed so the dispatched method, not only the login check,
        // reaches this logged-in session and its servlet context.
        when(request.getSession()).thenReturn(session);
        StringWriter body = new StringWriter();
        when(response.getWriter()).thenReturn(new PrintWriter(body));
        sources(write(tmp, XML) + "?kdw", MISSING, MISSING);
        action.execute(mapping, null, request, response);
        assertEquals("SUCCESS", body.toString());
    }
}
