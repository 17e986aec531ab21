/*
 * Lists subtitle cues as search results, each row showing the cue text and its start time, and
 * passes the clicked cue to a listener. In relative mode only cues lying wholly inside the given
 * range are kept, and their times are shifted so that the range start reads as zero. Otherwise the
 * cues are shown as given.
 */
package com.ralronia.aegis.ui.view.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.aegis.R;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SubtitleSearchAdapter extends RecyclerView.Adapter {
    private List<SubtitleCue> cues = new ArrayList<>();
    private final LayoutInflater inflater;
    private final long rangeStartMs;
    private final long rangeEndMs;
    private final OnCueClickListener cueClickListener;
    private final boolean relative;

    public SubtitleSearchAdapter(Context context, boolean relative, long rangeStartMs, long rangeEndMs, OnCueClickListener cueClickListener) {
        this.inflater = LayoutInflater.from(context);
        this.rangeStartMs = rangeStartMs;
        this.rangeEndMs = rangeEndMs;
        this.relative = relative;
        this.cueClickListener = cueClickListener;
    }

    /**
     * Relative mode works on copies made by the copy constructor, so shifting times leaves the
     * caller's cues unchanged. For example, with a range of 60000 to 120000 ms, a cue at 65000 to
     * 70000 becomes 5000 to 10000, while one ending at 121000 is dropped. Collecting the ordered
     * stream keeps the input order.
     */
    public void setCues(List<SubtitleCue> cues) {
        this.cues.clear();
        if(!relative) {
            // Copying the list keeps later changes to the caller's list from altering the rows.
            this.cues = new ArrayList<>(cues);
        } else {
            this.cues = cues.parallelStream()
                    .filter(c->(c.getStartTime() >= rangeStartMs && c.getEndTime() <= rangeEndMs))
                    .map(SubtitleCue::new)
                    .peek(cue->{
                        cue.setStartTime(cue.getStartTime()-rangeStartMs);
                        cue.setEndTime(cue.getEndTime()-rangeStartMs);
                    }).collect(Collectors.toList());
        }
        notifyDataSetChanged();
    }


    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.vdo_subtile_search_result_view, parent, false);
        return new ResultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCue((ResultViewHolder) holder,position);
    }

    @Override
    public int getItemCount() {
        return cues.size();
    }

    public void clearCues() {
        cues.clear();
        notifyDataSetChanged();
    }


    /**
     * Splits the start time into fields, taking hours modulo 24, and shows hh:mm:ss only when the
     * hours are nonzero. For example, 3723004 ms reads 01:02:03 and 65000 ms reads 01:05.
     */
    public void bindCue(ResultViewHolder holder, int position) {
        SubtitleCue cue = cues.get(position);
        long time = cue.getStartTime();
        long s = (time / 1000) % 60;
        long m = (time  / (60 * 1000)) % 60;
        long h = (time  / (60 * 60 * 1000)) % 24;
        holder.textView.setText(String.format("%s", cue.getText()));
        if(h > 0) {
            holder.timeView.setText(String.format("%02d:%02d:%02d", h,m,s));
        } else {
            holder.timeView.setText(String.format("%02d:%02d", m, s));
        }

        // In relative mode the listener receives the shifted copy, so its times count from the
        // range start.
        holder.rootLayout.setOnClickListener(view -> cueClickListener.onCueClick(cue));
    }

    public interface OnCueClickListener {
        public void onCueClick(SubtitleCue cue);
    }

    /**
     * Looks up the three child views once per inflated row, so that binding does not search the
     * layout again.
     */
    static class ResultViewHolder extends RecyclerView.ViewHolder {
        private final AppCompatTextView timeView;
        private final AppCompatTextView textView;
        private final ConstraintLayout rootLayout;
        public ResultViewHolder(View v) {
            super(v);
            timeView = v.findViewById(R.id.tv_start_time);
            textView = v.findViewById(R.id.tv_subtitle);
            rootLayout = v.findViewById(R.id.ll_root);
        }
    }
}
