/*
 * Turns a video watch URL into direct stream URLs grouped by format number. Each constructor takes
 * the v= value from the URL, requests get_video_info for it (or uses a supplied body) and reads
 * the whole reply as text. translate URL-decodes that text until its length stops changing, reads
 * the title, cuts the text at each "url=" and keeps only pieces whose first path segment starts
 * with videoplayback. Each kept piece's query is rebuilt from known parameter names and given a
 * sparams list, then filed by its itag value into four sorted maps. All of this work happens
 * during construction, and the public getters only hand out copies of those maps.
 */
package me.altedor.youtube;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentSkipListMap;

public class YoutubeURLTranslator
{
    /**
     * Host without a scheme, used both for the prefix test in isYoutubeURL and to build the
     * get_video_info address.
     */
    private static final String YOUTUBE_URL = "www.youtube.com";

    public static boolean isYoutubeURL(String urlEntry)
    {
        if (urlEntry != null)
        {
            String strCopy = urlEntry.trim();
            if (strCopy.startsWith(YOUTUBE_URL) || strCopy.startsWith("https://" + YOUTUBE_URL))
            {
                return true;
            }
        }
        return false;
    }

    private static List<Entry<String, String>> decodingList()
    {
        // List of Entries used as a fallback decoder. Key is a detectable pattern and
        // value is a char desired instead of pattern.
        // Nested (double) encodings are replaced first, then single encodings.
        List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();

        // Nested encoding
        list.add(new SimpleImmutableEntry<String, String>("%253A", ":"));
        list.add(new SimpleImmutableEntry<String, String>("%252F", "/"));
        list.add(new SimpleImmutableEntry<String, String>("%253F", "?"));
        list.add(new SimpleImmutableEntry<String, String>("%253D", "="));
        list.add(new SimpleImmutableEntry<String, String>("%2526", "&"));
        list.add(new SimpleImmutableEntry<String, String>("%2525", "%"));
        list.add(new SimpleImmutableEntry<String, String>("%253B", ";"));
        list.add(new SimpleImmutableEntry<String, String>("%2522", "\""));

        // Not nested encoding
        list.add(new SimpleImmutableEntry<String, String>("%25", "%"));
        list.add(new SimpleImmutableEntry<String, String>("%26", "&"));
        list.add(new SimpleImmutableEntry<String, String>("%3D", "="));
        list.add(new SimpleImmutableEntry<String, String>("%2F", "/"));
        list.add(new SimpleImmutableEntry<String, String>("%2C", ","));
        list.add(new SimpleImmutableEntry<String, String>("%3B", ";"));
        list.add(new SimpleImmutableEntry<String, String>("%3A", ":"));
        list.add(new SimpleImmutableEntry<String, String>("%2B", "+"));
        list.add(new SimpleImmutableEntry<String, String>("%3F", "?"));
        list.add(new SimpleImmutableEntry<String, String>("%22", "\""));
        return list;
    }

    /**
     * Parameter names a rebuilt stream URL may keep, and their order in the rebuilt query. Each
     * carries its "=", so "ip=" does not match "ipbits=..." and "id=" does not match "itag=...".
     */
    private static List<String> queryList()
    {
        List<String> list = new ArrayList<String>();
        list.add("clen=");
        list.add("ipbits=");
        list.add("initcwndbps=");
        list.add("aitags=");
        list.add("expire=");
        list.add("mime=");
        list.add("pl=");
        list.add("itag=");
        list.add("dur=");
        list.add("source=");
        list.add("keepalive=");
        list.add("requiressl=");
        list.add("gcr=");
        list.add("lmt=");
        list.add("mv=");
        list.add("ei=");
        list.add("mn=");
        list.add("mm=");
        list.add("id=");
        list.add("key=");
        list.add("ip=");
        list.add("gir=");
        list.add("mt=");
        list.add("ms=");
        list.add("ratebypass=");
        list.add("alr=");
        list.add("signature=");
        list.add("upn=");
        list.add("sver=");
        list.add("cver=");
        list.add("fps=");
        list.add("pcm2cms=");
        list.add("fallback_host=");
        list.add("nh=");
        return list;
    }

