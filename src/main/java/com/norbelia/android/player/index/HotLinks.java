/*
 * Keeps a static table of hot links as three parallel arrays that share one index: drawable
 * thumbnails, URLs and titles. load fills the URLs and titles from string-array resources, pads
 * them to the thumbnail count, and then removes entries according to AppVersion checks, so the
 * count and the indexes can shrink during load. Until load runs, urls and titles are null, so
 * getUrl returns null and getTitle returns an empty string, while count already reports the full
 * thumbnail table.
 */
package com.norbelia.android.player.index;

import android.content.Context;
import android.net.Uri;

import com.norbelia.android.player.app.AppVersion;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.appmanager.AppManager;
import com.norbelia.android.player.media.TLog;

public final class HotLinks 
{  
    /**
     * The order here fixes each link's index, and the url and title resources are paired with it
     * by position.
     */
    private static int[] thumbs = 
        {
            R.drawable.tp_hot_app_himarket, 
            R.drawable.tp_hot_app_more,
            R.drawable.tp_hot_site_youku, 
            R.drawable.tp_hot_site_tudou, 
            R.drawable.tp_hot_site_cntv, 
            R.drawable.tp_hot_site_qiyi, 
            R.drawable.tp_hot_site_letv, 
            R.drawable.tp_hot_site_qqlive, 
            R.drawable.tp_hot_site_sohutv,
            R.drawable.tp_hot_site_ifengtv, 
            R.drawable.tp_hot_site_ku6            
        };
    
    private static String[] urls = null;    
    private static String[] titles = null;    
    /**
     * Returned by getThumb for any index outside the table.
     */
    private static final int defaultThumb = R.drawable.transparent;    

    /**
     * Set only at the very end of load, so an exception thrown earlier lets a later call try
     * again.
     */
    private static boolean loaded = false;
    
    public static int count() {        
        return (null != thumbs) ? thumbs.length : 0;    
    }
    
    /**
     * Runs once per process; later calls return at once because loaded stays true. Short url or
     * title arrays are padded to thumbs.length so eliminate, which refuses mismatched lengths,
     * can act. Arrays longer than thumbs are kept as they are, and eliminate then makes no
     * removals.
     */
    public static void load(Context context) {
        
        if(null == context || loaded) return;
        
        urls = context.getResources().getStringArray(R.array.tp_hot_link_url_entries);
        // A missing url array is replaced by one default URL for each thumbnail.
        if(null == urls) 
        {
            TLog.warn("HotLinkSet", "load() url failed, so set mHotLinkUrls[all]=http://www.youku.com");

            urls = new String[thumbs.length];
            for(int i=0; i<urls.length; ++i)
                urls[i] = "http://www.youku.com";  
        }
        else if(urls.length < thumbs.length)
        {
            TLog.warn("HotLinkSet", "load() urls(" + urls.length 
                                         + ") less than thumbs (" + thumbs.length + ")");

            // For example, 9 urls for 11 thumbs keeps urls[0..8] and fills slots 9 and 10 with the
            // default URL.
            String[] urlsNew = new String[thumbs.length];
            
            for(int i=0; i<urls.length; ++i) 
                urlsNew[i] = urls[i];   

            TLog.warn("HotLinkSet", "load() set default for mHotLinkUrls[" 
                    + urls.length + ".." + (thumbs.length - 1) + "]=http://www.youku.com");
            for(int i=urls.length; i<thumbs.length; ++i)
                urlsNew[i] = "http://www.youku.com"; 

            urls = urlsNew; 
        }
        
        titles = context.getResources().getStringArray(R.array.tp_hot_link_title_entries);
        if(null == titles) 
        {
            TLog.warn("HotLinkSet", "load() title failed, so set mHotLinkTitles[all]=(\"\")");
        }        
        
        if(null == titles) 
        {
            TLog.warn("HotLinkSet", "load() url failed");

            titles = new String[thumbs.length];
            for(int i=0; i<titles.length; ++i)
                titles[i] = "";  
        }
        else if(titles.length < thumbs.length)
        {
            TLog.warn("HotLinkSet", "load() titles(" + titles.length 
                    + ") less than thumbs (" + thumbs.length + ")");      

            // Titles are padded the same way, with empty strings in the added slots.
            String[] titlesNew = new String[thumbs.length];    
            for(int i=0; i<titles.length; ++i) 
                titlesNew[i] = titles[i];   

            TLog.warn("HotLinkSet", "load() set default for  for mHotLinkTitles[" 
                    + titles.length + ".." + (thumbs.length - 1) + "]=(\"\")");
            for(int i=titles.length; i<thumbs.length; ++i)
                titlesNew[i] = ""; 
            
            titles = titlesNew;             
        }
        
        {
            // Each removal shifts every later entry down one index, so indexes are stable only
            // after load finishes.
            if(false == AppVersion.isMarketFirstLaunch())
                eliminate(R.drawable.tp_hot_app_himarket);
            
            if(AppVersion.isGfan())
                eliminate(R.drawable.tp_hot_site_letv);
            
            if(AppVersion.isAnzhi()) 
                eliminate(R.drawable.tp_hot_app_more);
            
            if(AppVersion.isYingYongHui()) 
                eliminate(R.drawable.tp_hot_site_cntv);                    
        }
        
        String str = ""; //Note: for debugging only
        for(int i=0; i<urls.length; ++i)
            str += (((str.length() > 0) ? ", " : "")  + urls[i]);
        
        str = "";
        for(int i=0; i<titles.length; ++i)
            str += (((str.length() > 0) ? ", " : "")  + titles[i]);
        
        loaded = true;
    }      

