/*
 * Exposes, through the interface constant reasons, a single holder of string resource ids for
 * report reasons, in a fixed order ending with the "other" reason.
 */
package com.ralronia.aegis.core.player;

import com.ralronia.aegis.R;

public interface ReportReasonsSpec {

    ReportReasonsHolder reasons = ReportReasonsHolder.INSTANCE;

    final class ReportReasonsHolder {

        static final ReportReasonsHolder INSTANCE = new ReportReasonsHolder();

        private static final Integer[] reasonStringIds = new Integer[] {
                R.string.vdo_report_does_not_start_playing,
                R.string.vdo_report_got_an_error_message,
                R.string.vdo_report_video_frame_dropping,
                R.string.vdo_report_audio_quality_poor,
                R.string.vdo_report_audio_video_out_of_sync,
                R.string.vdo_report_other
        };

        private ReportReasonsHolder() {
        }

        /**
         * Returns the shared array itself, so any write into it is seen by every caller.
         */
        public final Integer[] getReasonStringIds() {
            return reasonStringIds;
        }
    }
}
