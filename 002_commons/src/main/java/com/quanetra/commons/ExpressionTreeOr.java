/*
 * Joins two condition subtrees with logical OR. walk evaluates the left subtree first and skips
 * the right one when the left is true.
 */
package com.quanetra.commons;

import java.io.IOException;

public class ExpressionTreeOr implements ExpressionTreeNode {

	private ExpressionTreeNode lExpression;
	private ExpressionTreeNode rExpression;

	public boolean walk(XmlNode node) throws IOException {
		return lExpression.walk(node) || rExpression.walk(node);
	}

	public ExpressionTreeOr(ExpressionTreeNode lExpression,	ExpressionTreeNode rExpression) {
		this.lExpression = lExpression;
		this.rExpression = rExpression;
	}
	
}