    public static boolean isValidIndex(int index)
    {        
        if(null == thumbs) return false;
        if(index < 0 || index >= thumbs.length) return false;
        return true;
    }    
    
    /**
     * True only for the slot that holds the first thumbnail of the initial table; getUrl may take
     * that slot's URL from AppManager instead of urls.
     */
    public static boolean isDefaultThumb(int index) 
    {       
        if(null == thumbs) return false;
        if(index < 0 || index >= thumbs.length) return false;
        if(R.drawable.tp_hot_app_himarket == thumbs[index]) return true;
        return false;        
    }    
    
    /**
     * Returns the hash of the title alone, so two links with the same title get the same value.
     */
    public static int hashCodeOf(int index) 
    {
        String key = getThumb(index) + getTitle(index) + getUrl(index);
        String str = getTitle(index);        
                
        if(null == key || 0 == key.length()) return -1;
        return str.hashCode();
    }

    public static String getTitle(int index) 
    {
        String str = "";
        if(null == titles) return str;
        if(index < 0 || index >= titles.length) return str;
        if(null == titles[index]) return str;
        return titles[index];
    }
    
    public static int getThumb(int index) 
    { 
        int thumb = defaultThumb;
        if(null == thumbs) return thumb;
        if(index < 0 || index >= thumbs.length) return thumb;
        return thumbs[index];
    }
    
    /**
     * While AppVersion reports a market first launch, the default-thumb slot gets its URL from
     * AppManager, and every other slot reads urls. An out-of-range index, or a call before load,
     * returns null.
     */
    public static String getUrl(int index)
    {       
        String url = null;
        if(null == urls) return url;
        if(index < 0 || index >= urls.length) return url;        
        
        if(AppVersion.isMarketFirstLaunch() && isDefaultThumb(index))
        {
            AppManager.getInstance();
            url = AppManager.getHiapkUrl();
        }
        else if(index >= 0 && index < urls.length)
        {
            url = urls[index];
        }
        return url;
    }
    
    /**
     * Returns null when getUrl has none; otherwise the string goes to Uri.parse, which does not
     * validate it.
     */
    public static Uri getUri(int index) 
    {
        String url = getUrl(index);
        if(null == url) return null;
        
        return Uri.parse(url);
    }        

    //removes the hot link with the given thumb
    private static boolean eliminate(int thumbRes)
    {
        boolean eliminated = false;
        
        if(null == thumbs || null == urls || null == titles) 
        {
            TLog.warn("HotLinkSet", "eliminate(" + thumbRes + ") failed: null array");
            return eliminated;
        }
        
        if(thumbs.length != urls.length || thumbs.length != titles.length)
        {
            TLog.warn("HotLinkSet", "eliminate(" + thumbRes + ") failed: size not match (" 
                 + thumbs.length + ", " + urls.length 
                 + ", " + titles.length 
                 + ")");
            return eliminated;
        }
        
        int at = -1;
        for(int i=0; i<thumbs.length; ++i) 
        {
            if(thumbRes != thumbs[i]) continue;
            at = i;
            break;
        }
        
        if(at < 0) 
        {
            TLog.warn("HotLinkSet", "eliminate(" + thumbRes + ") failed: not found");
            return eliminated;
        }
        
        // For example, removing index 2 of 11 copies indexes 0, 1 and 3..10 into new arrays of 10
        // slots, so the former index 3 becomes 2.
        int  countOld = thumbs.length;  
        int countNew = thumbs.length - 1;
       
        int[] thumbsNew = new int[countNew];
        String[] urlsNew = new String[countNew];
        String[] titlesNew = new String[countNew]; 
        
        int countItem = 0;
        for(int i=0; i<countOld; ++i) 
        {
            if(at == i) continue;
            
            thumbsNew[countItem] = thumbs[i];
            urlsNew[countItem] = urls[i];
            titlesNew[countItem] = titles[i];
            ++countItem;
        }
                
        thumbs = thumbsNew;
        urls = urlsNew;
        titles = titlesNew;
        eliminated = true;
        
        return eliminated;
    }    
}
