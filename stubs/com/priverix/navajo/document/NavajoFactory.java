// Stand-in for the Navajo document library (the maker's library can't be had): makes documents,
// messages and properties, and reads documents in the XML that Navajo.write writes.
package com.priverix.navajo.document;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class NavajoFactory {

	private static final NavajoFactory INSTANCE = new NavajoFactory();

	private NavajoFactory() {
	}

	/** The one factory; it holds no state, so any thread may use it. */
	public static NavajoFactory getInstance() {
		return INSTANCE;
	}

	public Navajo createNavajo() {
		return new Navajo();
	}

	/** Reads a document written by Navajo.write, then closes the stream. */
	public Navajo createNavajo(InputStream in) throws NavajoException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setExpandEntityReferences(false);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			// Reports problems only by throwing, without printing them.
			builder.setErrorHandler(new DefaultHandler());
			Element tml = builder.parse(in).getDocumentElement();
			Navajo doc = new Navajo();
			read(tml, doc.root);
			return doc;
		} catch (Exception e) {
			throw new NavajoException(e);
		} finally {
			try {
				in.close();
			} catch (Exception ignored) {
			}
		}
	}

	private static void read(Element from, Message to) {
		for (Node n = from.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element e = (Element) n;
			if ("message".equals(e.getTagName())) {
				String type = e.hasAttribute("type") ? e.getAttribute("type") : "simple";
				Message m = new Message(e.getAttribute("name"), type);
				read(e, m);
				to.addMessage(m);
			} else if ("property".equals(e.getTagName())) {
				Property p = new Property(e.getAttribute("name"),
						e.hasAttribute("type") ? e.getAttribute("type") : "string",
						e.hasAttribute("value") ? e.getAttribute("value") : null);
				for (Node o = e.getFirstChild(); o != null; o = o.getNextSibling()) {
					if (o instanceof Element && "option".equals(((Element) o).getTagName())) {
						Element oe = (Element) o;
						p.selections.add(new Selection(oe.getAttribute("name"), oe.getAttribute("value"),
								"true".equals(oe.getAttribute("selected"))));
					}
				}
				to.properties.add(p);
			}
		}
	}

	/** A plain message, not yet attached. */
	public Message createMessage(Navajo doc, String name) {
		return new Message(name, "simple");
	}

	/** A message of type "array", "array_element" or "simple", not yet attached. */
	public Message createMessage(Navajo doc, String name, String type) {
		return new Message(name, type);
	}

	/** The value is kept verbatim (null allowed); length, description and direction are not kept. */
	public Property createProperty(Navajo doc, String name, String type, String value, int length,
			String description, String direction) {
		return new Property(name, type, value);
	}
}
