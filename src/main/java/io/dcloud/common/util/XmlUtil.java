/*
 * Wraps a parsed XML DOM so callers can walk it through static helpers instead of the org.w3c.dom
 * API. XML_Parser parses a stream into a DHNode around the document's root element. getElement,
 * getElements and getAttributeValue then read direct children and attributes of any DHNode.
 */
package io.dcloud.common.util;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtil {

	/**
	 * XML 元素
	 */
	public static class DHNode {
		final Element mElement;

		DHNode(Element element) {
			mElement = element;
		}
	}

	public static DHNode XML_Parser(InputStream is) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
		return root != null ? new DHNode(root) : null;
	}

	public static String getAttributeValue(DHNode node, String name) {
		// An absent attribute gives null, so callers can tell it apart from an attribute that is
		// present but has no text.
		return node.mElement.hasAttribute(name) ? node.mElement.getAttribute(name) : null;
	}

	/**
	 * 第一个名为 name 的子元素，没有时为 null
	 */
	public static DHNode getElement(DHNode node, String name) {
		ArrayList<DHNode> elements = getElements(node, name);
		return elements != null && !elements.isEmpty() ? elements.get(0) : null;
	}

	/**
	 * 名为 name 的全部子元素；node 为 null 时返回 null
	 */
	public static ArrayList<DHNode> getElements(DHNode node, String name) {
		if (node == null) {
			return null;
		}
		ArrayList<DHNode> result = new ArrayList<DHNode>();
		NodeList children = node.mElement.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Only direct children are scanned, not deeper descendants. Text, comment and other
			// non-element nodes are skipped, and matches keep document order.
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) {
				result.add(new DHNode((Element) child));
			}
		}
		return result;
	}
}