    /**
     * Pairs each format number with the exact text "itag=N", for example 22 with "itag=22", so
     * identifyByItag can compare whole parameter strings and "itag=220" never matches 22.
     */
    private static List<Entry<Integer, String>> itagList()
    {
        List<Entry<Integer, String>> itags = new ArrayList<Entry<Integer, String>>();
        // Youtube media format list
        int[] itag = new int[] { 5, 13, 17, 18, 22, 34, 35, 36, 37, 38, 43, 44, 45, 46, 59, 78, 82, 83, 84, 85, 100,
                101, 102, 133, 134, 135, 136, 137, 139, 140, 141, 160, 171, 172, 242, 243, 244, 245, 246, 247, 248,
                249, 250, 251, 264, 266, 271, 272, 278, 298, 302, 313};

        for (int i = 0, n = itag.length; i < n; i++)
        {
            int value = itag[i];
            itags.add(new SimpleImmutableEntry<Integer, String>(value, "itag=" + value));
        }
        return itags;
    }

    private static URL getInfoURL(URL youtube) throws MalformedURLException
    {
        String getVideoInfoUrl = "https://" + YOUTUBE_URL + "/get_video_info?" + getVideoId(youtube);
        return new URL(getVideoInfoUrl);
    }

    private static String getVideoId(URL youtube) throws MalformedURLException
    {
        String queryPart = youtube.getQuery();
        // Takes the first "v=" in the query. For "v=abc&t=10" the value starts at 2 and ends at
        // the '&' at 5, giving "video_id=abc". A query ending in "v=" throws, while "v=&t=1"
        // yields "video_id=" with an empty id.
        int vPartStart = queryPart == null ? -1 : queryPart.indexOf("v=");
        if (vPartStart != -1)
        {
            vPartStart += 2;
            if (vPartStart < queryPart.length())
            {
                int nextSeparatorIndex = queryPart.indexOf('&', vPartStart);
                int vPartEnd = nextSeparatorIndex == -1 ? queryPart.length() : nextSeparatorIndex;
                return "video_id=" + queryPart.substring(vPartStart, vPartEnd).trim();
            }
        }
        throw new MalformedURLException();
    }

    /**
     * Reads the whole reply into one string in the given charset. The same timeout in milliseconds
     * serves for both connecting and reading, and the reader is closed by try-with-resources. The
     * catch rethrows the IOException unchanged.
     */
    private static String getVideoInfo(URL infoUrl, Charset charset, int timeout) throws IOException
    {
        URLConnection youtubeConnection = infoUrl.openConnection();
        youtubeConnection.setDoInput(true);
        youtubeConnection.setConnectTimeout(timeout);
        youtubeConnection.setReadTimeout(timeout);
        try
        {
            try (InputStreamReader reader = new InputStreamReader(youtubeConnection.getInputStream(), charset))
            {
                String videoInfo = "";
                while (true)
                {
                    // A fresh buffer each pass means the char array appended as a whole is never
                    // written to again.
                    char[] cbuf = new char[100];
                    int numCharsRead = reader.read(cbuf, 0, cbuf.length);
                    if (numCharsRead != -1)
                    {
                        // A short read is trimmed to its length, so 37 chars read appends 37
                        // chars, not the stale rest of the 100-char buffer.
                        videoInfo = videoInfo +
                                String.valueOf((numCharsRead == cbuf.length) ? cbuf :
                                        Arrays.copyOf(cbuf, numCharsRead));
                        continue;
                    }
                    break;
                }
                return videoInfo;
            }
        } catch (IOException ioe)
        {
            throw ioe;
        }
    }

    private static Entry<String, Map<Integer, String>> translate(String originalVideoInfo, Charset charset)
    {
        // Starting from "" makes the loop decode at least once unless the input is empty. For
        // example "%2526" shrinks to "%26", then "&", and a third pass leaves length 1 unchanged
        // and stops. Empty input skips decoding, gives a null title and an empty map.
        String videoInfo = "";
        // decode repeatedly until the text stops shrinking
        while (originalVideoInfo.length() != videoInfo.length())
        {
            videoInfo = originalVideoInfo;
            originalVideoInfo = decodeVideoInfo(videoInfo, charset);
        }
        String title = findVideoTitle(originalVideoInfo);
        // Splits at "url=", rebuilds each playback URL's query, and then keeps only the streams
        // whose itag is in itagList. The result is sorted by format number.
        List<Entry<String, String>> fmtURLsEntrySet = buildURLsWithCorrectedQuery(
                splitVideoInfoToURLs(originalVideoInfo), queryList());
        Map<Integer, String> fmstreamsEntrySet = identifyByItag(fmtURLsEntrySet, itagList());
        return new SimpleImmutableEntry<String, Map<Integer, String>>(title, fmstreamsEntrySet);
    }

