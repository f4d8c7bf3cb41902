// Stand-in for the Navajo document library (the maker's library can't be had): a message holding
// properties and child messages; an "array" message holds its elements ("array_element") instead.
// A message keeps no link to a parent or document, so one instance may sit in several documents.
package com.priverix.navajo.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Message implements Serializable {

	private static final long serialVersionUID = 1L;

	final String name;
	final String type;
	private volatile int index;
	final List<Property> properties = new CopyOnWriteArrayList<Property>();
	final List<Message> messages = new CopyOnWriteArrayList<Message>();

	Message(String name, String type) {
		this.name = name;
		this.type = type;
	}

	boolean isArray() {
		return "array".equals(type);
	}

	/** A property of this message, or along a path such as "Attributes/MatchId"; null when absent. */
	public Property getProperty(String path) {
		int slash = path.lastIndexOf('/');
		Message owner = slash < 0 ? this : getMessage(path.substring(0, slash));
		if (owner == null) {
			return null;
		}
		String name = path.substring(slash + 1);
		for (Property p : owner.properties) {
			if (p.name.equals(name)) {
				return p;
			}
		}
		return null;
	}

	/** A child along a path such as "A/B" or "Person@0" (element 0 of array Person); null when absent. */
	public Message getMessage(String path) {
		Message current = this;
		for (String step : path.split("/")) {
			int at = step.indexOf('@');
			String name = at < 0 ? step : step.substring(0, at);
			Message found = null;
			if (!current.isArray()) {
				for (Message m : current.messages) {
					if (m.name.equals(name)) {
						found = m;
						break;
					}
				}
			}
			if (found != null && at >= 0) {
				try {
					found = found.getMessage(Integer.parseInt(step.substring(at + 1)));
				} catch (NumberFormatException e) {
					found = null;
				}
			}
			if (found == null) {
				return null;
			}
			current = found;
		}
		return current;
	}

	/** The element at that index of an array message; null when there is none. */
	public Message getMessage(int index) {
		List<Message> elements = getElements();
		return index >= 0 && index < elements.size() ? elements.get(index) : null;
	}

	/** The elements of an array message in order; empty for any other message. */
	public ArrayList<Message> getElements() {
		return isArray() ? new ArrayList<Message>(messages) : new ArrayList<Message>();
	}

	public int getArraySize() {
		return getElements().size();
	}

	/** The position of this element in its array. */
	public int getIndex() {
		return index;
	}

	/** Replaces a property of the same name. */
	public synchronized void addProperty(Property property) {
		for (Property p : properties) {
			if (p.name.equals(property.name)) {
				if (p == property) {
					return;
				}
				properties.set(properties.indexOf(p), property);
				return;
			}
		}
		properties.add(property);
	}

	/** Adds a child (an element for an array message); adding the same instance again does nothing. */
	public synchronized void addMessage(Message message) {
		for (Message m : messages) {
			if (m == message) {
				return;
			}
		}
		messages.add(message);
		reindex();
	}

	public void addElement(Message element) {
		addMessage(element);
	}

	/** Removes the message from wherever it sits below this one; null is ignored. */
	public synchronized void removeMessage(Message message) {
		if (message == null) {
			return;
		}
		for (int i = 0; i < messages.size(); i++) {
			if (messages.get(i) == message) {
				messages.remove(i);
				reindex();
				return;
			}
		}
		for (Message m : messages) {
			m.removeMessage(message);
		}
	}

	private void reindex() {
		if (isArray()) {
			for (int i = 0; i < messages.size(); i++) {
				messages.get(i).index = i;
			}
		}
	}

	/** A deep copy, attached nowhere. */
	public Message copy() {
		Message copy = new Message(name, type);
		copy.index = index;
		for (Property p : properties) {
			copy.properties.add(p.copy());
		}
		for (Message m : messages) {
			copy.messages.add(m.copy());
		}
		return copy;
	}
}
