/*
 * Exercises the static IpSegmentUtil dictionary through its public calls: segment lookup with the
 * on/off switch, falling back from one source to the next, loading once per servlet context, the
 * white list of users, editing a local segment file, and the subnet arithmetic. Sources are
 * redirected with JVM system properties, which AppConfig reads before appconfig.properties, so
 * each test can point the loader at temp files. Because the dictionary is static state, every test
 * reloads before it asserts, and later loads replace what earlier ones left.
 */
package com.zalmetra.edubase.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.eclipse.jetty.server.handler.ContextHandler;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IpSegmentUtilTest {
    public static final String XML = "<?xml version=\"1.0\" encoding=\"GBK\"?><root><kdw>on</kdw>"
        + "<ip mask=\"255.255.255.0\" type=\"1\">198.51.100.0</ip>"
        + "<ip mask=\"255.255.0.0\" type=\"2\">198.51.0.0</ip>"
        + "<ip type=\"3\">203.0.113.7</ip></root>";

    /**
     * A file URL to nothing, used to make a source fail to load.
     */
    public static final String MISSING = "file:/nonexistent/broadband_ip.xml?kdw";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes text to a new temp file in GBK and returns its file: URL. */
    public static String write(TemporaryFolder tmp, String text) throws Exception {
        // Fresh file per call, so one test can hold several sources at once.
        File f = tmp.newFile();
        // GBK bytes, so non-ASCII type names such as the ones used below keep their form when read
        // back.
        Files.write(f.toPath(), text.getBytes("GBK"));
        // Returned as a URI string so it can be set directly as a source address.
        return f.toURI().toString();
    }

    /** Points the three sources that IpSegmentUtil reads through AppConfig. */
    public static void sources(String ftp, String iface, String white) {
        System.setProperty("web.ipsegment.ftp.address", ftp);
        System.setProperty("web.ipsegment.interface", iface);
        System.setProperty("http.white.userLst.file", white);
    }

    /**
     * Each call gives a new context with an empty attribute store, so attributes cached by one
     * test are never seen by another.
     */
    private static ServletContext context() {
        return new ContextHandler().getServletContext();
    }

    @Test
    public void lookupGivesFirstMatchingSegmentTypeAndSwitch() throws Exception {
        // Only the first source works here; the interface and white list point at nothing.
        sources(write(tmp, XML) + "?kdw", MISSING, MISSING);
        IpSegmentUtil.reloadDict(context(), null);
        assertEquals("on", IpSegmentUtil.SWITCHS);
        assertEquals("1", IpSegmentUtil.isBetweenKDW("198.51.100.9"));
        assertEquals("2", IpSegmentUtil.isBetweenKDW("198.51.7.1"));
        assertEquals("3", IpSegmentUtil.isBetweenKDW("203.0.113.7"));
        assertEquals("-1", IpSegmentUtil.isBetweenKDW("203.0.113.8"));
        assertEquals("-1", IpSegmentUtil.isBetweenKDW("10.0.0.1"));
        assertEquals("-1", IpSegmentUtil.isBetweenKDW(null));
    }

    @Test
    public void fallsBackToInterfaceAndMarksFailureWhenNeitherLoads() throws Exception {
        // First source missing, second valid: the lookup still works from the fallback.
        sources(MISSING, write(tmp, XML) + "?x", MISSING);
        IpSegmentUtil.reloadDict(context(), null);
        assertEquals("1", IpSegmentUtil.isBetweenKDW("198.51.100.9"));

        sources(MISSING, MISSING, MISSING);
        IpSegmentUtil.reloadDict(context(), null);
        // With every source failing, the test expects the dictionary to carry this all-ones key as
        // its failure mark while real addresses go unmatched.
        assertTrue(IpSegmentUtil.getKDW_IP().containsKey("255.255.255.255"));
        assertEquals("-1", IpSegmentUtil.isBetweenKDW("198.51.100.9"));
    }

    @Test
    public void initDictLoadsOncePerContext() throws Exception {
        ServletContext ctx = context();
        sources(write(tmp, XML) + "?kdw", MISSING, write(tmp, "13800000001\n"));
        IpSegmentUtil.initDict(ctx, null);
        assertSame(IpSegmentUtil.getKDW_IP(), ctx.getAttribute("KDW_IP"));
        assertEquals(Arrays.asList("13800000001"), ctx.getAttribute("KDW_WHITE_USER"));

        // The source now holds a different segment, but the same context has already been loaded.
        sources(write(tmp, "<root><ip type=\"5\">192.0.2.1</ip></root>") + "?kdw", MISSING, MISSING);
        IpSegmentUtil.initDict(ctx, null);
        // No reload happened for the already-initialised context, so the new segment is unknown.
        assertEquals("-1", IpSegmentUtil.isBetweenKDW("192.0.2.1"));
        // A null context forces a load; the expected results show the new segment alongside the
        // earlier ones.
        IpSegmentUtil.initDict(null, null);
        assertEquals("5", IpSegmentUtil.isBetweenKDW("192.0.2.1"));
        assertEquals("1", IpSegmentUtil.isBetweenKDW("198.51.100.9"));
    }

    @Test
    public void whiteListIsReadTrimmedCachedAndWins() throws Exception {
        ServletContext ctx = context();
        // Spaces around a number and the blank line must not produce entries.
        String white = write(tmp, " 13800000001 \n\n13800000002\n");
        sources(write(tmp, XML) + "?kdw", MISSING, white);
        IpSegmentUtil.reloadDict(ctx, null);
        assertEquals(Arrays.asList("13800000001", "13800000002"), ctx.getAttribute("KDW_WHITE_USER"));
        // A white-listed user gets "1" although the address alone would give "3".
        assertEquals("1", IpSegmentUtil.isBetweenKDW("203.0.113.7", "13800000002"));
        assertEquals("3", IpSegmentUtil.isBetweenKDW("203.0.113.7", "13900000000"));
        assertEquals("-1", IpSegmentUtil.isBetweenKDW(null, ""));

        // The context's cached list must not change, while a direct read sees the new file.
        sources(MISSING, MISSING, write(tmp, "13800000003\n") + "?v=1");
        assertEquals(Arrays.asList("13800000001", "13800000002"), IpSegmentUtil.getWhiteUserList(ctx));
        assertEquals(Arrays.asList("13800000003"), IpSegmentUtil.getWhiteUserListFromFtp());
    }

    @Test
    public void localSegmentFileIsListedAddedToAndRemovedFrom() throws Exception {
        File dir = tmp.newFolder();
        Files.write(new File(dir, "broadband_ip.xml").toPath(),
            "<root><ip mask=\"255.255.255.0\" type=\"校园网\">198.51.100.0</ip></root>".getBytes("GBK"));
        String d = dir.getPath();
        assertTrue(IpSegmentUtil.addIpSegment(d, "203.0.113.7", "3"));
        // Adding the same address twice still succeeds and stores two entries, which is why one
        // removal below leaves it in place.
        assertTrue(IpSegmentUtil.addIpSegment(d, "203.0.113.7", "3"));
        assertTrue(IpSegmentUtil.addIpSegment(d, "192.0.2.0/255.255.255.0", "宽带"));
        Map expected = new HashMap();
        expected.put("198.51.100.0/255.255.255.0", "1");
        expected.put("203.0.113.7/255.255.255.255", "1");
        expected.put("192.0.2.0/255.255.255.0", "1");
        assertEquals(expected, IpSegmentUtil.configIpSegment(d));
        assertTrue(new String(Files.readAllBytes(new File(dir, "broadband_ip.xml").toPath()), "GBK")
            .contains("<ip mask=\"255.255.255.0\" type=\"宽带\">192.0.2.0</ip>"));

        assertTrue(IpSegmentUtil.removeIpSegment(d, "192.0.2.0/255.255.255.0"));
        assertTrue(IpSegmentUtil.removeIpSegment(d, "203.0.113.7"));
        // Removing an address that is not present still reports success.
        assertTrue(IpSegmentUtil.removeIpSegment(d, "10.0.0.1"));
        expected.remove("192.0.2.0/255.255.255.0");
        assertEquals(expected, IpSegmentUtil.configIpSegment(d));
        assertTrue(IpSegmentUtil.removeIpSegment(d, "203.0.113.7"));
        expected.remove("203.0.113.7/255.255.255.255");
        assertEquals(expected, IpSegmentUtil.configIpSegment(d));
        assertTrue(new String(Files.readAllBytes(new File(dir, "broadband_ip.xml").toPath()), "GBK")
            .contains("type=\"校园网\""));
    }

    @Test
    public void subnetArithmetic() {
        assertTrue(IpSegmentUtil.compareNetSegment("198.51.100.9", "198.51.96.0/20"));
        assertFalse(IpSegmentUtil.compareNetSegment("198.51.112.9", "198.51.96.0/20"));
        assertTrue(IpSegmentUtil.compareNetSegment("198.51.100.9", "255.255.255.0", "198.51.100.0"));
        assertFalse(IpSegmentUtil.compareNetSegment("198.51.100.9", "255.255.255.255", "198.51.100.0"));
        assertEquals("11111111111111111111000000000000", IpSegmentUtil.IPMaskBinary(20));
        assertEquals("255.255.240.0", IpSegmentUtil.IPMaskConvert(20));
        // Bitwise AND over equal-length strings: 11110000 AND 10101010 = 10100000; strings of
        // unequal length give "".
        assertEquals("10100000", IpSegmentUtil.binOper("11110000", "10101010"));
        assertEquals("", IpSegmentUtil.binOper("1111", "10101010"));
        assertEquals("198.51.96.0", IpSegmentUtil.binOperOct("198.51.100.9", 20));
        assertEquals("198.51.100.0", IpSegmentUtil.binOperOct("198.51.100.9", "255.255.255.0"));
        assertEquals(10, IpSegmentUtil.toOctNum("00001010"));
        // Prefixes above 32 and a three-digit binary string are rejected.
        assertThrows(IllegalArgumentException.class, () -> IpSegmentUtil.IPMaskBinary(33));
        assertThrows(IllegalArgumentException.class, () -> IpSegmentUtil.toOctNum("101"));
    }

    @Test
    public void mainLoadsAndPrintsTime() throws Exception {
        sources(write(tmp, XML) + "?kdw", MISSING, MISSING);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // Output is captured in UTF-8 so the Chinese text printed by main can be matched, and the
        // finally block restores the real stream.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            IpSegmentUtil.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String printed = out.toString("UTF-8");
        assertTrue(printed, printed.contains("IpSegmentUtil:kdw on"));
        assertTrue(printed, printed.contains("init kdw ipdic successful webapp!"));
        assertTrue(printed, printed.contains("耗费时间 ms："));
    }
}