    private static String decodeVideoInfo(String videoInfo, Charset charset)
    {
        try
        {
            // URLDecoder turns "+" into a space and "%xx" sequences into bytes of the charset. It
            // throws IllegalArgumentException on a malformed escape such as a lone "%" or "%zz",
            // and catching Exception also covers an unsupported charset name.
            videoInfo = URLDecoder.decode(videoInfo, charset.name());
        } catch (Exception e)
        {
            // fall back to the simpler, less comprehensive replacement decoder
            for (Entry<String, String> entry : decodingList())
            {
                String source = entry.getKey();
                String target = entry.getValue();
                videoInfo = videoInfo.replaceAll(source, target);
            }
        }
        return videoInfo;
    }

    private static String findVideoTitle(String videoInfo)
    {
        // Returns the text between the first "title=" and the next '&' or the end, for example
        // "a=1&title=Foo Bar&b=2" gives "Foo Bar". It returns null when the marker is absent or
        // ends the text.
        int titlePartStart = videoInfo.indexOf("title=");
        if (titlePartStart != -1)
        {
            titlePartStart += 6;
            if (titlePartStart < videoInfo.length())
            {
                int nextTitlePairStart = videoInfo.indexOf('&', titlePartStart);
                int titlePartEnd = nextTitlePairStart == -1 ? videoInfo.length() : nextTitlePairStart;
                return videoInfo.substring(titlePartStart, titlePartEnd);
            }
        }
        return null;
    }


    private static List<String> splitVideoInfoToURLs(String videoInfo)
    {
        // The first piece is the text before any "url=". Each later piece starts with a URL and
        // runs up to the next "url=", so it also carries the trailing fields of that stream
        // record.
        return Arrays.asList(videoInfo.split("url="));
    }

