// Stand-in for the Navajo document library (the maker's library can't be had): a document of
// top-level messages, written as TML-like XML:
//   <tml>
//     <message name="Input" type="simple"><property name="Id" type="integer" value="7"/></message>
//     <message name="Person" type="array">
//       <message name="Person" type="array_element"><property .../></message></message>
//     <message name="M"><property name="S" type="selection">
//       <option name="Yes" value="1" selected="true"/></property></message>
//   </tml>
// A property without a value attribute has none; a "binary" value is base64. Elements are written
// under their array's name. NavajoFactory.createNavajo(InputStream) reads it back.
package com.priverix.navajo.document;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class Navajo implements Serializable {

	private static final long serialVersionUID = 1L;

	final Message root = new Message("", "simple");

	Navajo() {
	}

	/** Adds a top-level message (one of any document) and returns it; the same instance again does nothing. */
	public Message addMessage(Message message) {
		root.addMessage(message);
		return message;
	}

	/** A message by path, e.g. "A/B" or "Person@0"; null when absent. */
	public Message getMessage(String path) {
		return root.getMessage(path);
	}

	/** A property by path, e.g. "Binary/Binary"; null when absent. */
	public Property getProperty(String path) {
		return root.getProperty(path);
	}

	public NavajoFactory getNavajoFactory() {
		return NavajoFactory.getInstance();
	}

	/** Writes the document as UTF-8 XML and flushes; the stream is left open. */
	public void write(OutputStream out) throws NavajoException {
		try {
			Writer w = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tml>\n");
			for (Message m : root.messages) {
				write(w, m, m.name, m.type, 1);
			}
			w.write("</tml>\n");
			w.flush();
		} catch (IOException e) {
			throw new NavajoException(e);
		}
	}

	private static void write(Writer w, Message m, String name, String type, int depth) throws IOException {
		indent(w, depth);
		w.write("<message name=\"" + escape(name) + "\" type=\"" + escape(type) + "\">\n");
		for (Property p : m.properties) {
			indent(w, depth + 1);
			w.write("<property name=\"" + escape(p.name) + "\" type=\"" + escape(p.type) + "\"");
			if (p.rawValue() != null) {
				w.write(" value=\"" + escape(p.rawValue()) + "\"");
			}
			if (p.selections.isEmpty()) {
				w.write("/>\n");
				continue;
			}
			w.write(">\n");
			for (Selection s : p.selections) {
				indent(w, depth + 2);
				w.write("<option name=\"" + escape(s.getName()) + "\" value=\"" + escape(s.getValue())
						+ "\" selected=\"" + s.isSelected() + "\"/>\n");
			}
			indent(w, depth + 1);
			w.write("</property>\n");
		}
		for (Message child : m.messages) {
			if (m.isArray()) {
				write(w, child, name, "array_element", depth + 1);
			} else {
				write(w, child, child.name, child.type, depth + 1);
			}
		}
		indent(w, depth);
		w.write("</message>\n");
	}

	private static void indent(Writer w, int depth) throws IOException {
		for (int i = 0; i < depth; i++) {
			w.write("  ");
		}
	}

	/** Escapes for an attribute; tab, CR and LF as character references so parsing keeps them. */
	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '\t': b.append("&#9;"); break;
			case '\n': b.append("&#10;"); break;
			case '\r': b.append("&#13;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}
}
