/*
 * Small helpers over the W3C DOM that find direct children by name and attribute, and read text
 * and attribute values. Each helper returns null when given a null node.
 */
package com.tappx.ads;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class XmlNodeUtils {
    public static Node findChildNode(Node node, String name, String attributeName, List attributeValues) {
        if (node != null) {
            ArrayList nodes = findChildNodes(node, name, attributeName, attributeValues);
            if (!(nodes == null || nodes.isEmpty())) {
                return (Node) nodes.get(0);
            }
        }
        return null;
    }

    /**
     * Checks only direct children, with exact, case-sensitive names. The attribute filter applies
     * only when both attributeName and attributeValues are given, and then a child without that
     * attribute is skipped. A null node gives null, while no matches give an empty list.
     */
    public static ArrayList findChildNodes(Node node, String name, String attributeName, List attributeValues) {
        if (node == null) {
            return null;
        }
        ArrayList children = new ArrayList();
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node item = childNodes.item(i);
            if (item.getNodeName().equals(name)) {
                if (attributeName != null && attributeValues != null) {
                    NamedNodeMap attributes = item.getAttributes();
                    if (attributes == null) {
                        continue;
                    }
                    Node namedItem = attributes.getNamedItem(attributeName);
                    if (namedItem == null || !attributeValues.contains(namedItem.getNodeValue())) {
                        continue;
                    }
                }
                children.add(item);
            }
        }
        return children;
    }

    /**
     * Reads only the first child node, trimmed, so any text after an inner element or comment is
     * left out.
     */
    public static String getNodeText(Node node) {
        if (node == null || node.getFirstChild() == null || node.getFirstChild().getNodeValue() == null) {
            return null;
        }
        return node.getFirstChild().getNodeValue().trim();
    }

    public static String getAttributeValue(Node node, String name) {
        if (node != null) {
            Node namedItem = node.getAttributes().getNamedItem(name);
            if (namedItem != null) {
                return namedItem.getNodeValue();
            }
        }
        return null;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well, so "12" gives 12 while a
     * missing or non-numeric attribute gives null.
     */
    public static Integer getIntAttribute(Node node, String name) {
        if (node != null) {
            try {
                return Integer.parseInt(getAttributeValue(node, name));
            } catch (NumberFormatException e) {
            }
        }
        return null;
    }
}
