package com.quanetra.commons;

import java.util.Arrays;
import java.util.List;

/**
 * Recognises the answer to a query that NodeFetcher tagged with its query id tracer.
 */
public class FcmlQueryResponse {

	private static final List RESPONSE_METHODS = Arrays.asList(new String[] { FcmlExecutor.IS,
			FcmlExecutor.IS_ALL, FcmlExecutor.IS_NEW, FcmlExecutor.IS_DELETED, FcmlExecutor.ERROR });

	private Message message;

	/**
	 * An fcml with the query id tracer whose children are all answers, not requests (the
	 * request carries the same tracer).
	 */
	public boolean isQueryResponse() {
		if (!(message instanceof Fcml) || message.getTracerValue(NodeFetcher.QUERY_TRACER) == null)
			return false;
		List l = message.getChildren();
		for (int i = 0; i < l.size(); i++) {
			if (!RESPONSE_METHODS.contains(((FluidObject) l.get(i)).getId().getMethod()))
				return false;
		}
		return true;
	}

	public Integer getQueryId() {
		try {
			return Integer.valueOf(message.getTracerValue(NodeFetcher.QUERY_TRACER));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public void getNodes(List out) {
		out.addAll(message.getChildren());
	}

	public FcmlQueryResponse(Message m) {
		this.message = m;
	}
}
