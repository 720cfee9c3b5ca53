/*
 * Looks up a row's views once and fills them from a HighlightedTitle on each updateView call. Each
 * text field is rewritten only when the hash of its new text differs from the one stored for that
 * view, so a reused row showing the same item skips setText. A view missing from the inflated
 * layout is null and is simply skipped. Play duration and last-exit text come from a HistoryRecord
 * in HistoryManager's map, with CacheIndex as the fallback for the duration. The HD face bitmap is
 * built on first need and cached in the adapter for all rows.
 */
package com.norbelia.android.player.app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.cache.AppConfig;
import com.norbelia.android.player.index.CacheIndex;
import com.norbelia.android.player.index.HighlightedTitle;
import com.norbelia.android.player.index.HistoryManager;
import com.norbelia.android.player.index.HistoryRecord;
import com.norbelia.android.player.media.FileInfo;
import com.norbelia.android.player.media.TLog;

import java.util.concurrent.ConcurrentHashMap;

public final class MatchViewHolder {
    public final ImageView thumbnail;
    public final ImageView faceThumbnail;
    public final TextView  filename;
    public final TextView  filepath;
    public final TextView  fileFormat;
    public final TextView  fileSize;
    public final TextView  pictureSize;
    public final TextView  bitrate;
    public final TextView  fileTime;
    public final TextView  playDuration;
    public final TextView  lastExit;
    public final TextView  extraView;
    /**
     * Layout this holder was built from; MatchAdapter compares it to decide whether a recycled row
     * can be reused.
     */
    public final int       layoutId;

    final MatchAdapter adapter;

    public MatchViewHolder(final MatchAdapter matchAdapter, final View view, final int layoutId) {
        this.adapter = matchAdapter;
        this.layoutId = layoutId;

        this.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        this.faceThumbnail = (ImageView) view.findViewById(R.id.thumbnail_face);
        this.filename = (TextView) view.findViewById(R.id.filename);
        this.filepath = (TextView) view.findViewById(R.id.filepath);
        this.fileFormat = (TextView) view.findViewById(R.id.info_fileformat);
        this.fileSize = (TextView) view.findViewById(R.id.info_filesize);
        this.pictureSize = (TextView) view.findViewById(R.id.info_pictuire_size);
        this.bitrate = (TextView) view.findViewById(R.id.info_bitrate);
        this.fileTime = (TextView) view.findViewById(R.id.info_filetime);
        this.playDuration = (TextView) view.findViewById(R.id.info_play_duaration);
        this.lastExit = (TextView) view.findViewById(R.id.info_last_exit);

        this.extraView = null;

        // -1 marks that nothing has been written yet; each field later holds the hash, or for
        // duration the millisecond value, last applied to its view.
        this.bitmapHash = -1;
        this.filenameHash = -1;
        this.filepathHash = -1;
        this.formatHash = -1;
        this.sizeHash = -1;
        this.pictureSizeHash = -1;
        this.bitrateHash = -1;
        this.fileTimeHash = -1;
        this.lastDurationMs = -1;
        this.lastExitHash = -1;
    }

    private int  bitmapHash;
    private int  filenameHash;
    private int  filepathHash;
    private int  formatHash;
    private int  sizeHash;
    private int  pictureSizeHash;
    private int  bitrateHash;
    private int  fileTimeHash;
    private long lastDurationMs;

    private int  lastExitHash;

