/*
 * Builds an error node for a response, with FcmlExecutor.ERROR as its method and a code attribute
 * paired with a fixed description. A code without its own text gets a generic one; for example, 9
 * gives "Error 9.".
 */
package com.quanetra.commons;

/**
 * An &lt;error code="..." description="..."/&gt; node for a response.
 */
public class ErrorNode extends FluidObject {

	public ErrorNode(int code) {
		super(new MethodId(FcmlExecutor.ERROR));
		putAttribute(FcmlExecutor.ATTRIBUTE_CODE, Integer.toString(code));
		putAttribute(FcmlExecutor.ATTRIBUTE_DESCRIPTION, getDescription(code));
	}

	private static String getDescription(int code) {
		switch (code) {
		case 1:
			return "No such object.";
		case 2:
			return "Delete failed.";
		case 3:
			return "Type required.";
		case 4:
			return "Invalid object.";
		case 5:
			return "Invalid query.";
		case 6:
			return "Unsupported method.";
		case 7:
			return "Invalid request.";
		case 8:
			return "Query failed.";
		case 12:
			return "Unknown client.";
		case 17:
			return "Request refused.";
		case 21:
			return "Read permission denied.";
		case 22:
			return "Write permission denied.";
		case 26:
			return "Invalid number.";
		default:
			return "Error " + code + ".";
		}
	}
}
