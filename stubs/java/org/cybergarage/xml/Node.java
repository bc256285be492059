// Stand-in for the UPnP stack's XML node: an element tree read from a stream (names, attributes,
// text values, children) and written back as XML text.
package org.cybergarage.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class Node {
    private final String name;
    private String value = "";
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<Node> children = new ArrayList<>();

    public Node(String name) {
        this.name = name;
    }

    /** Reads a whole XML document; gives its root element. */
    public static Node parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        return from(factory.newDocumentBuilder().parse(in).getDocumentElement());
    }

    private static Node from(Element element) {
        Node node = new Node(element.getTagName());
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            node.attributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        NodeList list = element.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            org.w3c.dom.Node child = list.item(i);
            if (child instanceof Element) {
                node.children.add(from((Element) child));
            } else if (child.getNodeType() == org.w3c.dom.Node.TEXT_NODE
                    || child.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        if (node.children.isEmpty()) node.value = text.toString().trim();
        return node;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value == null ? "" : value;
    }

    public String getAttributeValue(String name) {
        String v = attributes.get(name);
        return v == null ? "" : v;
    }

    /** First child element with this name, or null. */
    public Node getNode(String name) {
        for (Node child : children) {
            if (child.name.equals(name)) return child;
        }
        return null;
    }

    /** Value of the first child with this name, or "" when there is none. */
    public String getNodeValue(String name) {
        Node child = getNode(name);
        return child == null ? "" : child.value;
    }

    public List<Node> getNodes() {
        return children;
    }

    /** Child with this name, added when missing. */
    public Node getOrAddNode(String name) {
        Node child = getNode(name);
        if (child == null) {
            child = new Node(name);
            children.add(child);
        }
        return child;
    }

    public static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    private void write(StringBuilder out) {
        out.append('<').append(name);
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            out.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
        }
        out.append('>');
        if (children.isEmpty()) {
            out.append(escape(value));
        } else {
            for (Node child : children) child.write(out);
        }
        out.append("</").append(name).append('>');
    }

    /** The element and all below it as an XML document. */
    public String toXmlDocument() {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        write(out);
        return out.toString();
    }
}
