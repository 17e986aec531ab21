/*
 * Parses a WebVTT stream into a cue list with a line-by-line state machine. The header moves it
 * out of NONE, blank lines separate cues, an optional id line precedes a timecode line, and text
 * lines build up until a blank line or the end of input closes the cue. Cue text is then split
 * into display lines, with voice, class, bold, italic and underline markup removed. Any line the
 * state machine does not expect, or a malformed timecode, aborts parsing with an exception.
 */
package com.ralronia.aegis.player.internal.subtitle;

import com.google.common.base.Charsets;
import com.ralronia.aegis.core.subtitle.SubtitleCueList;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SubtitleParser {

    private static final String[] byteOrderMarks = new String[]{"\ufeff"};

    private enum ParserState {
        NONE,
        SIGNATURE,
        EMPTY_LINE,
        CUE_ID,
        CUE_TIMECODE,
        CUE_TEXT
    }

    /**
     * A value of exactly 12 characters is read as hh:mm:ss.ttt, and anything else as mm:ss.ttt,
     * from fixed positions. For example, 01:02:03.004 gives 3723004 and 01:02.500 gives 62500.
     * Only the digit fields are parsed; the separators are not checked.
     */
    private long parseTimeCode(String val) throws Exception{
        long hrs, min, sec, ms;
        try {
            if(val.length() == 12 ) {
                hrs = Long.parseLong(val.substring(0, 2));
                min = Long.parseLong(val.substring(3, 5));
                sec = Long.parseLong(val.substring(6, 8));
                ms = Long.parseLong(val.substring(9, 12));
                return hrs * 3600000 + min * 60000 + sec * 1000 + ms;
            } else {
                min = Long.parseLong(val.substring(0, 2));
                sec = Long.parseLong(val.substring(3, 5));
                ms = Long.parseLong(val.substring(6, 9));
                return min * 60000 + sec * 1000 + ms;
            }
        } catch(NumberFormatException nfe){
            throw new Exception(String.format("Unable to parse time code: %s", val));
        }
    }

    public SubtitleCueList parse(InputStream in) throws Exception {
        return parse(in, false);
    }

    public String stripByteOrderMark(String s) {
        for(String bom : byteOrderMarks) {
            if(s.startsWith(bom)) {
                // Drops exactly one character, which fits because the single mark listed is one
                // char long. This is applied only to lines read before the header is recognised.
                return s.substring(1);
            }
        }
        return s;
    }

    public SubtitleCueList parse(InputStream in, boolean disallowEmptySub)
            throws Exception {
        SubtitleCueList subs = new SubtitleCueList();
        SubtitleCue cue = null;

        BufferedReader reader = new BufferedReader(
                new InputStreamReader(in, Charsets.UTF_8));
        String line;

        ParserState state = ParserState.NONE;
        StringBuilder content = new StringBuilder();

        while((line = reader.readLine()) != null) {

            line = line.trim();
            if(state == ParserState.NONE) {
                line = stripByteOrderMark(line);
            }

            // The header may be followed by a space or tab and further text. Any other first line
            // falls through to the final else and is rejected.
            if(state == ParserState.NONE && (line.equals("WEBVTT") || line.startsWith("WEBVTT ") || line.startsWith("WEBVTT\t"))) {
                state = ParserState.SIGNATURE;
                continue;
            } else if((state == ParserState.SIGNATURE || state == ParserState.EMPTY_LINE)) {
                if(line.isEmpty()) {
                    continue;
                }
                cue = new SubtitleCue();
                state = ParserState.CUE_ID;
                // A line with the arrow at character 13 or 10 is taken as the timecode of a cue
                // without an id, and it falls through to the CUE_ID block in this same pass. Any
                // other non-blank line becomes the cue id.
                if(line.length() >= 16 && (line.substring(13, 16).equals("-->") || line.substring(10, 13).equals("-->"))) {
                    // no id, carry forward to CUE_ID
                } else {
                    cue.setId(line);
                    continue;
                }
            }
            if(state == ParserState.CUE_ID) {
                // Long form, e.g. 00:00:01.000 --> 00:00:04.000: the start sits at characters 0 to
                // 11 and the end at 17 to 28. Anything from character 29 on is not read.
                if(line.length() >= 29 && line.substring(13, 16).equals("-->")) {
                    cue.setStartTime(parseTimeCode(line.substring(0, 12)));
                    cue.setEndTime(parseTimeCode(line.substring(17, 29)));
                    state = ParserState.CUE_TIMECODE;
                    continue;
                } else if(line.length() >= 23 && line.substring(10, 13).equals("-->")) {
                    cue.setStartTime(parseTimeCode(line.substring(0, 9)));
                    cue.setEndTime(parseTimeCode(line.substring(14, 23)));
                    state = ParserState.CUE_TIMECODE;
                    continue;
                } else {
                    throw new Exception(String.format("Timecode textLine is badly formatted: %s", line));
                }
            }
            // A blank line straight after the timecode means a cue with no text. By default such a
            // cue is still added, with an empty line list.
            if(state == ParserState.CUE_TIMECODE && line.isEmpty() && disallowEmptySub) {
                throw new Exception(String.format("Empty subtitle is not allowed in WebVTT for cue at timecode: %s", cue.getStartTime()));
            }

            if((state == ParserState.CUE_TIMECODE || state == ParserState.CUE_TEXT) &&
                    line.isEmpty()) {
                // finish cue
                cue.setLines(parseCueLines(content.toString()));
                subs.addCue(cue);
                content = new StringBuilder();
                state = ParserState.EMPTY_LINE;
            } else if(state == ParserState.CUE_TIMECODE || state == ParserState.CUE_TEXT) {
                // Text lines are joined with newlines so that parseCueLines can split them back
                // into lines.
                if(content.length() > 0) {
                    content.append("\n");
                }
                content.append(line);
                state = ParserState.CUE_TEXT;
            } else {
                throw new Exception(String.format("Unexpected line: %s", line));
            }
        }
        // Without a trailing blank line the last cue would not be added, so it is flushed here. A
        // cue whose timecode is the final line is still in CUE_TIMECODE and is not added.
        if(state == ParserState.CUE_TEXT) {
            // the last cue ends with the file
            cue.setLines(parseCueLines(content.toString()));
            subs.addCue(cue);
        }

        return subs;
    }

    /**
     * Voice and class opening tags are first stripped by regex. The loop then scans characters,
     * cutting <b>, <u> and <i> as soon as they complete, and removing a closing tag such as </b>
     * or a lone >. Each newline ends a line. For example, <i>Hi</i>, a newline, then there give
     * the lines Hi and there.
     */
    private List parseCueLines(String text) {
        StringBuilder current = new StringBuilder();
        List lines = new ArrayList();
        // voice and class tags: the speaker or class name is not text
        text = text.replaceAll("<[vc][ .][^>]*>", "");

        for(int i=0;i<text.length();i++) {
            char c = text.charAt(i);
            if(c != '\n') {
                current.append(c);
            }
            String lastThreeChars = current.substring(Math.max(0, current.length() - 3),current.length());
            if(lastThreeChars.equals("<b>") || lastThreeChars.equals("<u>") || lastThreeChars.equals("<i>") || lastThreeChars.equals("<v ") || lastThreeChars.equals("<c.") || lastThreeChars.equals("<c ")) {
                // tag
                current = new StringBuilder(current.substring(0, current.length() - 3));
            } else if(c == '>') {
                // When the last three chars start with a slash, the buffer ends in a closing tag
                // like </b>, so four chars go. Otherwise only the > is dropped.
                int tagLength = lastThreeChars.charAt(0) == '/'? 4:1;
                current = new StringBuilder(current.substring(0, current.length() - tagLength));
            } else if(c != '\n' && i < text.length()-1) {
                continue;
            }
            // Flushes on every newline, even an empty line. At the final character it flushes only
            // if something is buffered, so trailing markup leaves no empty last line.
            if((current.length() != 0 || c == '\n') && (c == '\n' || i == text.length()-1)) {
                // flush
                lines.add(current.toString());
                current = new StringBuilder();
            }
        }

        return lines;
    }
}