    /**
     * Returns one entry per accepted piece, keyed by its "itag=N" parameter or "" when it has
     * none, with the rebuilt URL as value. A piece is skipped unless it parses as a URL, passes
     * isPlayback and contains '?'.
     */
    private static List<Entry<String, String>> buildURLsWithCorrectedQuery(List<String> urls, List<String> qList)
    {
        List<Entry<String, String>> tList = new ArrayList<Entry<String, String>>();
        Iterator<String> stringIterator = urls.iterator();

        while (stringIterator.hasNext())
        {
            String urlstring = stringIterator.next();
            // Each candidate piece is written to standard output, followed by an empty line.
            System.out.println(urlstring);
            System.out.println();
            
            URL url = buildURL(urlstring);
            boolean isPlayback = isPlayback(urlstring);
            if (url == null || !isPlayback)
            {
                continue;
            }
            // url is correct resource locator

            String[] urlParts = urlstring.split("\\?");
            // Only the text between the first and second '?' is treated as the query, and anything
            // after a second '?' is dropped.
            if (urlParts.length < 2)
            { // bad URL detected, skip it
                continue;
            }

            String urlReplacement =  urlParts[0] + "?";
            String sortedQ = "";
            String itagParam = "";
            String[] params = urlParts[1].split("\\&");
            Iterator<String> qIterator = qList.iterator();
            // The outer loop over names sets the output order, and the break keeps only the first
            // parameter matching each name. Parameters not named in qList are dropped.
            while (qIterator.hasNext())
            {
                String name = qIterator.next();
                for (int i = 0, n = params.length; i < n; i++)
                {
                    String param = params[i].trim();
                    if (param.startsWith(name))
                    {
                        // A parameter with two '=' has run into the next stream field. For example
                        // "itag=22,quality=hd720" becomes "itag=22 quality=hd720" and then
                        // "itag=22", while "aitags=133,134" has one '=' and keeps its commas.
                        if(param.indexOf('=') != param.lastIndexOf('='))
                        {	
                        	int coma = param.indexOf(",");
                            if (coma>-1)
                            {
                            	param = param.replace(",", " ").trim();
                                String[] temp = param.split(" ");
                                if(temp.length>0)
                                {
                                	param=temp[0].trim();
                                }
                            }                            
                        }                        	
                        // Every kept parameter is followed by '&', so a non-empty sortedQ ends
                        // with '&' and the sparams parameter can be appended directly.
                        sortedQ = sortedQ + param + "&";
                        if (param.startsWith("itag="))
                        {
                            // The full "itag=N" text is kept as the entry key, matching the values
                            // built by itagList.
                            itagParam = param;
                        }
                        break;
                    }
                }
            }
            urlReplacement = urlReplacement + sortedQ;
            String sparams = "sparams=";
            // Names are added in the order of sparamsValues, not the query order, and each is
            // followed by a comma.
            String[] spmValues = sparamsValues();
            for (int k = 0, l = spmValues.length; k < l; k++)
            {            	
                // A name is listed when it is a parameter of the rebuilt query.
                if (("&" + sortedQ).contains("&" + spmValues[k] + "="))
                {
                	sparams = sparams + spmValues[k] + ",";
                }
            }
            urlReplacement = urlReplacement + sparams;
            int indexCorrection = 1;
            if(urlReplacement.length()-indexCorrection < 0)
            {
            	indexCorrection = 0;
            }
            // remove the trailing separator
            urlReplacement = urlReplacement.substring(0, urlReplacement.length()-indexCorrection);
            
            tList.add(new SimpleImmutableEntry<String, String>(itagParam, urlReplacement));
        }
        return tList;
    }

    // Checks whether the first path segment of the url starts with "videoplayback"
    private static boolean isPlayback(String url)
    {
    	boolean result=false;
    	if(url!=null)
    	{
    		String withoutScheme = url.replaceFirst("http://", "");
    		withoutScheme = withoutScheme.replaceFirst("https://","");
	    	String [] segments = withoutScheme.split("/");
	    	if(segments.length>1)
	    	{
	    		segments[1]=segments[1].trim();
	    		result= segments[1].startsWith("videoplayback");
	    	}
    	}
        return result;
    }

    private static Map<Integer, String> identifyByItag(List<Entry<String, String>> fmtStreams, List<Entry<Integer, String>> itaglist)
    {
        // Sorted by format number. When two streams share an itag, the later one in the list
        // replaces the earlier, and keys not found in itaglist, including "", are dropped.
        Map<Integer, String> fmtStreamMap = new ConcurrentSkipListMap<Integer, String>();
        for (Entry<String, String> fmtStream : fmtStreams)
        {
            String itag = fmtStream.getKey();
            if (itag != null)
            {
                for (Entry<Integer, String> itagEntry : itaglist)
                {
                    if (itag.equals(itagEntry.getValue()))
                    {
                        fmtStreamMap.put(itagEntry.getKey(), fmtStream.getValue());
                        break;
                    }
                }
            }
        }
        return fmtStreamMap;
    }

    private static URL buildURL(String urlstring)
    {
        URL url = null;
        try
        {
            // Only syntax and a known protocol are checked here, and no connection is opened.
            url = new URL(urlstring);
        } catch (MalformedURLException e)
        {
            // not a valid URL, null is returned
        }
        return url;
    }

    private static void updateURLsMapWith(Map<Integer, String> target, Map<Integer, String> from, int[] itags)
    {
        // Copies only the listed numbers present in from, replacing any entry already stored under
        // that number.
        for (int itag : itags)
        {
            String url = from.get(itag);
            if (url != null)
            {
                target.put(itag, url);
            }
        }
    }

    private static int[] getVideoURLsItags()
    {
        // The four arrays below together hold each number of itagList exactly once, so every
        // identified stream lands in exactly one group.
        return new int[]{5, 13, 17, 18, 22, 34, 35, 36, 37, 38, 43, 44, 45, 46, 59, 78};
    }

