/*
 * Lists every decoder the platform reports as a child of a "Media" Data node, valued with its
 * comma-joined MIME types; the node gets a plain text value instead when no decoder is found.
 */
package com.norbelia.android.player.service.analyzer.probes;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.norbelia.android.player.service.analyzer.Data;

/**
 * The platform's media codecs: one child per decoder, valued with the MIME types it takes.
 */
public final class MediaAnalyzer {

    public Data analyze() {
        Data media = new Data();
        media.setName("Media");
        // ALL_CODECS also includes codecs that are left out of the REGULAR_CODECS list.
        MediaCodecInfo[] codecs = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
        int decoders = 0;
        for (int i = 0; i < codecs.length; i++) {
            // Encoders are skipped, so only decoders are counted.
            if (!codecs[i].isEncoder()) {
                Data child = new Data();
                child.setName(codecs[i].getName());
                child.setValue(String.join(",", codecs[i].getSupportedTypes()));
                media.setValue(child);
                decoders++;
            }
        }
        // Without this marker, a device with no decoders would show an empty node.
        if (decoders == 0) {
            media.setValue("no decoders");
        }
        return media;
    }
}
