// Stand-in for the UPnP stack's device: reads the device description, keeps its services, and on
// start() serves over HTTP on its port: the description, each SCPD, SOAP control (handed to the
// ActionListener, answered with the out arguments or a UPnP error) and event (un)subscription.
// It sends no SSDP multicast: a controller is given the description URL (getLocation()).
package org.cybergarage.upnp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.cybergarage.http.HTTPServer;
import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.control.ActionListener;
import org.cybergarage.upnp.event.SubscriptionListener;
import org.cybergarage.xml.Node;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Device {
    private static final String XML = "text/xml; charset=\"utf-8\"";
    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private final Node rootNode;
    private final Node deviceNode;
    private final List<Service> services = new ArrayList<>();
    private volatile ActionListener actionListener;
    private volatile SubscriptionListener subscriptionListener;
    private int httpPort = 4004;
    private HTTPServer server;
    private String boundAddress = "";

    public Device(InputStream description) {
        try {
            rootNode = Node.parse(description);
            description.close();
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable device description", e);
        }
        deviceNode = rootNode.getNode("device");
        if (deviceNode == null) throw new IllegalArgumentException("Device description has no device node");
        Node list = deviceNode.getNode("serviceList");
        if (list != null) {
            for (Node s : list.getNodes()) {
                if (s.getName().equals("service")) services.add(new Service(s));
            }
        }
    }

    public Node getRootNode() {
        return rootNode;
    }

    public Node getDeviceNode() {
        return deviceNode;
    }

    public Service getService(String serviceType) {
        for (Service s : services) {
            if (s.getServiceType().equals(serviceType)) return s;
        }
        return null;
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    public void setSubscriptionListener(SubscriptionListener listener) {
        subscriptionListener = listener;
    }

    public synchronized int getHttpPort() {
        return httpPort;
    }

    public synchronized void setHttpPort(int port) {
        httpPort = port;
    }

    /** Path under which the device description is served. */
    public String getDescriptionFilePath() {
        return "/description.xml";
    }

    /** URL of the description while the device runs. */
    public synchronized String getLocation() {
        return "http://" + boundAddress + ":" + httpPort + getDescriptionFilePath();
    }

    /** Starts serving on HostInterface's address and the HTTP port; false when the port can't be had. */
    public synchronized boolean start() {
        if (server != null) return true;
        String address = HostInterface.getInterface();
        HTTPServer s = new HTTPServer();
        if (!s.open(address, httpPort)) return false;
        s.start(this::handle);
        boundAddress = address;
        server = s;
        return true;
    }

    public synchronized boolean stop() {
        if (server != null) server.stop();
        server = null;
        return true;
    }

    private HTTPServer.Response handle(HTTPServer.Request request) {
        String path = request.path;
        if ((request.method.equals("GET") || request.method.equals("HEAD"))) {
            if (path.equals(getDescriptionFilePath())) {
                return new HTTPServer.Response(200, "OK", XML, rootNode.toXmlDocument());
            }
            for (Service s : services) {
                if (path.equals(s.getSCPDURL())) return new HTTPServer.Response(200, "OK", XML, s.getSCPDData());
            }
        }
        for (Service s : services) {
            if (path.equals(s.getControlURL()) && request.method.equals("POST")) return control(s, request);
            if (path.equals(s.getEventSubURL())) {
                if (request.method.equals("SUBSCRIBE")) return subscribe(s, request);
                if (request.method.equals("UNSUBSCRIBE")) return unsubscribe(s, request);
            }
        }
        return new HTTPServer.Response(404, "Not Found", null, null);
    }

    // ---- SOAP control ----

    private static Element firstElement(org.w3c.dom.Node parent) {
        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i) instanceof Element) return (Element) list.item(i);
        }
        return null;
    }

    private static String localName(Element e) {
        return e.getLocalName() != null ? e.getLocalName() : e.getTagName();
    }

    private HTTPServer.Response control(Service service, HTTPServer.Request request) {
        Element call;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(request.body.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement();
            NodeList bodies = envelope.getElementsByTagNameNS(SOAP_ENV, "Body");
            call = bodies.getLength() == 0 ? null : firstElement(bodies.item(0));
        } catch (Exception e) {
            call = null;
        }
        if (call == null) return fault(Action.INVALID_ACTION, "Invalid Action");
        Action action = service.newAction(localName(call));
        if (action == null) return fault(Action.INVALID_ACTION, "Invalid Action");
        NodeList args = call.getChildNodes();
        for (int i = 0; i < args.getLength(); i++) {
            if (!(args.item(i) instanceof Element)) continue;
            Element arg = (Element) args.item(i);
            Argument a = action.getArgument(localName(arg));
            if (a != null && a.isInDirection()) a.setValue(arg.getTextContent());
        }
        ActionListener listener = actionListener;
        boolean ok;
        try {
            ok = listener != null && listener.actionControlReceived(action);
        } catch (RuntimeException e) {
            ok = false;
        }
        if (!ok) {
            int code = action.getStatusCode() == 0 ? Action.ACTION_FAILED : action.getStatusCode();
            String description = action.getStatusDescription().isEmpty() ? "Action Failed" : action.getStatusDescription();
            return fault(code, description);
        }
        StringBuilder out = new StringBuilder();
        for (Argument a : action.getArgumentList()) {
            if (!a.isOutDirection()) continue;
            out.append('<').append(a.getName()).append('>').append(Node.escape(a.getValue()))
                    .append("</").append(a.getName()).append('>');
        }
        String body = "<u:" + action.getName() + "Response xmlns:u=\"" + service.getServiceType() + "\">"
                + out + "</u:" + action.getName() + "Response>";
        return new HTTPServer.Response(200, "OK", XML, envelope(body));
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"" + SOAP_ENV + "\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body
                + "</s:Body></s:Envelope>";
    }

    private static HTTPServer.Response fault(int code, String description) {
        String body = "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
                + "<errorDescription>" + Node.escape(description) + "</errorDescription></UPnPError>"
                + "</detail></s:Fault>";
        return new HTTPServer.Response(500, "Internal Server Error", XML, envelope(body));
    }

    // ---- GENA subscription ----

    private static long timeoutSeconds(String header) {
        String h = header.trim().toLowerCase(Locale.ROOT);
        if (h.startsWith("second-")) {
            if (h.equals("second-infinite")) return 0;
            try {
                return Long.parseLong(h.substring(7));
            } catch (NumberFormatException ignored) {
            }
        }
        return 1800;
    }

    private HTTPServer.Response subscribe(Service service, HTTPServer.Request request) {
        long timeout = timeoutSeconds(request.getHeader("TIMEOUT"));
        String sid = request.getHeader("SID");
        HTTPServer.Response response;
        if (!sid.isEmpty()) {
            if (!service.renew(sid, timeout)) return new HTTPServer.Response(412, "Precondition Failed", null, null);
            response = new HTTPServer.Response(200, "OK", null, null);
        } else {
            List<String> callbacks = new ArrayList<>();
            Matcher m = Pattern.compile("<([^>]+)>").matcher(request.getHeader("CALLBACK"));
            while (m.find()) callbacks.add(m.group(1));
            if (callbacks.isEmpty() || !request.getHeader("NT").equals("upnp:event")) {
                return new HTTPServer.Response(412, "Precondition Failed", null, null);
            }
            sid = service.subscribe(callbacks, timeout);
            response = new HTTPServer.Response(200, "OK", null, null);
            SubscriptionListener listener = subscriptionListener;
            if (listener != null) listener.subscribed(service, sid, service.getSubscriberCount());
        }
        response.headers.put("SID", sid);
        response.headers.put("TIMEOUT", timeout == 0 ? "Second-infinite" : "Second-" + timeout);
        return response;
    }

    private HTTPServer.Response unsubscribe(Service service, HTTPServer.Request request) {
        String sid = request.getHeader("SID");
        int left = service.unsubscribe(sid);
        if (left < 0) return new HTTPServer.Response(412, "Precondition Failed", null, null);
        SubscriptionListener listener = subscriptionListener;
        if (listener != null) listener.unsubscribed(service, sid, left);
        return new HTTPServer.Response(200, "OK", null, null);
    }
}
