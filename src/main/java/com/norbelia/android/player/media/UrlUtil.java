/*
 * Static helpers that classify media URLs and turn them into comparable keys. getSiteType and
 * getSiteTypeAlt map a URL to a site/stream type string. trimUrlByType cuts a URL down according
 * to such a type, cleanUrl also strips the host, and getUrlHash hashes that result, so URLs that
 * differ only in host and, for most types, query get the same hash. getFileName reuses the same
 * trimming. getRedirectedUrl does network I/O and blocks up to its connect and read timeouts, so
 * it must not run on the Android main thread.
 */
package com.norbelia.android.player.media;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UrlUtil
{
    
    /*
     * Opens an HTTP URL and returns the URL it finally resolves to; returns null if the host is
     * unknown and the given URL on any other failure.
     */
    public static String getRedirectedUrl(String url)
    {
        // Starts as the input, so non-http URLs and every failure other than an unknown host
        // return it unchanged.
        String encodeUri = url;
        try
        {
            TLog.verbose("<UrlUtil>", "getRedirectedUrl()...");
            // A malformed string throws MalformedURLException here, and the generic catch then
            // returns the input.
            URL cUrl = new URL(encodeUri);
            String cProtocol = cUrl.getProtocol();
            // Only plain http is resolved; https and other schemes skip the network and return the
            // input.
            if ("HTTP".equalsIgnoreCase(cProtocol) == true) //$NON-NLS-1$
            {
                HttpURLConnection urlConnection = (HttpURLConnection)cUrl.openConnection();
                try
                {
                TLog.verbose("<UrlUtil>", "openConnection() OK"); //$NON-NLS-1$
                // Both the connect and the read phase are bounded to 2 s.
                urlConnection.setConnectTimeout(2000);
                urlConnection.setReadTimeout(2000);
                TLog.verbose("<UrlUtil>", "setConnectTimeout OK"); //$NON-NLS-1$
                String userAgent = "Lavf52.104.0 Mozilla/5.0 (iPad; U; CPU OS 3_2 like Mac OS X; en-us) AppleWebKit/531.21.10 (KHTML, like Gecko) Version/4.0.4 Mobile/7B334b Safari/531.21.10"; //$NON-NLS-1$
                urlConnection.addRequestProperty("User-Agent", userAgent); //$NON-NLS-1$
                TLog.verbose("<UrlUtil>", "addRequestProperty OK"); //$NON-NLS-1$
                TLog.verbose("<UrlUtil>",
                        "getRequestProperties is: " + urlConnection.getRequestProperties());
                
                urlConnection.connect();
                TLog.verbose("<UrlUtil>", "connect OK"); //$NON-NLS-1$
                
                int responseCode = urlConnection.getResponseCode();
                TLog.verbose("<UrlUtil>", "getResponseCode is " + responseCode);
                // Any code below 400, 3xx included, counts as success. If HttpURLConnection
                // followed a 302 to a 200 on the same protocol, getURL then gives the redirected
                // address. A redirect to a different protocol is not followed, so the code stays
                // 3xx and getURL stays the original.
                if (responseCode < 400)
                {
                    // The stream is obtained but not read; the disconnect calls release the
                    // connection.
                    urlConnection.getInputStream();
                    TLog.verbose("<UrlUtil>", "getInputStream OK"); //$NON-NLS-1$
                    URL url2 = urlConnection.getURL();
                    TLog.verbose("<UrlUtil>", "getURL OK"); //$NON-NLS-1$
                    urlConnection.disconnect();
                    TLog.verbose("<UrlUtil>", "disconnect OK"); //$NON-NLS-1$
                    if (url2 != null)
                    {
                        String url2String = url2.toString();
                        // Only a non-empty address replaces the input.
                        if (url2String != null && url2String.length() > 0)
                        {
                            encodeUri = url2.toString();
                            TLog.verbose("<UrlUtil>", "redirect uri: " + encodeUri);
                        }
                    }
                }
                else
                {
                    // For 4xx and 5xx responses the input URL is returned unchanged.
                    urlConnection.disconnect();
                    TLog.verbose("<UrlUtil>", "disconnect() OK");
                }
                }
                finally
                {
                    // Runs on every path, including when connect or getResponseCode throws, so the
                    // connection is always released.
                    urlConnection.disconnect();
                }
            }
        }
        catch (UnknownHostException e)
        {
            // null marks a host that could not be resolved, so callers can tell it apart from
            // timeouts and other errors, which return the input.
            encodeUri = null;
            TLog.warn("<UrlUtil>", "getRedirectedUrl()/" + e.toString());
        }
        catch (Exception e)
        {
            TLog.warn("<UrlUtil>", "getRedirectedUrl()/" + e.toString());
        }
        return encodeUri;
    }
    
    public static boolean isM3u8Stream(String mediaType, String mediaUrl)
    {
        boolean result = true;
        
        // A non-empty type decides alone: the result is true only if the type contains "m3u8". So
        // "video/mp4" gives false even for a URL ending in .m3u8.
        if (mediaType == null || mediaType.length() == 0)
        {
            if (mediaUrl != null && mediaUrl.length() > 0 && mediaUrl.startsWith("http://")
                    && (mediaUrl.indexOf(".m3u") > 0 || mediaUrl.indexOf("rtencode_stream") > 0
                            || mediaUrl.indexOf("rtencode_m3u") > 0
                            || (mediaUrl.indexOf(".letv?") > 0 && mediaUrl
                                    .indexOf("video_type=flv") > 0) || (mediaUrl.indexOf("ku6.com/") > 0 && mediaUrl
                            .indexOf("stype=m3u8") > 0)))
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }
        else if (mediaType.indexOf("m3u8") >= 0)
        {
            result = true;
        }
        else
        {
            result = false;
        }
        
        return result;
    }
    
    /*
     * Returns the host part of a URL, e.g. http://host.example/?p=a&q=b -> host.example
     */
    public static String getHost(String url)
    {
        String host = "";
        if (url == null || url.length() == 0)
        {
            return host;
        }
        
        int schemePos = url.indexOf("://");
        if (schemePos > 0)
        {
            // Replacing the separator hides its slashes, so indexOf("/") finds the end of the
            // host. Both strings have three characters, so schemePos still points at the same
            // place.
            url = url.replace("://", ":##");
            int slashPos = url.indexOf("/");
            if (slashPos > 0 && slashPos > schemePos + 3)
            {
                host = url.substring(schemePos + 3, slashPos);
            }
        }
        return host;
    }
    
    /**
     * Cuts a URL down to the part that identifies the media for the given type string. Null or
     * empty input is returned as is. An unknown or null type only loses its query.
     */
    public static String trimUrlByType(String url, String type)
    {
        int id;
        if (url == null || url.length() <= 0)
        {
            return url;
        }
        
        if ("tudou/ipad/m3u8".equals(type))
        {
            // For this type the URL is cut right after the first .f4v, else .flv, else .mp4, which
            // also drops any query. For example, a .flv at index 20 keeps characters 0 to 23. With
            // none of these, or one at index 0, the URL stays whole, query included.
            id = url.indexOf(".f4v");
            if (id < 0)
            {
                id = url.indexOf(".flv");
            }
            if (id < 0)
            {
                id = url.indexOf(".mp4");
            }
            if (id > 0)
            {
                url = url.substring(0, id + 4);
            }
        }
        else
        {
            if ("yinyuetai/ipad/flv".equals(type))
            {
                id = url.indexOf("hc.yinyuetai.com");
                if (id > 0 && id < url.length())
                {
                    // Everything before the host marker, scheme included, is dropped and "http:"
                    // is put directly in front, so the result has no // after the colon.
                    url = "http:" + url.substring(id);
                }
            }
            else if ("youku/3g/3gp".equals(type) || "youku/3g/mp4".equals(type)
                    || "ku6/ipad/m3u8".equals(type))
            {
                id = url.lastIndexOf('/');
                if (id > 0)
                {
                    url = url.substring(id);
                }
            }
            else if ("qq/ipad/mp4".equals(type) || "qq/ipad/flv".equals(type)
                    || "qq/ipad/m3u8".equals(type))
            {
                id = url.indexOf("qq.com/");
                if (id > 0 && id < url.length())
                {
                    // Same rewrite as above, starting at the first host marker for these three
                    // types.
                    url = "http:" + url.substring(id);
                }
            }
            
            // Every type except the one in the first branch reaches this cut. One type cuts at the
            // first ?, all others at the last ?, so a URL with two ? gives different results. A ?
            // at index 0 is kept.
            if ("letv/ipad/m3u8".equals(type))
            {
                id = url.indexOf('?');
            }
            else
            {
                id = url.lastIndexOf('?');
            }
            if (id > 0)
            {
                url = url.substring(0, id);
            }
        }
        return url;
    }
    
    /**
     * Hashes the cleaned URL, so two URLs that clean to the same string always share a hash; a
     * null URL gives 0.
     */
    public static int getUrlHash(String url, String type)
    {
        url = cleanUrl(url, type);
        int urlHash = (url == null) ? 0 : url.hashCode();
        return urlHash;
    }
    
    public static String getFileExtension(String url)
    {
        String ext = "";
        
        if (url != null && url.length() > 0)
        {
            int pos;
            pos = url.lastIndexOf('?');
            if (pos > 0)
            {
                url = url.substring(0, pos);
            }
            pos = url.lastIndexOf('/');
            if (pos >= 0)
            {
                url = url.substring(pos + 1);
            }
            if (url.length() > 0)
            {
                pos = url.lastIndexOf('.');
                if (pos >= 0)
                {
                    ext = url.substring(pos + 1);
                }
            }
        }
        return ext;
    }
    
    /**
     * -1 stands for null or non-numeric input, so a literal "-1" cannot be told apart. Digits
     * beyond int range pass isInteger but also yield -1.
     */
    public static int parseIntSafe(String text)
    {
        try
        {
            // The null check must come first because Pattern.matcher throws NullPointerException
            // on null. isInteger then rejects strings such as "12a" or "+5" before parseInt sees
            // them.
            return (text == null || isInteger(text) == false) ? -1 : Integer.parseInt(text);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }
    
    public static String cleanUrl(String url, String type)
    {
        if (url == null || url.length() <= 0)
        {
            return url;
        }
        
        String trimUrl = trimUrlByType(url, type);
        if (trimUrl != null && trimUrl.length() > 0)
        {
            // the host is taken from the original URL, not the trimmed one
            String host = getHost(url);
            if (host != null && host.length() > 0)
            {
                // String.replace removes every occurrence of the host string, not only the one
                // after the scheme.
                url = trimUrl.replace(host, "");
            }
            else
            {
                url = trimUrl;
            }
            if (url != null && url.length() > 0)
            {
                url = url.replace(":///", ":");
            }
        }
        else
        {
            url = trimUrl;
        }
        return url;
    }
    
    /**
     * Returns the last path segment of the URL trimmed by type, without its query.
     */
    public static String getFileName(String url, String type)
    {
        if (url == null || url.length() == 0)
        {
            return "";
        }
        String trimUrl = trimUrlByType(url, type);
        String title;
        if (trimUrl != null && trimUrl.length() != 0)
        {
            if (trimUrl.lastIndexOf("/") < trimUrl.lastIndexOf("?"))
            {
                title =
                        trimUrl.substring(trimUrl.lastIndexOf("/") + 1, trimUrl.lastIndexOf("?"));
            }
            else
            {
                title = trimUrl.substring(trimUrl.lastIndexOf("/") + 1, trimUrl.length());
            }
        }
        else
        {
            title = "";
        }
        return title;
    }
    
    /**
     * Accepts an optional leading minus followed by one or more digits 0-9 and nothing else, so
     * "", "+5" and "1.0" fail. A null argument throws NullPointerException. The pattern is
     * compiled on every call.
     */
    public static boolean isInteger(String text)
    {
        Pattern pattern = Pattern.compile("^-?\\d+$");
        Matcher matcher = pattern.matcher(text);
        return matcher.matches();
    }
    
    /*
     * Guesses the site and stream type of a URL; null if none matches.
     */
    public static String getSiteType(String url)
    {
        String siteType;
        if ((url == null) || (url.length() == 0))
        {
            siteType = null;
        }
        else if ((url.indexOf("v.youku.com/") > 0) && (url.indexOf(".m3u8") > 0))
        {
            siteType = "youku/ipad/m3u8";
        }
        else if ((url.indexOf("/youku/") > 0) && (url.indexOf(".3gp") > 0))
        {
            siteType = "youku/3g/3gp";
        }
        else if ((url.indexOf("/youku/") > 0) && (url.indexOf(".mp4") > 0))
        {
            siteType = "youku/3g/mp4";
        }
        else if ((url.indexOf("/rtencode_stream") > 0) || (url.indexOf("/rtencode_m3u8") > 0))
        {
            siteType = "tudou/ipad/m3u8";
        }
        else if ((url.indexOf(":80/work/") > 0) && (url.indexOf(".mp4") > 0))
        {
            siteType = "tudou/3g/mp4";
        }
        else if (url.indexOf("tv.sohu.com/live") > 0)
        {
            siteType = "sohu_tv/ipad/m3u8";
        }
        else if ((url.indexOf("hot.vrs.sohu.com/") > 0) && (url.indexOf(".m3u8") > 0))
        {
            siteType = "sohu/ipad/m3u8";
        }
        else if ((url.indexOf("videos/tv") > 0) && (url.indexOf(".mp4?key=") > 0))
        {
            siteType = "qiyi/ipad/mp4";
        }
        else if ((url.indexOf("video.qiyi.com/") > 0) && (url.indexOf(".m3u8") > 0))
        {
            siteType = "qiyi/ipad/m3u8";
        }
        else if ((url.indexOf("ku6.com/") > 0) && (url.indexOf(".m3u8") > 0))
        {
            siteType = "ku6/ipad/m3u8";
        }
        else if ((url.indexOf("letv.com/") > 0) && (url.indexOf(".m3u8") > 0))
        {
            siteType = "letv/ipad/m3u8";
        }
        else if ((url.indexOf("letv") > 0) && (url.indexOf("vtype=m3u8") > 0))
        {
            siteType = "letv/ipad/m3u8";
        }
        else if (url.indexOf("56.com/m3u8/") > 0)
        {
            siteType = "56/ipad/m3u8";
        }
        else if ((url.indexOf("netease.com/") > 0) && (url.indexOf(".m3u8") > 0))
        {
            siteType = "163/ipad/m3u8";
        }
        else if ((url.indexOf("m1905.com") > 0) && (url.indexOf(".m3u8") > 0))
        {
            siteType = "m1905/ipad/m3u8";
        }
        else if ((url.indexOf("t.live.cntv.cn/") > 0) && (url.indexOf(".m3u8") > 0))
        {
            siteType = "cntv/ipad/m3u8";
        }
        else if (url.indexOf("vdn.apps.cntv.cn/api/getLiveUrlCommonRedirectApi.do") > 0)
        {
            siteType = "cntv/ipad/m3u8";
        }
        else if ((url.indexOf("doplive.com.cn/") > 0) && (url.indexOf(".m3u8") > 0))
        {
            siteType = "doplive/3g/m3u8";
        }
        else if ((url.indexOf("zg.v.qq.com/") > 0) || (url.indexOf(":1863/") > 0))
        {
            siteType = "qq/ipad/m3u8";
        }
        else if ((url.indexOf("qq.com/") > 0) && (url.indexOf(".mp4") > 0))
        {
            siteType = "qq/ipad/mp4";
        }
        else if ((url.indexOf("qq.com/") > 0) && (url.indexOf(".flv") > 0))
        {
            siteType = "qq/ipad/flv";
        }
        else if ((url.indexOf("hc.yinyuetai.com/") > 0) && (url.indexOf(".flv") > 0))
        {
            siteType = "yinyuetai/ipad/flv";
        }
        else if ((url.indexOf("ifeng.com/") > 0) && (url.indexOf(".mp4") > 0))
        {
            siteType = "ifeng/ipad/mp4";
        }
        else if ((url.indexOf("/live/iphone/zxt/") > 0) && (url.indexOf(".m3u8") > 0))
        {
            siteType = "ifeng_tv/ipad/m3u8";
        }
        else if ((url.indexOf("ku6.com/") > 0) && (url.indexOf(".mp4") > 0))
        {
            siteType = "huanqiu/ipad/mp4";
        }
        else if ((url.indexOf("ilive.v.iask.com/") > 0) && (url.indexOf(".m3u8") > 0))
        {
            siteType = "sina_tv/ipad/m3u8";
        }
        else if (url.indexOf("v.iask.com/v_play_ipad.php") > 0)
        {
            siteType = "sina/ipad/mp4";
        }
        else if ((url.indexOf("ng?s=") > 0) && (url.indexOf(".mp4&br=") > 0))
        {
            siteType = "letv/ipad/mp4";
        }
        else if ((url.indexOf("mp4?crypt=") > 0) && (url.indexOf("vtype=mp4") > 0))
        {
            siteType = "letv/3g/mp4";
        }
        else if ((url.indexOf("/mtk/") > 0) && (url.indexOf(".3gp") > 0))
        {
            siteType = "wdt/3g/3gp";
        }
        else if (url.endsWith(".m3u8") && (url.indexOf("web-play.pptv.com/") > 0))
        {
            siteType = "pptv_tv/ipad/m3u8";
        }
        else if (url.endsWith(".m3u") && (url.indexOf(":82/") > 0))
        {
            siteType = "pptv/ipad/m3u8";
        }
        else
        {
            siteType = null;
        }
        return siteType;
    }
    
    public static boolean isM3u8SiteType(String siteType)
    {
        // True for exactly seven type strings. null and every other string give false, including
        // several other m3u8 types that getSiteType returns, so this is not a test for "m3u8" in
        // the name.
        return "cntv/ipad/m3u8".equals(siteType) || "doplive/3g/m3u8".equals(siteType)
                || "qq/ipad/m3u8".equals(siteType) || "ifeng_tv/ipad/m3u8".equals(siteType)
                || "sohu_tv/ipad/m3u8".equals(siteType) || "sina_tv/ipad/m3u8".equals(siteType)
                || "pptv_tv/ipad/m3u8".equals(siteType);
    }
    
    /*
     * Variant of getSiteType() with different matching rules; null if none matches.
     */
    public static String getSiteTypeAlt(String url)
    {
        String siteType;
        if (url == null || url.length() == 0)
        {
            siteType = null;
        }
        else if (url.indexOf("v.youku.com/") > 0 && url.indexOf(".m3u8") > 0)
        {
            siteType = "youku/ipad/m3u8";
        }
        else if (url.indexOf("/youku/") > 0 && url.indexOf(".3gp") > 0)
        {
            siteType = "youku/3g/3gp";
        }
        else if (url.indexOf("/youku/") > 0 && url.indexOf(".mp4") > 0)
        {
            siteType = "youku/3g/mp4";
        }
        else if (url.indexOf("vr.tudou.com/") > 0 && url.indexOf(".m3u8") > 0)
        {
            siteType = "tudou/ipad/m3u8";
        }
        else if (url.indexOf("/rtencode_stream") > 0 || url.indexOf("/rtencode_m3u8") > 0)
        {
            siteType = "tudou/ipad/m3u8";
        }
        else if (url.indexOf(":80/work/") > 0 && url.indexOf(".mp4") > 0)
        {
            siteType = "tudou/3g/mp4";
        }
        else if (url.indexOf(":8080/playlist/") > 0 && url.indexOf(".m3u8") > 0)
        {
            siteType = "sohu_tv/ipad/m3u8";
        }
        else if (url.indexOf("hot.vrs.sohu.com/") > 0 && url.indexOf(".m3u8") > 0)
        {
            siteType = "sohu/ipad/m3u8";
        }
        else if (url.indexOf("videos/tv") > 0 && url.indexOf(".mp4?key=") > 0)
        {
            siteType = "qiyi/ipad/mp4";
        }
        else if (url.indexOf("video.qiyi.com/") > 0 && url.indexOf(".m3u8") > 0)
        {
            siteType = "qiyi/ipad/m3u8";
        }
        else if (url.indexOf("ku6.com/") > 0 && url.indexOf("stype=m3u8") > 0)
        {
            siteType = "ku6/ipad/m3u8";
        }
        else if (url.indexOf(".letv") > 0 && url.indexOf("video_type=flv") > 0)
        {
            siteType = "letv/ipad/m3u8";
        }
        else if (url.indexOf("letv") > 0 && url.indexOf("vtype=m3u8") > 0)
        {
            siteType = "letv/ipad/m3u8";
        }
        else if (url.indexOf("56.com/m3u8_ipad/") > 0 && url.indexOf(".m3u8") > 0)
        {
            siteType = "56/ipad/m3u8";
        }
        else if (url.indexOf("56.com/") > 0 && url.indexOf(".mp4") > 0)
        {
            siteType = "56/ipad/mp4";
        }
        else if (url.indexOf("netease.com/") > 0 && url.indexOf(".m3u8") > 0)
        {
            siteType = "163/ipad/m3u8";
        }
        else if (url.indexOf("m1905.com") > 0 && url.indexOf(".m3u8") > 0)
        {
            siteType = "m1905/ipad/m3u8";
        }
        else if (url.indexOf("t.live.cntv.cn/") > 0 && url.indexOf(".m3u8") > 0)
        {
            siteType = "cntv/ipad/m3u8";
        }
        else if (url.indexOf("doplive.com.cn/") > 0 && url.indexOf(".m3u8") > 0)
        {
            siteType = "doplive/3g/m3u8";
        }
        else if (url.indexOf("zg.v.qq.com/") > 0 || url.indexOf(":1863/") > 0)
        {
            siteType = "qq/ipad/m3u8";
        }
        else if (url.indexOf("qq.com/") > 0 && url.indexOf(".mp4") > 0)
        {
            siteType = "qq/ipad/mp4";
        }
        else if (url.indexOf("qq.com/") > 0 && url.indexOf(".flv") > 0)
        {
            siteType = "qq/ipad/flv";
        }
        else if (url.indexOf("hc.yinyuetai.com/") > 0 && url.indexOf(".flv") > 0)
        {
            siteType = "yinyuetai/ipad/flv";
        }
        else if (url.indexOf("ifeng.com/") > 0 && url.indexOf(".mp4") > 0)
        {
            siteType = "ifeng/ipad/mp4";
        }
        else if (url.indexOf("/live/iphone/zxt/") > 0 && url.indexOf(".m3u8") > 0)
        {
            siteType = "ifeng_tv/ipad/m3u8";
        }
        else if (url.indexOf("/mp4/") > 0 && url.indexOf(".mp4?vid=") > 0)
        {
            siteType = "huanqiu/ipad/mp4";
        }
        else if (url.indexOf("ilive.v.iask.com/") > 0 && url.indexOf(".m3u8") > 0)
        {
            siteType = "sina_tv/ipad/m3u8";
        }
        else if (url.indexOf("v.iask.com/") > 0)
        {
            siteType = "sina/ipad/mp4";
        }
        else if (url.indexOf("mp4?crypt=") > 0 && url.indexOf("vtype=mp4") > 0)
        {
            siteType = "letv/3g/mp4";
        }
        else if (url.indexOf("/mtk/") > 0 && url.indexOf(".3gp") > 0)
        {
            siteType = "wdt/3g/3gp";
        }
        else if (url.endsWith(".m3u8") && url.indexOf("web-play.pptv.com/") > 0)
        {
            siteType = "pptv_tv/ipad/m3u8";
        }
        else if (url.endsWith(".m3u") && url.indexOf(":82/") > 0)
        {
            siteType = "pptv/ipad/m3u8";
        }
        else
        {
            siteType = null;
        }
        return siteType;
    }
    
}
