/*
 * Gives static access to the current servlet request, response and session through Spring's
 * thread-bound RequestContextHolder, so every helper works only on a thread that is serving a
 * request. Most getters chain through getRequest or getResponse, which both go through
 * getServletRequestAttributes. Beyond plain attribute, parameter, header and cookie access, it
 * resolves a token, key, language and client IP from ordered fallback sources. It also parses a
 * single-part bytes Range header, streams either the whole body or one byte range, and copies
 * non-null bean properties between objects.
 */
package com.quameria.spring;

import com.quameria.io.IO;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.ActionException;
import com.quameria.java.bean.ResultCode;
import com.quameria.java.ref.Ref;
import com.quameria.lang.bean.Language;
import com.quameria.spring.bean.RequestRange;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class TimiSpring {

    private TimiSpring() {
    }

    /**
     * Throws ActionException with ERROR_NPE_VARIABLE when no attributes are bound to the current
     * thread, or when they are not servlet based, as happens outside request handling.
     */
    public static ServletRequestAttributes getServletRequestAttributes() {
        if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes sra) {
            return sra;
        }
        throw new ActionException(ResultCode.ERROR_NPE_VARIABLE);
    }

    public static HttpServletRequest getRequest() {
        return getServletRequestAttributes().getRequest();
    }

    public static String getDomain() {
        return getRequest().getServerName();
    }

    public static String getFullDomain() {
        HttpServletRequest req = getRequest();
        String port = req.getServerPort() == 80 || req.getServerPort() == 443 ? "" : ":" + req.getServerPort();
        return "%s://%s%s".formatted(req.getScheme(), getDomain(), port);
    }

    public static String getURL() {
        return getRequest().getRequestURL().toString();
    }

    public static String getURI() {
        return getRequest().getRequestURI();
    }

    /**
     * Returns the URI text after the first match of flag. With URI "/api/file/a/b.png" and flag
     * "/file/", the result is "a/b.png"; if flag is absent, ActionException is thrown.
     */
    public static String cutURIStartAt(String flag) {
        int indexOf = getURI().indexOf(flag);
        ActionException.requiredTrue(-1 < indexOf, "not found flag: %s".formatted(flag));
        return getURI().substring(indexOf + flag.length());
    }

    public static HttpServletResponse getResponse() {
        return getServletRequestAttributes().getResponse();
    }

    /**
     * The no-argument getSession creates a session when none exists, so every session helper
     * below, reads included, can start a new session.
     */
    public static HttpSession getSession() {
        return getRequest().getSession();
    }

    public static Locale getLocale() {
        return getRequest().getLocale();
    }

    public static String getHeader(String key) {
        return getRequest().getHeader(key);
    }

    public static Object getSessionAttr(String key) {
        return getSession().getAttribute(key);
    }

    public static boolean hasSessionAttr(String key) {
        return getSessionAttr(key) != null;
    }

    public static String getSessionAttrAsString(String key) {
        Object sessionAttr = getSessionAttr(key);
        if (sessionAttr == null) {
            return null;
        }
        return sessionAttr.toString();
    }

    /**
     * Class.cast passes a null attribute through and throws ClassCastException when the stored
     * value has another type.
     */
    public static <T> T getSessionAttr(String key, Class<T> clazz) {
        return clazz.cast(getSessionAttr(key));
    }

    public static <T> void setSessionAttr(String key, T t) {
        getSession().setAttribute(key, t);
    }

    public static void removeSessionAttr(String key) {
        getSession().removeAttribute(key);
    }

    public static Object getRequestAttr(String key) {
        return getRequest().getAttribute(key);
    }

    public static boolean hasRequestAttr(String key) {
        return getRequestAttr(key) != null;
    }

    public static String getRequestAttrAsString(String key) {
        Object reqAttr = getRequestAttr(key);
        if (reqAttr == null) {
            return null;
        }
        return reqAttr.toString();
    }

    public static <T> T getRequestAttr(String key, Class<T> clazz) {
        return clazz.cast(getRequestAttr(key));
    }

    public static <T> void setRequestAttr(String key, T t) {
        getRequest().setAttribute(key, t);
    }

    public static void removeRequestAttr(String key) {
        getRequest().removeAttribute(key);
    }

    public static String getRequestArg(String key) {
        return getRequest().getParameter(key);
    }

    public static String[] getRequestArgs(String key) {
        return getRequest().getParameterValues(key);
    }

    public static void addCookie(Cookie cookie) {
        getResponse().addCookie(cookie);
    }

    public static void addCookie(String key, String value) {
        addCookie(new Cookie(key, value));
    }

    /**
     * Matches by exact, case-sensitive name and returns the first matching cookie. It returns null
     * when the request carries no cookies or none match.
     */
    public static Cookie getCookie(String key) {
        Cookie[] cookies = getRequest().getCookies();
        if (cookies == null) {
            return null;
        }
        for (Cookie cookie : cookies) {
            if (cookie.getName().equals(key)) {
                return cookie;
            }
        }
        return null;
    }

    /**
     * Candidates are given in a fixed order: the two header spellings first, then the two request
     * parameter spellings, so a header value wins over a parameter.
     */
    public static String getToken() {
        return TimiJava.firstNotEmpty(
                getHeader("Token"),
                getHeader("token"),
                getRequestArg("Token"),
                getRequestArg("token")
        );
    }

    public static String getKey() {
        return TimiJava.firstNotEmpty(
                getHeader("Key"),
                getHeader("key"),
                getRequestArg("Key"),
                getRequestArg("key")
        );
    }

    public static String getLanguageRaw() {
        return getHeader("Accept-Language");
    }

    /**
     * The lang request parameter takes priority over the Accept-Language header. The chosen text
     * is parsed as language ranges, the first range with a region is kept, and its dashes become
     * underscores to match constant names such as zh_CN. Text that cannot be parsed falls back to
     * zh_CN.
     */
    public static Language.Enum getLanguage() {
        String s = getRequestArg("lang");
        if (TimiJava.isEmpty(s)) {
            s = getLanguageRaw();
        }
        if (TimiJava.isNotEmpty(s)) {
            // LanguageRange takes "zh-CN" only, so a "?lang=zh_CN" argument is read with its dash.
            List<Locale.LanguageRange> rangeList;
            try {
                rangeList = Locale.LanguageRange.parse(s.replace('_', '-'));
            } catch (IllegalArgumentException e) {
                return Language.Enum.zh_CN;
            }
            // parse orders ranges by weight, highest first. If no range contains a dash, s keeps
            // the unparsed text as it was given.
            for (Locale.LanguageRange item : rangeList) {
                if (item.getRange().contains("-")) {
                    s = item.getRange();
                    break;
                }
            }
        }
        if (TimiJava.isNotEmpty(s)) {
            s = s.replace("-", "_");
        }
        if (TimiJava.isEmpty(s)) {
            return Language.Enum.zh_CN;
        }
        // A language with no constant (fr-FR, or a range without region) is read as zh_CN.
        return TimiJava.defaultIfNull(Ref.toType(Language.Enum.class, s), Language.Enum.zh_CN);
    }

    /**
     * Proxy headers are tried in turn, skipping empty values and "unknown", before falling back to
     * the socket peer address. A forwarded header is returned whole, so a comma-separated chain
     * comes back unchanged.
     */
    public static String getRequestIP() {
        String ip = getHeader("x-forwarded-for");
        if (TimiJava.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) {
            ip = getHeader("X-Forwarded-For");
        }
        if (TimiJava.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) {
            ip = getHeader("X-Real-IP");
        }
        if (TimiJava.isEmpty(ip) || "unknown".equalsIgnoreCase(ip)) {
            ip = getRequest().getRemoteAddr();
        }
        return "0:0:0:0:0:0:0:1".equals(ip) ? "127.0.0.1" : ip;
    }

    public static boolean isLocalIP() {
        String remote = getRequest().getRemoteAddr();
        boolean remoteLocal = remote != null && (remote.startsWith("127") || "0:0:0:0:0:0:0:1".equals(remote));
        // Both the socket peer and the resolved IP must be loopback. A local proxy relaying a
        // remote client's X-Forwarded-For has a local peer but a non-local resolved IP, so the
        // result is false.
        return remoteLocal && getRequestIP().startsWith("127");
    }

    public static RequestRange getRequestRange(long total) throws IOException {
        HttpServletResponse resp = getResponse();
        String range = getHeader("Range");
        if (TimiJava.isEmpty(range)) {
            return null;
        }
        range = range.trim();
        if (!range.startsWith("bytes=")) {
            return null;
        }
        String rangeValue = range.substring("bytes=".length()).trim();
        int separatorIndex = rangeValue.indexOf('-');
        // Only a comma after the dash is looked for, so "0-1,5-9" is refused as a multi-range
        // request.
        if (separatorIndex < 0 || rangeValue.indexOf(',', separatorIndex + 1) != -1) {
            // 拒绝缺少分隔符或多段的 bytes 范围
            resp.setHeader("Content-Range", "bytes */" + total);
            resp.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
            return null;
        }
        String startText = rangeValue.substring(0, separatorIndex).trim();
        String endText = rangeValue.substring(separatorIndex + 1).trim();
        // An empty or negative-length resource cannot satisfy any range, so it is refused after
        // the syntax check.
        if (total <= 0) {
            resp.setHeader("Content-Range", "bytes */" + total);
            resp.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
            return null;
        }
        long start;
        long end;
        try {
            if (TimiJava.isEmpty(startText)) {
                if (TimiJava.isEmpty(endText)) {
                    resp.setHeader("Content-Range", "bytes */" + total);
                    resp.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                    return null;
                }
                long suffixLength = Long.parseLong(endText);
                if (suffixLength <= 0) {
                    resp.setHeader("Content-Range", "bytes */" + total);
                    resp.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                    return null;
                }
                // A suffix longer than the resource is clamped, so "bytes=-5000" with total 1000
                // yields 0..999.
                start = Math.max(0L, total - suffixLength);
                end = total - 1;
            } else {
                start = Long.parseLong(startText);
                // An end past the resource is clipped to total-1, so "bytes=900-2000" with total
                // 1000 becomes 900..999.
                end = TimiJava.isEmpty(endText) ? total - 1 : Math.min(Long.parseLong(endText), total - 1);
            }
        } catch (NumberFormatException ignored) {
            resp.setHeader("Content-Range", "bytes */" + total);
            resp.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
            return null;
        }
        // Because end is clipped, a start at or past total shows up as end < start. For example,
        // "bytes=1000-" with total 1000 gives start 1000 and end 999, which is answered with 416.
        if (start < 0 || total <= end || end < start) {
            resp.setHeader("Content-Range", "bytes */" + total);
            resp.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
            return null;
        }
        return new RequestRange(start, end, total);
    }

    /**
     * Each readable source property with a non-null value is set on the same-named writable target
     * property, so nulls never overwrite target values. The read-only "class" property that
     * BeanWrapper reports is skipped by the writability check.
     */
    public static void copyPropertiesNotNull(Object source, Object target) {
        BeanWrapper srcBean = new BeanWrapperImpl(source);
        BeanWrapper targetBean = new BeanWrapperImpl(target);
        for (PropertyDescriptor pd : srcBean.getPropertyDescriptors()) {
            String propertyName = pd.getName();
            Object srcValue = srcBean.getPropertyValue(propertyName);
            if (srcValue != null && targetBean.isWritableProperty(propertyName)) {
                targetBean.setPropertyValue(propertyName, srcValue);
            }
        }
    }

    public static void responseRangeStream(InputStream stream, long total) throws IOException {
        HttpServletResponse resp = getResponse();
        RequestRange range = getRequestRange(total);
        // Null range plus a committed response means getRequestRange has already sent 416, so
        // nothing more may be written.
        if (range == null && resp.isCommitted()) {
            return;
        }
        if (range == null) {
            resp.setContentLengthLong(total);
            resp.setStatus(HttpServletResponse.SC_OK);
            IO.toOutputStream(stream, resp.getOutputStream());
        } else {
            // A satisfiable range is answered with 206 and a "bytes start-end/total" header, such
            // as "bytes 800-999/1000".
            resp.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
            resp.setHeader("Content-Range", "bytes %s-%s/%s".formatted(
                    range.getStart(),
                    range.getEnd(),
                    range.getTotal()
            ));
            resp.setContentLengthLong(range.getLength());
            IO.toOutputStream(stream, resp.getOutputStream(), range.getStart(), range.getEnd());
            resp.flushBuffer();
        }
    }
}
