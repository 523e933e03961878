/*
 * Contract for condition-tree nodes: walk evaluates the subtree against an XML node.
 */
package com.quanetra.commons;

import java.io.IOException;

public interface ExpressionTreeNode {
	public boolean walk(XmlNode node) throws IOException;
}
