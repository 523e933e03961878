/*
 * Represents one comparison in a condition expression: a left operand, one of the operators ==,
 * !=, > or >=, and a right operand, all read from a StreamTokenizer. Quoted operands are literals.
 * Word operands are first resolved through the query service when they name an object; otherwise
 * they stay attribute names that walk looks up in the node it is given. When both sides are known
 * at construction, the result is computed once and walk returns it from then on.
 */
package com.quanetra.commons;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StreamTokenizer;

public class ExpressionTreeLeaf implements ExpressionTreeNode {

	private String lAttribute = null;
	private String rAttribute = null;
	private String rval = null;
	private String lval = null;
	/**
	 * After construction this is never NONE, because parseOperator either sets an operator or
	 * throws; walk has no case for NONE, so it would yield false.
	 */
	private int operator = NONE;

	private static final int NONE = 0;
	private static final int EQUAL = 1;
	private static final int NOTEQUAL = 2;
	private static final int GREATER = 3;
	private static final int GREATER_OR_EQUAL = 4;

	/**
	 * Set only by the constructor, once both operands were known as values, so walk can skip the
	 * lookup.
	 */
	private boolean resultIsPreEvaluated = false;
	private boolean preEvaluatedResult;
	
	/**
	 * Takes each operand from its known value if there is one, otherwise from the command's
	 * attribute named by that operand, then compares them. == and != compare strings; > and >=
	 * compare them as ints.
	 */
	public boolean walk(XmlNode command) throws IOException {
		boolean result = false;

		if (resultIsPreEvaluated)
			return preEvaluatedResult;

		// Without a command node, only fully known operands can be compared.
		if ((command == null) && ((lval == null) || (rval == null)))
			throw new IOException();

		String lv;
		String rv;

		lv = (lval != null) ? lval : command.getAttributeValue(lAttribute);
		rv = (rval != null) ? rval : command.getAttributeValue(rAttribute);

		// A missing attribute makes the comparison false rather than an error.
		if ((lv == null) || (rv == null))
			return false;

		switch (operator) {
		case EQUAL:
			result = lv.equals(rv);
			break;
		case NOTEQUAL:
			result = !lv.equals(rv);
			break;
		case GREATER:
			try {
				// Numeric, not lexical: "10" > "9" is true. A non-integer operand surfaces as an
				// IOException.
				result = Integer.parseInt(lv) > Integer.parseInt(rv);
			} catch (NumberFormatException e) {
				throw new IOException(e.getMessage());
			}
			break;
		case GREATER_OR_EQUAL:
			try {
				result = Integer.parseInt(lv) >= Integer.parseInt(rv);
			} catch (NumberFormatException e) {
				throw new IOException(e.getMessage());
			}
			break;
		}
		return result;
	}

	/**
	 * Returns null when there is no query service or the reference names no object; walk then
	 * falls back to the attribute on the command. The listener is told of the dependency before
	 * the query is made.
	 */
	private String resolveExternalReferences(ClientId forClientId,
			String attribute, RemoteQueryService daemon,
			DependantAttributeListener listener)
			throws FileNotFoundException {
		String val = null;
		XmlNode queryResult;

		AttributeId aId = getFullyQualifiedAttributeId(attribute, forClientId);
		if ((daemon != null) && (aId.getObjectId() != null)) {
			if (listener != null)
				listener.fireDependantAttribute(aId);
			queryResult = daemon.queryNode(aId);
			if (queryResult != null)
				val = queryResult.getAttributeValue(aId.getAttribute());
		}
		return val;
	}

	private AttributeId getFullyQualifiedAttributeId(String attribute,
			ClientId clientId) {
		AttributeId aId;

		// When the reference names an object, a missing client id is filled from the caller's, and
		// a missing domain from the caller's domain.
		aId = new AttributeId(attribute);
		if (aId.getObject() != null) {
			if (aId.getClientId() == null)
				aId.setClientId(clientId);
			else if (aId.getClientId().getDomain() == null)
				aId.getClientId().setDomain(clientId.getDomain());
		}
		return aId;
	}

	private void parseOperator(StreamTokenizer tokens) throws IOException {
		int first;
		int second;

		// Always consumes two tokens. A lone '>' then pushes the second token back, so it is read
		// again as the right operand.
		first = tokens.nextToken();
		second = tokens.nextToken();

		if ((first == '=') && (second == '='))
			operator = EQUAL;
		else if ((first == '!') && (second == '='))
			operator = NOTEQUAL;
		else if ((first == '>') && (second == '='))
			operator = GREATER_OR_EQUAL;
		else if (first == '>') {
			operator = GREATER;
			tokens.pushBack();
		} else
			throw new IOException("Invalid condition");
	}

	/*
	 * Word tokens are attribute references resolved through the query
	 * service; quoted tokens are taken literally.
	 */
	private String evaluateAttribute(int tokenType, ClientId forClientId,
			String attribute, RemoteQueryService daemon,
			DependantAttributeListener listener)
			throws FileNotFoundException, IOException {
		// Any other token type, including a number token, is rejected as an invalid condition.
		if (tokenType == StreamTokenizer.TT_WORD)
			return resolveExternalReferences(forClientId, attribute, daemon,
					listener);
		else if (tokenType == '\'')
			return attribute;
		else
			throw new IOException("Invalid condition");

	}

	public ExpressionTreeLeaf(StreamTokenizer tokens, ClientId forClientId,
			RemoteQueryService daemon, DependantAttributeListener listener)
			throws FileNotFoundException, IOException {
		// The tokenizer must already stand on the left operand; this reads its current token
		// without advancing, then consumes through the right operand.
		lAttribute = tokens.sval;
		lval = evaluateAttribute(tokens.ttype, forClientId, lAttribute, daemon,
				listener);
		parseOperator(tokens);
		tokens.nextToken();
		rAttribute = tokens.sval;
		rval = evaluateAttribute(tokens.ttype, forClientId, rAttribute, daemon,
				listener);

		// Here walk(null) passes its null-command check because both values are set. A > or >=
		// with non-integer literals therefore fails the constructor itself.
		if ((lval != null) && (rval != null)) {
			/* can evaluate tree now and let walk return this same result */
			preEvaluatedResult = walk(null);
			resultIsPreEvaluated = true;
		}
	}
}
