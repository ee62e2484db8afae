/*
 * Builds and queries an in-memory dictionary of IP segments, plus a list of whitelisted user
 * numbers, for request-time checks. config fetches an XML document from a configured URL, or from
 * a second URL if the first fails, and groups each <ip> entry under its first two octets in the
 * static KDW_IP map. isBetweenKDW masks a remote address with each candidate's mask and returns
 * that entry's type, or "-1". initDict and reloadDict share both the map and the whitelist through
 * ServletContext attributes, and they must run before lookups; until then the map is empty and
 * every IP lookup yields "-1". Separate helpers read and rewrite a local broadband_ip.xml file.
 */
package com.zalmetra.edubase.util;

import com.zalmetra.common.config.AppConfig;
import com.zalmetra.common.config.AppConfigException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class IpSegmentUtil {
    /**
     * Keys are the first two octets of an entry (e.g. "10.20"), and values are lists of {ip, mask,
     * type} arrays in document order. When loading fails, the only entry is a String keyed by a
     * full four-octet address, which no two-octet lookup key can equal.
     */
    private static Map KDW_IP = new HashMap();

    private static List KDW_WHITE_USER = new ArrayList();

    /**
     * config overwrites this with the text of the root child named by the query part of the first
     * URL, and it becomes null when no such child exists.
     */
    public static String SWITCHS = "1";

    /**
     * With a context, the map cached under "KDW_IP" is reused, so only the first caller loads the
     * dictionary and the whitelist. Without a context, config adds entries to whatever map is
     * already held and nothing is cached.
     */
    public static void initDict(ServletContext context, String contextpath) {
        if (context != null) {
            // 先从上下文取内存缓存
            KDW_IP = (Map) context.getAttribute("KDW_IP");
            if (KDW_IP == null) {
                // 初始化IP段词典
                KDW_IP = new HashMap();
                config(contextpath);
                // 初始化开店王用户白名单
                getWhiteUserList(context);

                context.setAttribute("KDW_IP", KDW_IP);
            }
        } else {
            config(contextpath);
        }
    }

    /**
     * Rebuilds the map from scratch every time. The whitelist attribute is removed first because
     * getWhiteUserList otherwise returns the cached list instead of fetching again. The context
     * must be non-null.
     */
    public static void reloadDict(ServletContext context, String contextpath) {
        // 初始化IP段词典
        KDW_IP = new HashMap();
        config(contextpath);

        // 以下为开店王白名单处理部分-----------------------------
        // 从上下文中移除原有白名单
        context.removeAttribute("KDW_WHITE_USER");
        // ftp中拿取并赋值到上下文
        getWhiteUserList(context);
        // 以上为开店王白名单处理部分-----------------------------

        context.setAttribute("KDW_IP", KDW_IP);
    }

    // 禁止解析外部实体和外部DTD
    private static void disableExternalEntities(SAXReader reader) throws SAXException {
        // setFeature throws SAXException if the parser does not support a feature, and every
        // caller's catch block handles that like any other read failure.
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }

    /**
     * Reads the stream as GBK. Any failure (bad URL, network, parse) is printed and turned into a
     * null return, which config treats as the signal to try its fallback URL.
     */
    public static Document getDocumentFromUrl(String contextPath) {
        Document doc = null;
        try {
            SAXReader reader = new SAXReader();
            disableExternalEntities(reader);
            URL url = new URL(contextPath);
            doc = reader.read(new InputStreamReader(url.openStream(), "gbk"));
        } catch (Exception ex) {
            System.out.println("IpSegmentUtil::getDocumentFromUrl:" + ex.getMessage());
        }
        return doc;
    }

    public static void config(String contextPath) {
        try {
            String prodcode = "-1";
            String resFtpUrl = AppConfig.getProperty("web.ipsegment.ftp.address");
            String resInterfaceUrl = AppConfig.getProperty("web.ipsegment.interface");
            prodcode = resFtpUrl != null ? (resFtpUrl.indexOf("?") > -1 ? resFtpUrl.substring(resFtpUrl.indexOf("?") + 1)
                : "-1") : "-1";
            // The timestamp parameter makes every request URL distinct. The interface URL is tried
            // only when the primary fetch returns null.
            Document doc = getDocumentFromUrl(resFtpUrl + "&rd=" + System.currentTimeMillis());
            if (doc == null) {
                System.out.println("get url from ftp error,try to get from interface!");
                doc = getDocumentFromUrl(resInterfaceUrl + "&rd=" + System.currentTimeMillis());
            }

            // Returning here leaves SWITCHS at its previous value.
            if (doc == null) { // doc为空，接口调用失败且ftp获取不到数据，临时处理方式：默认这里的IP都不做处理
                doc = DocumentHelper.createDocument();
                KDW_IP.put("255.255.255.255", "255.255.255.255");
                System.out.println("load ipXml failed,please check!");
                return;
            }

            Element root = doc.getRootElement();

            SWITCHS = root.elementText(prodcode);
            System.out.println("IpSegmentUtil:" + prodcode + " " + SWITCHS);

            Iterator it = root.elementIterator("ip");
            while (it.hasNext()) {
                Element el = (Element) it.next();
                String ip = el.getTextTrim();
                // The default all-ones mask makes an entry match only its exact address. A missing
                // type becomes "", which lookups then return as the match result.
                String mask = el.attributeValue("mask", "255.255.255.255");
                String type = el.attributeValue("type", "");
                String index = ip.substring(0, ip.substring(0, ip.lastIndexOf(".")).lastIndexOf("."));
                if (KDW_IP.containsKey(index)) {
                    List list = (List) KDW_IP.get(index);
                    list.add(new String[]{ip, mask, type});
                } else {
                    List list = new ArrayList();
                    list.add(new String[]{ip, mask, type});
                    KDW_IP.put(index, list);
                }
            }
            System.out.println("init kdw ipdic successful webapp!");
        } catch (Exception ex) {
            System.out.println("init IpSegmentUtil error!");
            ex.printStackTrace();
        }
    }

    /**
     * Reads the local file into a map keyed "ip/mask" with value "1". Duplicate entries collapse
     * into one key, and on any error the entries gathered so far, possibly none, are returned.
     */
    public static HashMap configIpSegment(String contextPath) {
        HashMap ipSegMap = new HashMap();
        try {
            SAXReader reader = new SAXReader();
            disableExternalEntities(reader);
            Document doc = reader.read(new InputStreamReader(new FileInputStream(contextPath + "/broadband_ip.xml"),
                "gbk"));
            Element root = doc.getRootElement();
            Iterator it = root.elementIterator("ip");
            while (it.hasNext()) {
                Element el = (Element) it.next();
                String ip = el.getTextTrim();
                String mask = el.attributeValue("mask", "255.255.255.255");
                String ipSeg = ip + "/" + mask;
                ipSegMap.put(ipSeg, "1");
            }
        } catch (Exception ex) {
            System.out.println("init IpSegmentUtil error!");
            ex.printStackTrace();
        }
        return ipSegMap;
    }

    public static boolean addIpSegment(String contextPath, String ipInfo, String desc) {
        try {
            SAXReader reader = new SAXReader();
            disableExternalEntities(reader);
            Document doc = reader.read(new InputStreamReader(new FileInputStream(contextPath + "/broadband_ip.xml"),
                "gbk"));
            Element root = doc.getRootElement();
            Element ip = root.addElement("ip");
            String ipStr = "";
            String maskStr = "";
            if (ipInfo.indexOf("/") == -1) {
                ipStr = ipInfo;
                maskStr = "255.255.255.255";
            } else {
                ipStr = ipInfo.split("/")[0];
                maskStr = ipInfo.split("/")[1];
            }
            ip.setText(ipStr);
            ip.addAttribute("mask", maskStr);
            ip.addAttribute("type", desc);
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setEncoding("GBK");
            XMLWriter output = new XMLWriter(new FileOutputStream(new File(contextPath + "/broadband_ip.xml")), format);
            output.write(doc);
            output.close();
            return true;
        } catch (Exception ex) {
            System.out.println("addIpSegment error!");
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Parses ipInfo like addIpSegment and compares it with each element's trimmed text and its
     * mask, where a missing mask counts as all-ones. The file is rewritten and true is returned
     * even when nothing matched.
     */
    public static boolean removeIpSegment(String contextPath, String ipInfo) {
        try {
            SAXReader reader = new SAXReader();
            disableExternalEntities(reader);
            Document doc = reader.read(new InputStreamReader(new FileInputStream(contextPath + "/broadband_ip.xml"),
                "gbk"));
            Element root = doc.getRootElement();
            String ipStr = "";
            String maskStr = "";
            if (ipInfo.indexOf("/") == -1) {
                ipStr = ipInfo;
                maskStr = "255.255.255.255";
            } else {
                ipStr = ipInfo.split("/")[0];
                maskStr = ipInfo.split("/")[1];
            }
            Iterator it = root.elementIterator("ip");
            while (it.hasNext()) {
                Element el = (Element) it.next();
                String ip = el.getTextTrim();
                String mask = el.attributeValue("mask", "255.255.255.255");
                if (ip.equals(ipStr) && mask.equals(maskStr)) {
                    // Breaking after the first match means only one of several identical entries
                    // is removed per call.
                    el.getParent().remove(el);
                    break;
                }
            }
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setEncoding("GBK");
            XMLWriter output = new XMLWriter(new FileOutputStream(new File(contextPath + "/broadband_ip.xml")), format);
            output.write(doc);
            output.flush();
            output.close();
            return true;
        } catch (Exception ex) {
            System.out.println("removeIpSegment error!");
            ex.printStackTrace();
            return false;
        }
    }

    public static String isBetweenKDW(String remoteIp) {
        if (remoteIp == null) {
            return "-1";
        }
        String index = remoteIp.substring(0, remoteIp.substring(0, remoteIp.lastIndexOf(".")).lastIndexOf("."));
        if (KDW_IP.containsKey(index)) {
            List list = (List) KDW_IP.get(index);
            for (int i = 0; i < list.size(); i++) {
                String[] info = (String[]) list.get(i);
                if (compareNetSegment(remoteIp, info[1], info[0])) {
                    return info[2];
                }
            }
            return "-1";
        } else {
            return "-1";
        }
    }

    /**
     * A non-empty number found in the whitelist returns "1" before the address is examined, so
     * remoteIp may then be null. Otherwise the lookup is the same as the single-argument form.
     */
    public static String isBetweenKDW(String remoteIp, String eeNumber) {
        // 如果用户号码在开店王白名单用户中，则直接显示 1
        if (eeNumber != null && !"".equals(eeNumber)) {
            if (KDW_WHITE_USER.contains(eeNumber)) {
                return "1";
            }
        }

        if (remoteIp == null) {
            return "-1";
        }

        String index = remoteIp.substring(0, remoteIp.substring(0, remoteIp.lastIndexOf(".")).lastIndexOf("."));
        if (KDW_IP.containsKey(index)) {
            List list = (List) KDW_IP.get(index);
            for (int i = 0; i < list.size(); i++) {
                String[] info = (String[]) list.get(i);
                if (compareNetSegment(remoteIp, info[1], info[0])) {
                    return info[2];
                }
            }
            return "-1";
        } else {
            return "-1";
        }
    }

    public static boolean compareNetSegment(String st_in, String st_mask) {
        String[] ret = st_mask.split("/");
        if (ret[0].compareTo(binOperOct(st_in, Integer.parseInt(ret[1]))) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same comparison as above, but with a dotted mask, and the network address passed separately.
     */
    public static boolean compareNetSegment(String st_in, String st_mask, String dest_ip) {
        if (dest_ip.compareTo(binOperOct(st_in, st_mask)) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a 32-character string of num ones followed by zeros, e.g. 20 gives twenty '1's and
     * twelve '0's. Values above 32 throw, and values of zero or below give all zeros.
     */
    public static String IPMaskBinary(int num) {
        StringBuffer bf = new StringBuffer(32);
        if (num > 32) {
            throw new IllegalArgumentException("error args");
        }
        for (int i = 1; i <= 32; i++) {
            if (i <= num)
                bf.append("1");
            else {
                bf.append("0");
            }
        }
        return bf.toString();
    }

    public static String IPMaskConvert(int num) {
        String binaryStr = IPMaskBinary(num);
        return toOctNum(binaryStr.substring(0, 8)) + "." + toOctNum(binaryStr.substring(8, 16)) + "."
            + toOctNum(binaryStr.substring(16, 24)) + "." + toOctNum(binaryStr.substring(24, 32));
    }

    /**
     * ANDs two 8-digit binary strings digit by digit, e.g. "11110000" and "10101010" give
     * "10100000". If either length differs from 8, the result is "".
     */
    public static String binOper(String st_in, String st_out) {
        String retStr = "";
        if (st_in.length() == 8 && st_out.length() == 8) {
            for (int i = 0; i < 8; i++) {
                retStr += Integer.parseInt(st_in.substring(i, i + 1)) & Integer.parseInt(st_out.substring(i, i + 1));
            }
            return retStr;
        } else {
            return retStr;
        }
    }

    public static String binOperOct(String st_in, int st_mask) {
        String retStr = "";
        String[] ret = st_in.split("\\.");
        String[] retMask = IPMaskConvert(st_mask).split("\\.");
        for (int i = 0; i < ret.length; i++) {
            retStr += Integer.parseInt(ret[i]) & Integer.parseInt(retMask[i]);
            if (i < ret.length - 1) {
                retStr += ".";
            }
        }
        return retStr;
    }

    public static String binOperOct(String st_in, String st_mask) {
        String retStr = "";
        String[] ret = st_in.split("\\.");
        String[] retMask = st_mask.split("\\.");
        for (int i = 0; i < ret.length; i++) {
            retStr += Integer.parseInt(ret[i]) & Integer.parseInt(retMask[i]);
            if (i < ret.length - 1) {
                retStr += ".";
            }
        }
        return retStr;
    }

    /**
     * Reads an 8-digit binary string as an unsigned value, weighting the digit at index 7-i by
     * 2^i, e.g. "11110000" gives 240. A null or wrong-length input throws.
     */
    public static int toOctNum(String s) {
        int retNum = 0;
        if (s != null && s.length() == 8) {
            for (int i = 0; i < 8; i++) {
                retNum += Integer.parseInt(s.charAt(7 - i) + "") * Math.pow(2, i);
            }
            return retNum;
        } else {
            throw new IllegalArgumentException("error args");
        }
    }

    /**
     * Returns the shared static map itself, so changes a caller makes affect later lookups.
     */
    public static Map getKDW_IP() {
        return KDW_IP;
    }

    /**
     * 获取开店王业务的白名单用户
     * @param context
     * @return
     */
    public static List getWhiteUserList(ServletContext context) {
        // The static field is reassigned in both branches so that isBetweenKDW sees the same list
        // that the context holds. A fetch that failed and produced an empty list is still cached
        // and reused until reloadDict.
        Object obj = context.getAttribute("KDW_WHITE_USER");

        if (obj != null && obj instanceof List) {
            KDW_WHITE_USER = (List) obj;

        } else {
            KDW_WHITE_USER = getWhiteUserListFromFtp();
            context.setAttribute("KDW_WHITE_USER", KDW_WHITE_USER);
        }

        return KDW_WHITE_USER;
    }

    /**
     * 从ftp上获取白名单用户
     * @return
     */
    public static List getWhiteUserListFromFtp() {
        // Each non-blank line, trimmed, becomes one entry, and duplicates are kept. A read failure
        // keeps the lines gathered so far.
        List whiteUserList = new ArrayList();
        BufferedReader bufferedReader = null;

        try {
            String userFilePath = getWhiteUserFilePath();
            if (userFilePath != null) {
                // The timestamp is joined with '&' or '?' depending on whether the configured path
                // already has a query string.
                if (userFilePath.indexOf("?") > -1) {
                    userFilePath = userFilePath + "&rd=" + System.currentTimeMillis();
                } else {
                    userFilePath = userFilePath + "?rd=" + System.currentTimeMillis();
                }
            }

            // A null or empty path fails to form a URL. That exception is caught below, so the
            // result is an empty list.
            URL url = new URL(userFilePath);
            InputStreamReader inputStreamReader = new InputStreamReader(url.openStream(), "gbk");
            // 文本读操作
            bufferedReader = new BufferedReader(inputStreamReader);
            String str = null;
            // 按行读取字符串
            while ((str = bufferedReader.readLine()) != null) {
                if (!"".equals(str.trim())) { // 如果不为空行
                    whiteUserList.add(str.trim());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the buffered reader also closes the URL stream, on failure as well.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return whiteUserList;
    }

    /**
     * 获取白名单用户的ftp文件路径
     * @return
     */
    private static String getWhiteUserFilePath() {
        // Returns "" when the property lookup throws AppConfigException.
        String ftpUserFilePath = "";

        try {
            ftpUserFilePath = AppConfig.getProperty("http.white.userLst.file");
        } catch (AppConfigException e) {
            e.printStackTrace();
        }

        return ftpUserFilePath;
    }

    /**
     * Times one dictionary load without a servlet context and prints the elapsed milliseconds.
     */
    public static void main(String[] args) {
        long stat = System.currentTimeMillis();
        config(null);
        long end = System.currentTimeMillis();
        System.out.println("耗费时间 ms："+(end-stat));
    }
}
