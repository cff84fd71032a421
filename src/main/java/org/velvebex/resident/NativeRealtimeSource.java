/*
 * Builds media sources for a live fragmented MP4 stream. Each source is progressive, uses a single
 * fragmented-MP4 extractor, and checks whether to continue loading every 16 KiB. Its load error
 * policy turns off the player's internal retries.
 */
package org.velvebex.resident;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.mp4.FragmentedMp4Extractor;
import androidx.media3.extractor.text.SubtitleParser;

import java.util.Collections;

final class NativeRealtimeSource {
    static final int CONTINUE_LOADING_BYTES = 16 * 1024;
    /**
     * Returning TIME_UNSET as the retry delay makes a load error final, so it reaches the player
     * at once instead of being retried internally.
     */
    static final LoadErrorHandlingPolicy NO_INTERNAL_RETRY = new DefaultLoadErrorHandlingPolicy() {
        @Override
        public long getRetryDelayMsFor(LoadErrorInfo error) {
            return C.TIME_UNSET;
        }
    };

    private NativeRealtimeSource() {}

    static MediaSource create(String source, DataSource.Factory dataSourceFactory) {
        // The extractor factory builds a new extractor for each load, so no parsing state carries
        // over between loads.
        return new ProgressiveMediaSource.Factory(dataSourceFactory, () -> new Extractor[]{createExtractor()})
                .setContinueLoadingCheckIntervalBytes(CONTINUE_LOADING_BYTES)
                .setLoadErrorHandlingPolicy(NO_INTERNAL_RETRY)
                .createMediaSource(new MediaItem.Builder().setUri(source).setMimeType(MimeTypes.VIDEO_MP4).build());
    }

    static FragmentedMp4Extractor createExtractor() {
        // Sample timestamps are shifted so that the first one starts at zero.
        return new FragmentedMp4Extractor(
                SubtitleParser.Factory.UNSUPPORTED,
                0,
                new TimestampAdjuster(0),
                null,
                Collections.emptyList(),
                null
        );
    }
}