    private static int[] get3DItags()
    {
        return new int[]{82, 83, 84, 85, 100, 101, 102};
    }

    private static int[] getAudioOnlyItags()
    {
        return new int[]{139, 140, 141, 171, 172, 249, 250, 251};
    }

    private static int[] getVideoOnlyItags()
    {
        return new int[]{133, 134, 135, 136, 137, 160, 242, 243, 244, 245, 246, 247, 248, 264, 266, 271, 272, 278,
                298, 302, 313};
    }

    private static Charset utf8Charset()
    {
        // Matches the canonical name "UTF-8" or the alias "unicode-1-1-utf-8", and throws
        // UnsupportedCharsetException when neither is found among the available charsets.
        for (Entry<String, Charset> charset : Charset.availableCharsets().entrySet())
        {
            if ("UTF-8".equals(charset.getKey()))
            {
                return charset.getValue();
            }

            for (String charsetName : charset.getValue().aliases())
            {
                if ("unicode-1-1-utf-8".equals(charsetName))
                {
                    return charset.getValue();
                }
            }
        }
        throw new UnsupportedCharsetException("utf-8");
    }

    /**
     * Charset used both to read the reply and to URL-decode it.
     */
    private Charset translationCharsetUsed;
    private String initialURLString;
    private String videoTitle;
    /**
     * Milliseconds for both connect and read. Every constructor overwrites this value before
     * fetching.
     */
    private int timeout = 7000;

    /**
     * The four group maps are filled once during construction and exposed only through sorted
     * copies.
     */
    private final Map<Integer, String> videoURLsMap = new ConcurrentSkipListMap<Integer, String>();
    private final Map<Integer, String> video3DURLsMap = new ConcurrentSkipListMap<Integer, String>();
    private final Map<Integer, String> audioOnlyURLsMap = new ConcurrentSkipListMap<Integer, String>();
    private final Map<Integer, String> videoOnlyURLsMap = new ConcurrentSkipListMap<Integer, String>();

    public String getEncoding()
    {
        // Never null after construction, because a null charset argument is replaced by the UTF-8
        // lookup.
        return translationCharsetUsed.name();
    }

    public String getSourceURL()
    {
        return initialURLString;
    }

    public String getTitle()
    {
        return videoTitle;
    }

    public YoutubeURLTranslator(String youtubeURLString, int timeout) throws MalformedURLException, IOException
    {
        // Timeout and charset must be set before the fetch, which reads both.
        // MalformedURLException comes from an unparsable URL or a missing v= value, and
        // IOException from the request.
        setTimeout(timeout);
        this.initialURLString = youtubeURLString;
        translationCharsetUsed = utf8Charset();
        URL youtube = new URL(youtubeURLString);
        URL infoUrl = getInfoURL(youtube);
        String videoInfo = getVideoInfo(infoUrl, translationCharsetUsed, getTimeout());
        Entry<String, Map<Integer, String>> result = translate(videoInfo, translationCharsetUsed);
        videoTitle = result.getKey();
        Map<Integer, String> urls = result.getValue();
        updateURLsMaps(urls);
    }

    public YoutubeURLTranslator(String youtubeURLString, Charset translationCharsetUsed, int timeout) throws MalformedURLException, IOException
    {
        setTimeout(timeout);
        this.initialURLString = youtubeURLString;
        // Null falls back to the UTF-8 lookup, and any other charset is used for both reading and
        // decoding.
        this.translationCharsetUsed = translationCharsetUsed == null ? utf8Charset() : translationCharsetUsed;
        URL youtube = new URL(youtubeURLString);
        URL infoUrl = getInfoURL(youtube);
        String videoInfo = getVideoInfo(infoUrl, this.translationCharsetUsed, getTimeout());
        Entry<String, Map<Integer, String>> result = translate(videoInfo, this.translationCharsetUsed);
        videoTitle = result.getKey();
        Map<Integer, String> urls = result.getValue();
        updateURLsMaps(urls);
    }

