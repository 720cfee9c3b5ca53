/*
 * Builds one shared two-way table between MIME types and lower-cased file extensions, filled by a
 * fixed list of registrations on the first getInstance call. Each type keeps the first extension
 * registered for it, while each extension keeps the last type registered. Lookups by extension
 * ignore case, and the extension list comes back sorted case-insensitively.
 */
package com.norbelia.android.player.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 基于扩展名文件类型扫描的媒体文件类型管理类<br>
 * 以文件扩展名为数据结构元素的注册与管理类
 * */
public final class MimeTypeRegistry {
    /**
     * Null until the first getInstance call, then reused for every later call.
     */
    private static MimeTypeRegistry instance;
    /**类型注册表<br>
     * key: MIME类型
     * value: 扩展名
     **/
    private HashMap mimeToExtension;
    /**类型注册表<br>
     * key: 扩展名
     * value: MIME类型
     **/
    private HashMap extensionToMime;

    private MimeTypeRegistry() {
    	mimeToExtension = new HashMap();
    	extensionToMime = new HashMap();
    }

    public static MimeTypeRegistry getInstance() {
        // The instance is assigned before the registrations run, so they fill it in place. Later
        // calls skip this block and return the same object.
        if (instance == null) {
            instance = new MimeTypeRegistry();
            
            instance.register("audio/3gpp", "3gpp");
            instance.register("audio/amr", "amr");
            instance.register("audio/basic", "snd");
            instance.register("audio/midi", "mid");
            // Several extensions may share a type: mimeToExtension keeps only mid for audio/midi,
            // while mid, midi and xmf all map back to audio/midi.
            instance.register("audio/midi", "midi");
            instance.register("audio/midi", "xmf");
            instance.register("audio/mobile-xmf", "mxmf");
            instance.register("audio/mpeg", "mpga");
            instance.register("audio/mpeg", "mpega");
            instance.register("audio/mpeg", "mp2");
            instance.register("audio/mpeg", "mp3");
            instance.register("audio/mpeg", "m4a");
            instance.register("audio/x-aiff", "aiff");
    		instance.register("audio/x-ms-wma", "wma");
			instance.register("audio/x-ms-wax", "wax");
            instance.register("audio/x-pn-realaudio", "ra");
            instance.register("audio/x-pn-realaudio", "rm");
            instance.register("audio/x-pn-realaudio", "ram");
            // Re-registering an extension overwrites its type. ra finally maps to
            // audio/vnd.rn-realaudio, its last registration further down.
            instance.register("audio/x-realaudio", "ra");
            instance.register("audio/x-sd2", "sd2");
            instance.register("audio/x-wav", "wav");
            
            instance.register("video/3gpp", "3gp");
           	instance.register("video/3gpp", "3g2");
           	instance.register("video/dv", "dv");
           	instance.register("video/fli", "fli");
           	instance.register("video/m4v", "m4v");
            instance.register("video/mpeg", "mpeg");
            instance.register("video/mpeg", "mpg");
            instance.register("video/mpeg", "mpe");
            instance.register("video/mp4", "mp4");
    		// Stored as vob, because register lower-cases both arguments.
    		instance.register("video/mpeg", "VOB");
            instance.register("video/quicktime", "qt");
            instance.register("video/quicktime", "mov");
            instance.register("video/vnd.mpegurl", "mxu");
            instance.register("video/x-mng", "mng");
            instance.register("video/x-ms-asf", "asf");
            instance.register("video/x-ms-asf", "asx");
    		instance.register("video/x-ms-wm", "wm");
			instance.register("video/x-ms-wmv", "wmv");
			instance.register("video/x-ms-wmx", "wmx");
			instance.register("video/x-ms-wvx", "wvx");
            instance.register("video/x-msvideo", "avi");
            instance.register("video/x-sgi-movie", "movie");
            instance.register("video/mpeg", "ts");
            instance.register("video/vnd.rn-realmedia", "rmvb");
            // rm was registered earlier as audio/x-pn-realaudio, so after this call
            // getMimeType("rm") returns video/vnd.rn-realmedia.
            instance.register("video/vnd.rn-realmedia", "rm");
            instance.register("video/vnd.rn-realvideo", "rv");
            instance.register("video/x-shockwave-flash", "swf");
            instance.register("video/x-flv", "flv");
            instance.register("video/x-f4v", "f4v");
            instance.register("video/x-flv", "hlv");
            instance.register("video/x-matroska", "mkv");
            instance.register("audio/vnd.rn-realaudio", "ra");
            instance.register("audio/vnd.rn-realaudio", "ram");
            instance.register("audio/vorbis", "ogg");
            instance.register("audio/mp4", "aac");
            instance.register("audio/basic", "au");
            instance.register("audio/flac", "flac"); 
        }

        return instance;
    }

    private void register(String sType, String sExtension) {
        String sMimeType;
        /* make sure the input parameters are lower case */
        sType = sType.toLowerCase();
        sExtension = sExtension.toLowerCase();

        // Reads the extension already stored for this type; null means the type is new.
        sMimeType = (String) this.mimeToExtension.get(sType);
        // keep the first extension registered for a type
        if (sMimeType == null) {
            this.mimeToExtension.put(sType, sExtension);
        }

        // Unconditional put, so the last type registered for an extension wins.
        this.extensionToMime.put(sExtension, sType);
    }

    public final String getMimeType(String sExtension) {
        if (sExtension == null) {
            return null;
        }
        // An empty extension returns null without a lookup.
        if (sExtension.length() <= 0) {
            return null;
        }

        /* make sure the extension is lower case */
        sExtension = sExtension.toLowerCase();

        // Lower-casing matches the keys written by register, so MP3 and mp3 both give audio/mpeg.
        return (String) this.extensionToMime.get(sExtension);
    }

    public final ArrayList getSortedExtensions() {
        // Returns null rather than an empty list when nothing is registered.
        if (this.extensionToMime == null || this.extensionToMime.size() == 0) {
            return null;
        }

        ArrayList entries = new ArrayList();
        Map.Entry mapEntry;
        for (Iterator it = this.extensionToMime.entrySet().iterator(); it.hasNext();) {
            mapEntry = (Map.Entry) it.next();
            String sExt = (String) mapEntry.getKey();
            // Map keys are unique, so each extension appears once in this new list, which the
            // caller may modify.
            if (sExt != null) {
                entries.add(sExt);
            }
        }

        // All keys are already lower case, so this gives the same order as plain compareTo.
        Collections.sort(entries, new CaseInsensitiveComparator(this));
        return entries;
    }
}
