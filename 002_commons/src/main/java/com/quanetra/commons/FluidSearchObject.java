package com.quanetra.commons;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A live, paged search result (type="set"). Its children are the current page, each holding the
 * id of one result object as text.
 */
public class FluidSearchObject extends FluidObject {

	/** A search lives this long after its creation or last paging. */
	private static final long LIFETIME = 5 * 60 * 1000;

	private String query;
	private String order;
	private int start;
	private int limit;
	private String from;
	private List results;
	private long expires;

	/**
	 * True if fo matches the path: the node is then added or replaced. A node that no longer
	 * matches is removed, which also returns true.
	 */
	public boolean checkObject(FluidObject fo) {
		int i = indexOf(fo);
		boolean match = matches(fo);
		if (!match && i < 0)
			return false;
		if (i >= 0)
			results.remove(i);
		if (match) {
			results.add(fo);
			sort();
		}
		refresh();
		return true;
	}

	public boolean deleteObject(FluidObject fo) {
		int i = indexOf(fo);
		if (i < 0)
			return false;
		results.remove(i);
		refresh();
		return true;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() > expires;
	}

	public void sendResultSet(ClientPipe pipe) {
		Fcml fcml = new Fcml(pipe.getId(), from);
		fcml.addChild(clone(null));
		pipe.sendMessage(fcml);
	}

	/**
	 * Sets the 0-based start of the page.
	 */
	public void setCurrentIndex(int start) {
		this.start = Math.max(0, start);
		expires = System.currentTimeMillis() + LIFETIME;
		refresh();
	}

	private boolean matches(FluidObject fo) {
		try {
			return new ExpressionTree(query, null, null, null).walk(fo);
		} catch (IOException e) {
			return false;
		}
	}

	private int indexOf(FluidObject fo) {
		String key = fo.getLogName();
		for (int i = 0; i < results.size(); i++) {
			if (key.equals(((FluidObject) results.get(i)).getLogName()))
				return i;
		}
		return -1;
	}

	/**
	 * Orders by the attribute named in order, numerically when both values are numbers; a
	 * leading '!' means descending.
	 */
	private void sort() {
		if (order == null || order.length() == 0)
			return;
		final boolean descending = order.charAt(0) == '!';
		final String attribute = descending ? order.substring(1) : order;
		Collections.sort(results, new Comparator() {
			public int compare(Object a, Object b) {
				String x = ((FluidObject) a).getAttributeValue(attribute);
				String y = ((FluidObject) b).getAttributeValue(attribute);
				x = x == null ? "" : x;
				y = y == null ? "" : y;
				int c;
				try {
					c = Double.compare(Double.parseDouble(x), Double.parseDouble(y));
				} catch (NumberFormatException e) {
					c = x.compareTo(y);
				}
				return descending ? -c : c;
			}
		});
	}

	private void refresh() {
		List page = new ArrayList();
		for (int i = start; i < results.size() && i < start + limit; i++) {
			FluidObject item = new FluidObject(new MethodId("item"));
			item.setText(((FluidObject) results.get(i)).getLogName());
			page.add(item);
		}
		setChildren(page);
	}

	/**
	 * @param path "type", "type[@attr='v']", "type[@attr!='v']", or "*" for any type
	 * @param order attribute name, with a leading '!' for descending, or ""
	 * @param from the requester, "client@domain"
	 */
	public FluidSearchObject(MethodId id, String path, String order, int start, int limit,
			String from, Collection results) {
		super(id);
		putAttribute(FcmlExecutor.ATTRIBUTE_TYPE, "set");
		// Same query as FcmlVns builds for a search.
		int c = path.indexOf("[@");
		String type = c < 0 ? path : path.substring(0, c);
		query = "*".equals(type) ? "" : "type=='" + type + "'";
		if (c >= 0) {
			String selector = path.substring(c + 2).replace("]", "");
			if (selector.indexOf("!=") < 0)
				selector = selector.replace("=", "==");
			query = query.length() == 0 ? selector : query + " and " + selector;
		}
		this.order = order;
		this.limit = limit;
		this.from = from;
		this.results = new ArrayList(results);
		sort();
		setCurrentIndex(start);
	}
}