    /**
     * Translates the given body; the video info is fetched only when the body is null.
     */
    public YoutubeURLTranslator(String youtubeURLString, String body, int timeout) throws MalformedURLException, IOException
    {
        // With a non-null body the URL string is only stored, never parsed, so it cannot raise
        // MalformedURLException and the timeout goes unused.
        setTimeout(timeout);
        this.initialURLString = youtubeURLString;
        translationCharsetUsed = utf8Charset();
        String videoInfo = body != null ? body :
                getVideoInfo(getInfoURL(new URL(youtubeURLString)), translationCharsetUsed, getTimeout());
        Entry<String, Map<Integer, String>> result = translate(videoInfo, translationCharsetUsed);
        videoTitle = result.getKey();
        updateURLsMaps(result.getValue());
    }

    public static String titleOf(String body)
    {
        // Runs the full translation, including stream extraction and its console output, and keeps
        // only the title, which may be null.
        return translate(body, utf8Charset()).getKey();
    }

    /**
     * The bare id of a watch URL, for example "abc" for "https://www.youtube.com/watch?v=abc",
     * or null when the URL has none.
     */
    public static String getVideoId(String url)
    {
        try
        {
            // Strips the nine-character "video_id=" prefix, so "v=&t=1" yields "" rather than
            // null.
            return getVideoId(new URL(url)).substring("video_id=".length());
        } catch (MalformedURLException e)
        {
            return null;
        }
    }

    public int getTimeout()
    {
        return timeout;
    }

    public void setTimeout(int timeout)
    {
        // Only affects the fetch made during construction, so changing it afterwards leaves the
        // stored results as they are.
        this.timeout = timeout;
    }

    public YoutubeURLTranslator(String youtubeURLString) throws MalformedURLException, IOException
    {
        // Defaults to a 7000 ms timeout and the UTF-8 charset.
        this(youtubeURLString, 7000);
    }

    public YoutubeURLTranslator(String youtubeURLString, Charset translationCharsetUsed) throws MalformedURLException, IOException
    {
        // Defaults to a 7000 ms timeout, and a null charset still falls back to UTF-8.
        this(youtubeURLString, translationCharsetUsed, 7000);
    }

    private void updateURLsMaps(Map<Integer, String> from)
    {
        // Each group map takes the streams whose number appears in its own itag array.
        updateVideoURLsMap(from);
        updateAudioURLsMap(from);
        update3DVideoURLsMap(from);
        updateAudioURLsMap(from);
        updateVideoOnlyURLsMap(from);
    }


    public Map<Integer, String> getVideoURLs()
    {
        // Returns an independent copy sorted by ascending format number, so changes to it do not
        // reach this object.
        return new ConcurrentSkipListMap<Integer, String>(videoURLsMap);
    }

    private void updateVideoURLsMap(Map<Integer, String> from)
    {
        updateURLsMapWith(videoURLsMap, from, getVideoURLsItags());
    }

    public Map<Integer, String> get3DVideoURLs()
    {
        return new ConcurrentSkipListMap<Integer, String>(video3DURLsMap);
    }

    private void update3DVideoURLsMap(Map<Integer, String> from)
    {
        updateURLsMapWith(video3DURLsMap, from, get3DItags());
    }

    public Map<Integer, String> getAudioOnlyURLs()
    {
        return new ConcurrentSkipListMap<Integer, String>(audioOnlyURLsMap);
    }

    private void updateAudioURLsMap(Map<Integer, String> from)
    {
        updateURLsMapWith(audioOnlyURLsMap, from, getAudioOnlyItags());
    }

    public Map<Integer, String> getVideoOnlyURLs()
    {
        return new ConcurrentSkipListMap<Integer, String>(videoOnlyURLsMap);
    }

    private void updateVideoOnlyURLsMap(Map<Integer, String> from)
    {
        updateURLsMapWith(videoOnlyURLsMap, from, getVideoOnlyItags());
    }

    private static String[] sparamsValues()
    {
        // Names eligible for the sparams list. Their order, which differs from queryList, sets the
        // order inside the sparams value.
        return new String[]{"aitags", "clen", "dur", "ei", "gcr", "gir", "id", "initcwndbps", "ip", "ipbits",
                "itag", "keepalive", "lmt", "mime", "mm", "mn", "ms", "mv", "pcm2cms", "pl", "ratebypass",
                "requiressl", "source", "upn", "expire"};
    }
}
