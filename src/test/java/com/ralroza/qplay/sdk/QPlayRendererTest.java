/*
 * Starts a QPlay renderer on loopback port 29520 before each test and drives it over HTTP with
 * SOAP envelopes, as a phone controller would. Every PlaybackListener callback is recorded as a
 * short string in events. The tests check both the SOAP answers and those strings. Callbacks
 * posted to the main looper only arrive once idle() runs the paused Robolectric looper, so a
 * state-changing request is followed by idle(). setUp waits until description.xml answers with the
 * device name, and tearDown waits until the port refuses connections, so the next test can bind it
 * again.
 */
package com.ralroza.qplay.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import com.google.gson.Gson;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.cybergarage.net.HostInterface;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.util.DataSource;

/** The renderer as MainActivity drives it, with SOAP requests over loopback HTTP as a controller sends them. */
@RunWith(RobolectricTestRunner.class)
// Conscrypt off: a plain JUnit test earlier in the same JVM leaves android.os.Build$VERSION unusable to it.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class QPlayRendererTest {
    /**
     * Also used bare, as host and port, by the raw sockets below.
     */
    private static final String BASE = "http://127.0.0.1:29520";
    private static final String AVT = "/AVTransport/control";
    private static final String QUEUE = "/MediaRenderer/Queue/control";
    /**
     * Both service types go into the SOAPACTION header and the xmlns:u of each envelope, chosen by
     * control path in soap().
     */
    private static final String AVT_TYPE = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String QUEUE_TYPE = "urn:schemas-tencent-com:service:QPlay:2.1";
    /**
     * Each URI gets a 60-second MediaInfo in setUp; ShadowMediaPlayer needs one for any data
     * source a player is given.
     */
    private static final String URI_A = "http://127.0.0.1:29599/a.mp3";
    private static final String URI_B = "http://127.0.0.1:29599/b.mp3";
    private static final String URI_C = "http://127.0.0.1:29599/c.mp3";

    /**
     * Ordered log such as "icon", "state:PLAYING", "track:One 0/2", "lyric:…" or
     * "unsubscribed:<type> <count>"; last() picks the newest entry with a given prefix.
     */
    private final List<String> events = new ArrayList<>();
    private QPlayControllerImpl controller;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (String uri : new String[] {URI_A, URI_B, URI_C}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        controller = new QPlayControllerImpl(app);
        // The name given here is what description.xml must report as friendlyName before setUp
        // returns.
        controller.attachDevice("Test Renderer");
        controller.initialize();
        // The listener is added before start() so it sees events from the very first request.
        controller.addPlaybackListener(new QPlayService.PlaybackListener() {
            @Override public void onShowQPlayIcon() { events.add("icon"); }
            @Override public void onStateChanged(QPlayService.TransportState state) { events.add("state:" + state.name()); }
            @Override public void onPositionChanged(int positionMs, int durationMs) { }
            @Override public void onTrackChanged(TrackMetadata metadata, int queueIndex, int queueSize) {
                events.add("track:" + (metadata == null ? null : metadata.getTitle()) + " " + queueIndex + "/" + queueSize);
            }
            @Override public void onLyricChanged(String lyrics) { events.add("lyric:" + lyrics); }
            @Override public void onVolumeChanged(int volume, boolean mute) { }
            @Override public void onEventUnsubscribed(String serviceType, String sid, int subscriberCount) {
                events.add("unsubscribed:" + serviceType + " " + subscriberCount);
            }
        });
        controller.start();
        // Up to 200 tries. A refused connection sleeps 50 ms, about 10 s in all. An answer without
        // the name retries at once.
        for (int i = 0; i < 200; i++) {
            try {
                if (http("GET", BASE + "/description.xml", null, null)[1].contains("<friendlyName>Test Renderer</friendlyName>")) return;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("renderer did not start");
    }

    @After
    public void tearDown() throws Exception {
        // After release, each successful connect means the port still listens; the first refused
        // connect ends the wait, giving up after about 5 s.
        controller.release();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", 29520)) {
                Thread.sleep(50);
            } catch (Exception closed) {
                return;
            }
        }
    }

    /**
     * Returns {status code, body}. Bodies of 4xx and 5xx answers come from the error stream, so
     * SOAP faults can still be printed in assertion messages. The timeouts make a hung renderer
     * fail the test instead of blocking it.
     */
    private static String[] http(String method, String url, String soapAction, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(2000);
        c.setReadTimeout(5000);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            c.setRequestProperty("SOAPACTION", soapAction);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String[] {String.valueOf(code), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }

    /**
     * "&" is replaced first, so the entities added afterwards are not escaped again: "<a&b>"
     * becomes "&lt;a&amp;b&gt;".
     */
    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * args are name/value pairs; an odd count throws ArrayIndexOutOfBoundsException. For example,
     * soap(AVT, "Play", "InstanceID", "0") posts <u:Play
     * xmlns:u="…AVTransport:1"><InstanceID>0</InstanceID></u:Play> with SOAPACTION
     * "…AVTransport:1#Play", quotes included.
     */
    private static String[] soap(String path, String action, String... args) throws Exception {
        String type = path.equals(QUEUE) ? QUEUE_TYPE : AVT_TYPE;
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + type + "\">");
        for (int i = 0; i < args.length; i += 2) {
            b.append('<').append(args[i]).append('>').append(escape(args[i + 1])).append("</").append(args[i]).append('>');
        }
        b.append("</u:").append(action).append("></s:Body></s:Envelope>");
        return http("POST", BASE + path, "\"" + type + "#" + action + "\"", b.toString());
    }

    /**
     * Takes the first element of that name. The non-greedy DOTALL match spans line breaks. A
     * missing element fails with the whole body as the message.
     */
    private static String out(String[] answer, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(answer[1]);
        assertTrue(answer[1], m.find());
        // "&amp;" is decoded last, so "&amp;lt;" yields "&lt;" and not "<".
        return m.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /**
     * Takes triples of title, URI and lyric, e.g. ("One", URI_A, null) gives
     * {"title":"One","trackURIs":["…a.mp3"]}. A null lyric is left out. The lyric goes through
     * Gson so its newlines and quotes are JSON-escaped. Titles and URIs are inserted raw and must
     * need no escaping.
     */
    private static String tracks(String... titleUriLyric) {
        StringBuilder b = new StringBuilder("{\"TracksMetaData\":[");
        for (int i = 0; i < titleUriLyric.length; i += 3) {
            if (i > 0) b.append(',');
            b.append("{\"title\":\"").append(titleUriLyric[i]).append("\",\"trackURIs\":[\"").append(titleUriLyric[i + 1]).append("\"]");
            if (titleUriLyric[i + 2] != null) b.append(",\"lyric\":").append(new Gson().toJson(titleUriLyric[i + 2]));
            b.append('}');
        }
        return b.append("]}").toString();
    }

    private List<String> titles() throws Exception {
        // Asks for at most 10 tracks from index 0 and reads the JSON out of the TracksMetaData
        // element.
        String json = out(soap(QUEUE, "GetTracksInfo", "StartingIndex", "0", "NumberOfTracks", "10"), "TracksMetaData");
        List<String> titles = new ArrayList<>();
        for (TrackMetadata t : new Gson().fromJson(json, TracksMetaDataWrapper.class).getTracksMetaData()) titles.add(t.getTitle());
        return titles;
    }

    private static void idle() {
        // Runs what is already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last(String prefix) {
        String found = null;
        for (String e : events) if (e.startsWith(prefix)) found = e;
        return found;
    }

    private void setQueueAndPlay(String tracksJson) throws Exception {
        // NextIndex 0 together with Play starts the queue from its first track; both requests must
        // answer 200.
        assertEquals("200", soap(QUEUE, "SetTracksInfo", "QueueID", "q1", "StartingIndex", "0", "NextIndex", "0",
                "TracksMetaData", tracksJson)[0]);
        assertEquals("200", soap(AVT, "Play", "InstanceID", "0", "Speed", "1")[0]);
        idle();
    }

    @Test
    public void queuePlaysThenPauses() throws Exception {
        setQueueAndPlay(tracks("One", URI_A, null, "Two", URI_B, null));
        // "0/2" is queue index 0 of a two-track queue.
        assertTrue(events.toString(), events.contains("track:One 0/2"));
        assertEquals("state:PLAYING", last("state:"));
        // The SOAP state is checked separately from the listener event.
        assertEquals("PLAYING", out(soap(AVT, "GetTransportInfo", "InstanceID", "0"), "CurrentTransportState"));

        soap(AVT, "Pause", "InstanceID", "0");
        idle();
        assertEquals("state:PAUSED_PLAYBACK", last("state:"));
        assertEquals("PAUSED_PLAYBACK", out(soap(AVT, "GetTransportInfo", "InstanceID", "0"), "CurrentTransportState"));
    }

    @Test
    public void lyricLineFollowsThePosition() throws Exception {
        // LRC text: a [ti:] tag line, then lines stamped [mm:ss.xx] at 0 s, 10 s and 30.5 s.
        setQueueAndPlay(tracks("Sung", URI_A, "[ti:Sung]\n[00:00.00]first line\n[00:10.00]second line\n[00:30.50]third line"));
        // The track's lyric is read off the main thread; the first line shows once it is there.
        for (int i = 0; i < 100 && !events.contains("lyric:first line"); i++) {
            // Each round advances the looper clock 50 ms and gives the reading thread 20 ms; at
            // most 100 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals("lyric:first line", last("lyric:"));

        // 31 s is past the 30.5 s stamp, so the third line applies.
        soap(AVT, "Seek", "InstanceID", "0", "Unit", "REL_TIME", "Target", "00:00:31");
        idle();
        assertEquals("lyric:third line", last("lyric:"));
        // Seeking back to 12 s, between the 10 s and 30.5 s stamps, must pick the earlier line
        // again.
        soap(AVT, "Seek", "InstanceID", "0", "Unit", "REL_TIME", "Target", "00:00:12");
        idle();
        assertEquals("lyric:second line", last("lyric:"));
    }

    @Test
    public void queueIsReadInsertedAndRemoved() throws Exception {
        // The queue is only set, not played.
        soap(QUEUE, "SetTracksInfo", "QueueID", "q1", "StartingIndex", "0", "NextIndex", "0",
                "TracksMetaData", tracks("One", URI_A, null, "Two", URI_B, null));
        assertEquals(List.of("One", "Two"), titles());

        // Inserting at index 1 puts "Three" between the two tracks already there.
        String[] inserted = soap(QUEUE, "InsertTracks", "QueueID", "q1", "StartingIndex", "1", "TracksMetaData", tracks("Three", URI_C, null));
        assertEquals("1", out(inserted, "NumberOfSuccess"));
        assertEquals(List.of("One", "Three", "Two"), titles());

        // Two tracks from index 0 are "One" and "Three", leaving "Two".
        String[] removed = soap(QUEUE, "RemoveTracks", "QueueID", "q1", "StartingIndex", "0", "NumberOfTracks", "2");
        assertEquals("2", out(removed, "NumberOfSuccess"));
        assertEquals("1", out(soap(QUEUE, "GetTracksCount"), "NrTracks"));
        assertEquals(List.of("Two"), titles());
    }

    @Test
    public void subscriberGetsStateEventsAndLeaving() throws Exception {
        try (MockWebServer callback = new MockWebServer()) {
            // Four empty 200 answers are queued for the renderer's NOTIFY requests. Port 0 lets
            // the system pick a free port.
            for (int i = 0; i < 4; i++) callback.enqueue(new MockResponse());
            callback.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
            // HttpURLConnection refuses SUBSCRIBE as a method, so the request is written by hand.
            String sid;
            // readAllBytes returns only when the renderer closes the connection after its answer.
            try (Socket s = new Socket("127.0.0.1", 29520)) {
                s.getOutputStream().write(("SUBSCRIBE /AVTransport/event HTTP/1.1\r\nHOST: 127.0.0.1:29520\r\nCALLBACK: <"
                        + callback.url("/avt") + ">\r\nNT: upnp:event\r\nTIMEOUT: Second-300\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                String head = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                // The SID from this answer is what UNSUBSCRIBE must send back.
                Matcher m = Pattern.compile("SID: (\\S+)").matcher(head);
                assertTrue(head, m.find());
                sid = m.group(1);
            }
            idle();
            assertTrue(events.toString(), events.contains("icon"));
            // The first NOTIFY must come within 5 s and report STOPPED; quotes inside the event
            // value arrive XML-escaped.
            RecordedRequest initial = callback.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("NOTIFY", initial.getMethod());
            assertTrue(initial.getBody().readUtf8().contains("TransportState val=&quot;STOPPED&quot;"));

            setQueueAndPlay(tracks("One", URI_A, null));
            String played = "";
            // Up to five NOTIFYs are read until one reports PLAYING; a 5 s timeout yields null,
            // counted as empty.
            for (int i = 0; i < 5 && !played.contains("PLAYING"); i++) {
                RecordedRequest r = callback.takeRequest(5, TimeUnit.SECONDS);
                played = r == null ? "" : r.getBody().readUtf8();
            }
            assertTrue(played, played.contains("TransportState val=&quot;PLAYING&quot;"));

            try (Socket s = new Socket("127.0.0.1", 29520)) {
                s.getOutputStream().write(("UNSUBSCRIBE /AVTransport/event HTTP/1.1\r\nHOST: 127.0.0.1:29520\r\nSID: " + sid
                        + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                assertTrue(new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8).startsWith("HTTP/1.1 200"));
            }
            idle();
            // The count reported after leaving is the number of subscribers still left, here 0.
            assertEquals("unsubscribed:" + AVT_TYPE + " 0", last("unsubscribed:"));
        }
    }

    @Test
    public void networkChangeRestartsTheRendererOnTheAddressTheDeviceHasNow() throws Exception {
        // On the new network the device has another address, where the phone looks for the renderer.
        System.setProperty(HostInterface.HOST_PROPERTY, "127.0.0.2");
        try {
            ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            // Calls onAvailable on every registered network callback with a new network, as the
            // system does when one comes up.
            for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                callback.onAvailable(ShadowNetwork.newInstance(2));
            }
            String name = "";
            // Polls the new address for up to about 10 s; connection errors count as not yet
            // started.
            for (int i = 0; i < 200 && name.isEmpty(); i++) {
                Thread.sleep(50);
                try {
                    name = out(http("GET", "http://127.0.0.2:29520/description.xml", null, null), "friendlyName");
                } catch (Exception notYet) {
                    name = "";
                }
            }
            assertEquals("Test Renderer", name);
        } finally {
            System.clearProperty(HostInterface.HOST_PROPERTY);
        }
    }

    @Test
    public void anotherDeviceAttachedWhileRunningTakesOverThePort() throws Exception {
        // Attaching stops the running renderer, so the new one gets the port and answers with its own name.
        // The stop is queued to another thread, so this is done a few times over.
        for (String room : new String[] {"Kitchen", "Hall", "Study"}) {
            // Each round attaches a new name while the previous renderer is still running on the
            // same port.
            controller.attachDevice(room);
            controller.initialize();
            controller.start();
            String name = "";
            // Stops as soon as description.xml gives this round's name, or after about 10 s.
            for (int i = 0; i < 200 && !name.equals(room); i++) {
                Thread.sleep(50);
                try {
                    name = out(http("GET", BASE + "/description.xml", null, null), "friendlyName");
                } catch (Exception between) {
                    name = "";
                }
            }
            assertEquals(room, name);
        }
    }
}