    public final void updateView(final HighlightedTitle highlightedTitleView) {
        if (highlightedTitleView == null) {
            return;
        }

        if (faceThumbnail != null) {
            if (highlightedTitleView.isHighResolution()) {
                // The HD face is built only once per adapter: later HD rows reuse adapter.hdFace,
                // while a failed build leaves it null so the next HD row tries again.
                if (adapter.hdFace == null) {
                    final Bitmap alpha = adapter.createAlphaFace();

                    // The HD tag is decoded from resources once and kept on the adapter.
                    if (adapter.hdTag == null) {
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        adapter.hdTag = BitmapFactory.decodeResource(PlayerLauncher.appContext.getResources(), R.drawable.tp_hd_icon);

                        if (adapter.hdTag == null) {
                            TLog.warn("<MatchAdapter>", "loadHdTag() failed");
                        }
                    }

                    final Bitmap watermark = adapter.hdTag;
                    Bitmap bitmap = null;

                    // Both the blank face and the tag are needed; if either is missing, hdFace
                    // stays null and the view below gets no image.
                    if (alpha != null && watermark != null) {
                        final Bitmap src = alpha;
                        TLog.debug("<ImageUtil>", "createWatermarkBitmap()...");

                        if (src == null) {
                            TLog.debug("<ImageUtil>", "createWatermarkBitmap() failed: invalid src");

                        } else {
                            final int dw = Math.min(AppConfig.thumbWidth, AppConfig.thumbHeight);
                            final int w = src.getWidth();
                            final int h = src.getHeight();
                            final int ww = watermark.getWidth();
                            final int wh = watermark.getHeight();

                            // create a mutable mBitmap
                            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                            // The face is copied into a new ARGB_8888 bitmap of the same size,
                            // because an ALPHA_8 bitmap alone cannot hold the tag's colours.
                            final Canvas canvas = new Canvas(bitmap);

                            // draw mBitmap on canvas
                            canvas.drawBitmap(src, 0, 0, null);
                            // The tag's right edge is aligned to the face's right edge at the top:
                            // a 200-pixel face with a 40-pixel tag puts it at x = 160, y = 0.
                            canvas.drawBitmap(watermark, w - ww, 0, null);
                            canvas.save(Canvas.ALL_SAVE_FLAG);
                            canvas.restore();
                        }

                        adapter.hdFace = bitmap;

                    } else {
                        TLog.warn("<MatchAdapter>", "createHdFace()/Failed");
                    }

                    if (adapter.hdFace == null) {
                        TLog.warn("<MatchAdapter>", "createHdFace()/Failed");
                    }
                }

                // Every HD row shares this one bitmap instance.
                faceThumbnail.setImageBitmap(adapter.hdFace);

            } else {
                // Non-HD rows show the shared blank face.
                faceThumbnail.setImageBitmap(adapter.createAlphaFace());
            }

            // The background frame is chosen by the item's MIME type through getFrameIndex.
            faceThumbnail.setBackgroundResource(MatchAdapter.frameIcons[MatchAdapter.getFrameIndex(highlightedTitleView)]);
        }

        if (thumbnail != null) {
            final Bitmap bitmap = highlightedTitleView.getThumbnail();
            String reason;

            // The image is set only when a non-null bitmap's hashCode changes; a null bitmap
            // leaves whatever the view showed before, which for a recycled row may be the previous
            // item's image.
            if (bitmap != null) {
                final int newHash = bitmap.hashCode();

                if (bitmapHash != newHash) {
                    thumbnail.setImageBitmap(bitmap);
                    bitmapHash = newHash;
                    reason = "new Bitmap";

                } else {
                    reason = "keep old Bitmap (new is same)";
                }

            } else {
                reason = "keep old Bitmap (new is null)";
            }

            TLog.verbose("<MatchAdapter>", "updateView()/" + highlightedTitleView.getTitle() + ", " + reason);

            thumbnail.setBackgroundResource(MatchAdapter.frameIcons[MatchAdapter.getFrameIndex(highlightedTitleView)]);
        }

        if (filename != null) {
            final String text = highlightedTitleView.getHighlightedTitle().toString();
            final int newHash = text.hashCode();
            if (filenameHash != newHash) {
                filename.setText(text);
                filenameHash = newHash;
            }
        }
        if (filepath != null) {
            // The filepath view shows the artist value with the SD root stripped by
            // FileInfo.stripSdRoot.
            final String text = FileInfo.stripSdRoot(highlightedTitleView.getArtist());
            final int newHash = text.hashCode();
            if (filepathHash != newHash) {
                filepath.setText(text);
                filepathHash = newHash;
            }
        }
        if (fileFormat != null) {
            // View-to-data pairing as coded: fileFormat gets the path, fileSize the duration text,
            // and fileTime the size text.
            final String text = highlightedTitleView.getPath();
            final int newHash = text.hashCode();
            if (formatHash != newHash) {
                fileFormat.setText(text);
                formatHash = newHash;
            }
        }
        if (fileSize != null) {
            final String text = highlightedTitleView.getDurationText()
                    .toString();
            final int newHash = text.hashCode();
            if (this.sizeHash != newHash) {
                fileSize.setText(text);
                this.sizeHash = newHash;
            }
        }
        if (pictureSize != null) {
            final String text = highlightedTitleView.getResolutionText()
                    .toString();
            final int newHash = text.hashCode();
            if (pictureSizeHash != newHash) {
                pictureSize.setText(text);
                pictureSizeHash = newHash;
            }
        }
        if (bitrate != null) {
            final String text = highlightedTitleView.getBitrateText();
            final int newHash = text.hashCode();
            if (bitrateHash != newHash) {
                bitrate.setText(text);
                bitrateHash = newHash;
            }
        }
        if (fileTime != null) {
            final String text = highlightedTitleView.getSizeText()
                    .toString();
            final int newHash = text.hashCode();
            if (fileTimeHash != newHash) {
                fileTime.setText(text);
                fileTimeHash = newHash;
            }
        }

        // / 最后放映
        final String key = highlightedTitleView.getArtist() + "/"
                + highlightedTitleView.getTitle();
        // The history key is the artist and title joined by "/"; the lookup runs even when neither
        // the duration nor the last-exit view exists.
        final ConcurrentHashMap historyMap = HistoryManager.getInstance().getHistoryMap();
        final HistoryRecord history;
        // A null map is logged and treated as no history, so both fields below fall back as if the
        // item had never been played.
        if (historyMap != null) {
            history = (HistoryRecord) historyMap.get(key);
        } else {
            TLog.warn("<MatchAdapter>", "historyMap is null");
            history = null;
        }
        long displayDurationMs;
        String neatDuration;

        if (playDuration != null) {
            // Without a record, or with a zero duration, the cached snapshot duration is shown
            // instead. It is stored in microseconds and divided by 1000, so 1500000 becomes 1500.
            if (history != null && history.duration > 0) {
                // A positive history duration is used as milliseconds with no conversion.
                displayDurationMs = history.duration;

            } else {
                // not exist in history, to show the cached
                // snapshot duration
                displayDurationMs = CacheIndex.getDurationUs(highlightedTitleView
                        .getIndex()) / 1000;
            }

            // Compares the raw milliseconds directly, so no hash is needed here.
            if (this.lastDurationMs != displayDurationMs) {
                neatDuration = FileInfo.formatTotalDuration(displayDurationMs);
                playDuration.setText(neatDuration);
                this.lastDurationMs = displayDurationMs;
            }
        }

        // last exit
        final long now = System.currentTimeMillis();

        // Last-exit text is shown only for a history timestamp after 0 and before now; otherwise
        // the view gets an empty string. That empty text hashes to 0, unlike the initial -1, so a
        // fresh holder still clears the view.
        if (lastExit != null) {
            String strLastExit = "";
            String strLastDuration;

            if (history != null) {
                if (history.timestamp > 0 && history.timestamp < now) {
                    strLastExit = FileInfo.formatTime(history.timestamp);
                    strLastDuration = "";

                    // With a non-negative position and a positive duration, the ratio becomes a
                    // percent prefix: position 30000 and duration 120000 pass 0.25 to
                    // formatPercent, and the text reads percent, comma, then the formatted time.
                    if (history != null && history.position >= 0
                            && history.duration > 0) {
                        strLastDuration = FileInfo.formatPercent((float) history.position / (float) history.duration);
                    }

                    // The prefix is added only when both parts are non-empty.
                    if (strLastExit != null && strLastExit.length() != 0) {
                        if (strLastDuration != null
                                && strLastDuration.length() != 0) {
                            strLastExit = strLastDuration + ", "
                                    + strLastExit;
                        }
                    }
                }
            }

            final int newHash = strLastExit.hashCode();
            if (lastExitHash != newHash) {
                lastExit.setText(strLastExit);
                lastExitHash = newHash;
            }
        }
    }
}
