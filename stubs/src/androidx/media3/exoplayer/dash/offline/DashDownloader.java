/* Stand-in for androidx.media3.exoplayer.dash.offline.DashDownloader (stubs/): fetches a DASH stream into the cache
 * of a CacheDataSource.Factory: the MPD, then for every Representation its initialization and media segments
 * (SegmentList, SegmentTemplate with $Number$/$Time$ or a SegmentTimeline, or the single BaseURL file), ordered by
 * segment number so that the start of every stream comes first. */
package androidx.media3.exoplayer.dash.offline;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.offline.HlsPlaylists;
import androidx.media3.exoplayer.offline.SegmentDownloader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public final class DashDownloader extends SegmentDownloader {

    /**
     * Only days, hours, minutes and seconds are read, so a duration with years, months or a
     * leading minus gives 0; the library's xs:duration parsing accepts those.
     */
    private static final Pattern DURATION = Pattern.compile(
            "P(?:(\\d+(?:\\.\\d+)?)D)?(?:T(?:(\\d+(?:\\.\\d+)?)H)?(?:(\\d+(?:\\.\\d+)?)M)?(?:(\\d+(?:\\.\\d+)?)S)?)?");
    private static final Pattern TEMPLATE_VAR = Pattern.compile("\\$(RepresentationID|Number|Bandwidth|Time)(%0(\\d+)d)?\\$");

    public DashDownloader(MediaItem mediaItem, CacheDataSource.Factory cacheDataSourceFactory) {
        super(mediaItem, cacheDataSourceFactory);
    }

    @Override
    protected List<String> getSegments(DataSource dataSource, Uri manifestUri) throws IOException {
        String location = manifestUri.toString();
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(fetchText(dataSource, location))));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot parse MPD " + location, e);
        }
        Element mpd = doc.getDocumentElement();
        double presentationSec = parseDuration(mpd.getAttribute("mediaPresentationDuration"));
        String mpdBase = baseUrl(location, mpd);
        // per representation: its ordered segment URIs; interleaved by index afterwards
        List<List<String>> perRepresentation = new ArrayList<>();
        for (Element period : children(mpd, "Period")) {
            String periodBase = baseUrl(mpdBase, period);
            double periodSec = period.hasAttribute("duration") ? parseDuration(period.getAttribute("duration")) : presentationSec;
            for (Element set : children(period, "AdaptationSet")) {
                String setBase = baseUrl(periodBase, set);
                for (Element rep : children(set, "Representation")) {
                    perRepresentation.add(representationSegments(baseUrl(setBase, rep), set, rep, periodSec));
                }
            }
        }
        // Segments are merged by their position in each Representation: index 0 of every one, then
        // index 1, and so on. The library sorts them by start time instead.
        List<String> uris = new ArrayList<>();
        for (int i = 0; ; i++) {
            boolean any = false;
            for (List<String> list : perRepresentation) {
                if (i < list.size()) {
                    uris.add(list.get(i));
                    any = true;
                }
            }
            if (!any) {
                break;
            }
        }
        return uris;
    }

    private static List<String> representationSegments(String base, Element set, Element rep, double periodSec) {
        List<String> uris = new ArrayList<>();
        String repId = rep.getAttribute("id");
        String bandwidth = rep.getAttribute("bandwidth");
        Element list = first(rep, "SegmentList", first(set, "SegmentList", null));
        Element template = first(rep, "SegmentTemplate", first(set, "SegmentTemplate", null));
        if (list != null) {
            Element init = first(list, "Initialization", null);
            if (init != null && init.hasAttribute("sourceURL")) {
                uris.add(HlsPlaylists.resolve(base, init.getAttribute("sourceURL")));
            }
            for (Element seg : children(list, "SegmentURL")) {
                // mediaRange is ignored, so each SegmentURL fetches a whole file, or the
                // Representation's base when media is absent; the library requests only the given
                // byte range.
                uris.add(seg.hasAttribute("media") ? HlsPlaylists.resolve(base, seg.getAttribute("media")) : base);
            }
        } else if (template != null) {
            long startNumber = template.hasAttribute("startNumber") ? Long.parseLong(template.getAttribute("startNumber")) : 1;
            long timescale = template.hasAttribute("timescale") ? Long.parseLong(template.getAttribute("timescale")) : 1;
            if (template.hasAttribute("initialization")) {
                uris.add(HlsPlaylists.resolve(base, fill(template.getAttribute("initialization"), repId, bandwidth, 0, 0)));
            }
            String media = template.getAttribute("media");
            Element timeline = first(template, "SegmentTimeline", null);
            if (timeline != null) {
                long number = startNumber;
                long time = 0;
                for (Element s : children(timeline, "S")) {
                    if (s.hasAttribute("t")) {
                        time = Long.parseLong(s.getAttribute("t"));
                    }
                    long d = Long.parseLong(s.getAttribute("d"));
                    // A negative r, which DASH uses to repeat until the next S or the period end,
                    // counts here as no repeat and yields one segment; the library fills in those
                    // repeats.
                    long repeat = s.hasAttribute("r") ? Math.max(0, Long.parseLong(s.getAttribute("r"))) : 0;
                    for (long r = 0; r <= repeat; r++) {
                        uris.add(HlsPlaylists.resolve(base, fill(media, repId, bandwidth, number++, time)));
                        time += d;
                    }
                }
            } else if (template.hasAttribute("duration") && periodSec > 0) {
                double segmentSec = Double.parseDouble(template.getAttribute("duration")) / timescale;
                long count = (long) Math.ceil(periodSec / segmentSec);
                for (long n = 0; n < count; n++) {
                    long time = Math.round(n * segmentSec * timescale);
                    uris.add(HlsPlaylists.resolve(base, fill(media, repId, bandwidth, startNumber + n, time)));
                }
            }
        } else {
            // With neither SegmentList nor SegmentTemplate, the whole BaseURL file is one
            // download; the library reads the SegmentBase index and fetches each segment's byte
            // range.
            uris.add(base);
        }
        return uris;
    }

    private static String fill(String template, String repId, String bandwidth, long number, long time) {
        Matcher m = TEMPLATE_VAR.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value;
            switch (m.group(1)) {
                case "RepresentationID":
                    value = repId;
                    break;
                case "Bandwidth":
                    value = bandwidth;
                    break;
                case "Time":
                    value = String.valueOf(time);
                    break;
                default:
                    value = String.valueOf(number);
            }
            if (m.group(3) != null && !"RepresentationID".equals(m.group(1))) {
                value = String.format("%0" + m.group(3) + "d", Long.parseLong(value));
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString().replace("$$", "$");
    }

    private static String baseUrl(String parentBase, Element element) {
        Element base = first(element, "BaseURL", null);
        return base == null ? parentBase : HlsPlaylists.resolve(parentBase, base.getTextContent().trim());
    }

    private static double parseDuration(@Nullable String value) {
        if (value == null || value.isEmpty()) {
            return 0;
        }
        Matcher m = DURATION.matcher(value.trim());
        if (!m.matches()) {
            return 0;
        }
        double[] factors = {86400, 3600, 60, 1};
        double total = 0;
        for (int i = 0; i < 4; i++) {
            if (m.group(i + 1) != null) {
                total += Double.parseDouble(m.group(i + 1)) * factors[i];
            }
        }
        return total;
    }

    @Nullable
    private static Element first(Element parent, String name, @Nullable Element fallback) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? fallback : list.get(0);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(localName((Element) n))) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static String localName(Element e) {
        String name = e.getTagName();
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }
}
