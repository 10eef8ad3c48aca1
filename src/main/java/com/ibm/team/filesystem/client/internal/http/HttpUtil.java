/*
 * Parses parts of HTTP/1.x messages from text: request lines, header fields, comma-separated token
 * lists and slash-separated paths. Character-class fragments are combined into compiled patterns.
 * Each parse method demands a full match, returning null otherwise, before reading groups or
 * splitting. parseHttpHeader trims its value with removeWhiteSpace.
 */
package com.ibm.team.filesystem.client.internal.http;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpUtil {

    /**
     * Printable ASCII from '!' to '~' minus the separator characters, via class intersection.
     */
    protected static final String TOKEN_REGEX = "[!-~&&[^]\\[()<>@,;:\\\\\"/?={}]]";
    protected static final String QUOTED_STRING_REGEX = "\"(["+
        "\t !-~&&[^\"]]|(\\\\\\p{ASCII}))*"+
    "\"";
    protected static final String LWS_REGEX_STR = "[\t ]";

    
    protected static final Pattern PATH_SEPERATOR_REGEX = Pattern.compile("/");
    
    protected static final Pattern TOKEN_LIST_REGEX = Pattern.compile("("        + TOKEN_REGEX + "*(" + LWS_REGEX_STR + "*,"+ LWS_REGEX_STR + "*)*)*");
    protected static final Pattern TOKEN_LIST_SPLIT_REGEX = Pattern.compile("[\t ,]+");

    protected static final Pattern HTTP_REQUEST = Pattern.compile(
            "^" +
                    "(" + TOKEN_REGEX + "+) " +
                    "(\\p{ASCII}*) " +
                    "HTTP/(\\d+)[.](\\d+)" +
                    "$");
    
    protected static final Pattern HEADER_FIELD = Pattern.compile(
            "^" +
            "(" + TOKEN_REGEX + "+)" +
            LWS_REGEX_STR + "*:" + LWS_REGEX_STR + "*" +
            "(.*)" +
            "$", Pattern.DOTALL);

    /**
     * path must be non-empty or charAt throws; "/a/b/" gives ["a","b"] because split drops
     * trailing empty strings.
     */
    public static String[] getPathSegments(String path) {
        if(path.charAt(0) == '/') {
            path = path.substring(1);
        }
        return PATH_SEPERATOR_REGEX.split(path);
    }
    
    /**
     * ",a" matches and splits to ["", "a"], leaving ["a"] after the blank skip below; "" matches
     * too and yields an empty list.
     */
    public static List<String> getTokenList(String str) {
        Matcher matcher = TOKEN_LIST_REGEX.matcher(str);
        if(!matcher.matches())
            return null;
        String tokens[] = TOKEN_LIST_SPLIT_REGEX.split(str);
        List<String> result = new ArrayList<String>(tokens.length);
        for(String t: tokens) {
            if(t.length() == 0)
                continue; // a blank token is possible with crazy input
            result.add(t);
        }
        return result;
    }
    
    /**
     * Trims only spaces and tabs, so "\t x \t" becomes "x"; the right-hand loop cannot pass
     * leftIndex, which is known to hold a non-blank character.
     */
    public static String removeWhiteSpace(String s) {
        char[] chars = s.toCharArray();
        int l = chars.length;
        if(l == 0)  // ""
            return s;
        int leftIndex = 0;
        int rightIndex = chars.length - 1;
        while (chars[leftIndex] == ' ' || chars[leftIndex] == '\t') {
            leftIndex++;
            if(leftIndex == l) // blank line, all whitespace
                return "";
        }
        while (chars[rightIndex] == ' ' || chars[rightIndex] == '\t')
            rightIndex--;
        return s.substring(leftIndex, rightIndex + 1);
    }
    
    /**
     * "Host: x " gives ["Host", "x"]: the pattern consumes the blanks after the colon and
     * removeWhiteSpace drops the trailing one; DOTALL lets the value span line breaks.
     */
    public static String[] parseHttpHeader(String msg) {
        Matcher matcher = HEADER_FIELD.matcher(msg);
        if(!matcher.matches())
            return null;
        String key = matcher.group(1);
        String value = removeWhiteSpace(matcher.group(2));
        
        return new String[] {
            key,
            value
        };
    }
    
    /**
     * "GET /a HTTP/1.1" gives ["GET", "/a", "1", "1"]; the greedy URI group may contain spaces,
     * backing off to the last " HTTP/" before the version.
     */
    public static String[] parseHttpRequest(String msg) {
        Matcher matcher = HTTP_REQUEST.matcher(msg);
        if(!matcher.matches())
            return null;
        String method = matcher.group(1);
        String uri = matcher.group(2);
        String majorVer = matcher.group(3);
        String minorVer = matcher.group(4);
        
        return new String[] { method, uri, majorVer, minorVer };
    }
    
}
