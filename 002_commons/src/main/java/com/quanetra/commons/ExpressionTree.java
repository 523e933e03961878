/*
 * Recursive-descent parser for the expressions in the class comment. The constructor sets up a
 * StreamTokenizer and reads one token ahead. Each parse method starts on its first token and
 * returns with the following token current. parseOr builds ExpressionTreeOr nodes over parseAnd
 * results, parseAnd builds the private And class over factors, and ExpressionTreeLeaf builds
 * comparisons from the client, query service and listener. walk then evaluates the finished tree
 * against a node.
 */
package com.quanetra.commons;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;

/**
 * Parses and evaluates an expression of comparisons (see ExpressionTreeLeaf)
 * joined with "and" and "or", with parentheses. "and" binds tighter than "or".
 * A null or blank expression matches everything.
 */
public class ExpressionTree implements ExpressionTreeNode {

	private static final String AND = "and";
	private static final String OR = "or";

	private ExpressionTreeNode root = null;

	private ClientId forClient;
	private RemoteQueryService daemon;
	private DependantAttributeListener listener;

	public boolean walk(XmlNode node) throws IOException {
		if (root == null)
			return true;
		return root.walk(node);
	}

	/**
	 * Case-sensitive, so "AND" or "Or" is read as an ordinary word, not as an operator.
	 */
	private boolean isWord(StreamTokenizer t, String word) {
		return (t.ttype == StreamTokenizer.TT_WORD) && word.equals(t.sval);
	}

	// expression: and-term { "or" and-term }
	private ExpressionTreeNode parseOr(StreamTokenizer t) throws IOException {
		ExpressionTreeNode node = parseAnd(t);
		// Left-associative: "a or b or c" becomes Or(Or(a, b), c).
		while (isWord(t, OR)) {
			t.nextToken();
			node = new ExpressionTreeOr(node, parseAnd(t));
		}
		return node;
	}

	// and-term: factor { "and" factor }
	private ExpressionTreeNode parseAnd(StreamTokenizer t) throws IOException {
		ExpressionTreeNode node = parseFactor(t);
		while (isWord(t, AND)) {
			t.nextToken();
			node = new And(node, parseFactor(t));
		}
		return node;
	}

	// factor: "(" expression ")" | comparison
	private ExpressionTreeNode parseFactor(StreamTokenizer t) throws IOException {
		ExpressionTreeNode node;

		if (t.ttype == '(') {
			t.nextToken();
			node = parseOr(t);
			if (t.ttype != ')')
				throw new IOException("Invalid condition");
		} else {
			// the leaf reads from the current token through the right operand
			node = new ExpressionTreeLeaf(t, forClient, daemon, listener);
		}
		// Steps past the ')' or, after a leaf, past its right operand, so the and/or loops see the
		// next token.
		t.nextToken();
		return node;
	}

	public ExpressionTree(String expr, ClientId forClient,
			RemoteQueryService daemon, DependantAttributeListener listener)
			throws IOException {
		this.forClient = forClient;
		this.daemon = daemon;
		this.listener = listener;

		if ((expr == null) || (expr.trim().length() == 0))
			return;

		StreamTokenizer t = new StreamTokenizer(new StringReader(expr));
		t.resetSyntax();
		t.wordChars('a', 'z');
		t.wordChars('A', 'Z');
		t.wordChars('0', '9');
		t.wordChars('.', '.');
		t.wordChars('_', '_');
		t.wordChars('-', '-');
		t.wordChars(':', ':');
		t.wordChars('@', '@');
		t.wordChars('$', '$');
		// Characters up to space separate tokens; any character not listed, such as '=', '!', '('
		// or ')', comes back as its own one-character token, so "==" arrives as two tokens.
		t.whitespaceChars(0, ' ');
		// Single quotes delimit literals: 'away' yields a quoted token whose sval is away.
		t.quoteChar('\'');

		t.nextToken();
		root = parseOr(t);
		// Rejects leftover input; for example, in "a=='1' )" the stray ')' is still current when
		// parsing ends.
		if (t.ttype != StreamTokenizer.TT_EOF)
			throw new IOException("Invalid condition");
	}

	private static class And implements ExpressionTreeNode {
		private ExpressionTreeNode lExpression;
		private ExpressionTreeNode rExpression;

		public boolean walk(XmlNode node) throws IOException {
			// Short-circuits, so the right side is never walked when the left side is false.
			return lExpression.walk(node) && rExpression.walk(node);
		}

		And(ExpressionTreeNode lExpression, ExpressionTreeNode rExpression) {
			this.lExpression = lExpression;
			this.rExpression = rExpression;
		}
	}
}
