package com.quanetra.commons;

import java.io.IOException;

public class ExpressionTreeOr implements ExpressionTreeNode {

	private ExpressionTreeNode lExpression;
	private ExpressionTreeNode rExpression;

	public boolean walk(XmlNode obj) throws IOException {
		return lExpression.walk(obj) || rExpression.walk(obj);
	}

	public ExpressionTreeOr(ExpressionTreeNode lExpression,	ExpressionTreeNode rExpression) {
		this.lExpression = lExpression;
		this.rExpression = rExpression;
	}
	
}
