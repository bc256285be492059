// Stand-in for the UPnP stack's service: its description node, the actions and state variables of
// its SCPD, and its event subscribers, to whom changed evented variables are sent (GENA NOTIFY).
package org.cybergarage.upnp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.cybergarage.xml.Node;

public class Service {
    private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "upnp-events");
        t.setDaemon(true);
        return t;
    });

    private static class Subscriber {
        final List<String> callbacks;
        long expiresAt;
        long seq = 0;

        Subscriber(List<String> callbacks, long expiresAt) {
            this.callbacks = callbacks;
            this.expiresAt = expiresAt;
        }
    }

    private final Node serviceNode;
    private String scpd = "";
    private Node scpdNode = null;
    private final Map<String, StateVariable> stateVariables = new LinkedHashMap<>();
    private final Map<String, Subscriber> subscribers = new LinkedHashMap<>();

    Service(Node serviceNode) {
        this.serviceNode = serviceNode;
    }

    public String getServiceType() {
        return serviceNode.getNodeValue("serviceType");
    }

    public String getSCPDURL() {
        return serviceNode.getNodeValue("SCPDURL");
    }

    public void setSCPDURL(String url) {
        serviceNode.getOrAddNode("SCPDURL").setValue(url);
    }

    public String getControlURL() {
        return serviceNode.getNodeValue("controlURL");
    }

    public String getEventSubURL() {
        return serviceNode.getNodeValue("eventSubURL");
    }

    String getSCPDData() {
        return scpd;
    }

    /** Reads the service description (actions, arguments, state variables); false if it can't be read. */
    public boolean loadSCPD(InputStream in) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bytes.write(buf, 0, n);
            in.close();
            Node root = Node.parse(new ByteArrayInputStream(bytes.toByteArray()));
            Map<String, StateVariable> vars = new LinkedHashMap<>();
            Node table = root.getNode("serviceStateTable");
            if (table != null) {
                for (Node v : table.getNodes()) {
                    if (!v.getName().equals("stateVariable")) continue;
                    String name = v.getNodeValue("name");
                    vars.put(name, new StateVariable(name, !"no".equals(v.getAttributeValue("sendEvents")),
                            v.getNodeValue("defaultValue"), this));
                }
            }
            synchronized (this) {
                scpd = bytes.toString(StandardCharsets.UTF_8.name());
                scpdNode = root;
                stateVariables.clear();
                stateVariables.putAll(vars);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized StateVariable getStateVariable(String name) {
        return stateVariables.get(name);
    }

    /** A fresh action of this name with the SCPD's arguments, or null when the SCPD has none such. */
    synchronized Action newAction(String name) {
        Node list = scpdNode == null ? null : scpdNode.getNode("actionList");
        if (list == null) return null;
        for (Node a : list.getNodes()) {
            if (!a.getName().equals("action") || !a.getNodeValue("name").equals(name)) continue;
            Action action = new Action(name, this);
            Node args = a.getNode("argumentList");
            if (args != null) {
                for (Node arg : args.getNodes()) {
                    if (arg.getName().equals("argument")) {
                        action.addArgument(new Argument(arg.getNodeValue("name"), arg.getNodeValue("direction")));
                    }
                }
            }
            return action;
        }
        return null;
    }

    // ---- events ----

    private static long expiry(long timeoutSeconds) {
        return timeoutSeconds <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutSeconds * 1000;
    }

    /** Adds a subscriber for these callback URLs; gives its SID and sends it every evented variable. */
    synchronized String subscribe(List<String> callbacks, long timeoutSeconds) {
        String sid = "uuid:" + UUID.randomUUID();
        subscribers.put(sid, new Subscriber(callbacks, expiry(timeoutSeconds)));
        Map<String, String> all = new LinkedHashMap<>();
        for (StateVariable v : stateVariables.values()) {
            if (v.isSendEvents()) all.put(v.getName(), v.getValue());
        }
        send(sid, subscribers.get(sid), all);
        return sid;
    }

    synchronized boolean renew(String sid, long timeoutSeconds) {
        Subscriber s = subscribers.get(sid);
        if (s == null) return false;
        s.expiresAt = expiry(timeoutSeconds);
        return true;
    }

    /** Removes the subscriber; -1 when there was none with this SID, else the subscribers left. */
    synchronized int unsubscribe(String sid) {
        if (subscribers.remove(sid) == null) return -1;
        return subscribers.size();
    }

    public synchronized int getSubscriberCount() {
        return subscribers.size();
    }

    synchronized void notify(StateVariable variable) {
        long now = System.currentTimeMillis();
        subscribers.values().removeIf(s -> s.expiresAt < now);
        Map<String, String> one = new LinkedHashMap<>();
        one.put(variable.getName(), variable.getValue());
        for (Map.Entry<String, Subscriber> e : subscribers.entrySet()) {
            send(e.getKey(), e.getValue(), one);
        }
    }

    private static void send(String sid, Subscriber subscriber, Map<String, String> properties) {
        long seq = subscriber.seq++;
        StringBuilder body = new StringBuilder(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">");
        for (Map.Entry<String, String> p : properties.entrySet()) {
            body.append("<e:property><").append(p.getKey()).append('>').append(Node.escape(p.getValue()))
                    .append("</").append(p.getKey()).append("></e:property>");
        }
        body.append("</e:propertyset>");
        List<String> callbacks = new ArrayList<>(subscriber.callbacks);
        EVENTS.execute(() -> {
            for (String callback : callbacks) {
                if (post(callback, sid, seq, body.toString())) return;
            }
        });
    }

    private static boolean post(String callback, String sid, long seq, String body) {
        try {
            URI uri = new URI(callback);
            int port = uri.getPort() < 0 ? 80 : uri.getPort();
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            byte[] content = body.getBytes(StandardCharsets.UTF_8);
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(uri.getHost(), port), 3000);
                socket.setSoTimeout(3000);
                String head = "NOTIFY " + path + " HTTP/1.1\r\n"
                        + "HOST: " + uri.getHost() + ":" + port + "\r\n"
                        + "CONTENT-TYPE: text/xml; charset=\"utf-8\"\r\n"
                        + "CONTENT-LENGTH: " + content.length + "\r\n"
                        + "NT: upnp:event\r\nNTS: upnp:propchange\r\n"
                        + "SID: " + sid + "\r\nSEQ: " + seq + "\r\nConnection: close\r\n\r\n";
                OutputStream out = socket.getOutputStream();
                out.write(head.getBytes(StandardCharsets.UTF_8));
                out.write(content);
                out.flush();
                InputStream in = socket.getInputStream();
                byte[] status = new byte[12];
                int n = in.read(status);
                return n >= 12 && new String(status, StandardCharsets.US_ASCII).startsWith("HTTP/1.") && status[9] == '2';
            }
        } catch (Exception e) {
            return false;
        }
    }
}
