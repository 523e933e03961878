/*
 * Parses XML text into a named node and answers a small path language over it. The language has
 * slash-separated steps, an optional 1-based [n] index per step, and count(...). Each step
 * searches the current node's children by name and re-parses the match from its text, so results
 * are copies. getPointer and getValue return null when a step finds nothing or the XML is bad.
 */
package com.quanetra.commons;

import java.io.IOException;
import java.util.List;

/**
 * XML node that can be navigated with simple slash-separated paths.
 */
public class XPathNode extends XmlNode {


	private String name;

	public String getObjectName() {
		return getName();
	}

	public  String getName() {
		return name;
	}
	
	protected Class getChildNodeType() {
        return FluidObject.class;
    }


	protected void parse(XmlReader reader) throws IOException {
        name = reader.getName();
        // A node without a name is rejected before XmlNode parses its children.
        if(null == name) {
			throw new IOException("Invalid xml");
        }
        super.parse(reader);
	}

	private XPathNode getNodeFromPath(String path) throws IOException {
		String name;
		int num = -1;
		// Splits a step such as "item[2]" into name "item" and index 2, taking the text between
		// '[' and the final character as the number. A step without brackets means the first
		// match. An index that fails to parse becomes 0, which matches no child.
		int index = path.indexOf('[');
		if(index > -1) {
			String numStr = path.substring(index+1, path.length()-1);
			name = path.substring(0, index);
			try {
				num = Integer.parseInt(numStr);
			}
			catch(NumberFormatException nfe) {
				num = 0;
				System.out.println("Bad NumberFormat in XPath string - defaulting to 0");
			}
		}
		else {
			name = path;
			num = 1;
		}
		return getNode(name, num);
	}

	private XPathNode getNode(String name, int num) throws IOException{
		int counter = 0;
		List children = getChildren();
		for(int i = 0; i < children.size(); i++) {
			XmlNode child = (XmlNode)children.get(i);
			if(name.equals(child.getName())) {
				// counter counts earlier matches of the name, so num 2 returns the second child
				// called name.
				if(counter == (num-1)) {
					return new XPathNode(child.toString());
				}
				counter +=1;
			}
		}
		return null;
	}


	public XPathNode getPointer(String XPath) {
		XPathNode retVal = null;
		String tokens[] = null;
		try {

		if(XPath.indexOf("/") > -1) {
			tokens = IOUtils.splitString(XPath, "/");
		}
		else {
			tokens = new String[1];
			tokens[0] = XPath;
		}
		
		for(int i = 0; i < tokens.length; i++) {
			if(null != retVal) {
				retVal = retVal.getNodeFromPath(tokens[i]);
			}
			else {
				retVal = getNodeFromPath(tokens[i]);
			}
			if(null == retVal) return null;
		}
		} catch (IOException e) {
            e.printStackTrace();
            return null;
        }
		return retVal;
	}


	private String countNodes(String XPath) throws IOException {
		// Takes the text after the first '(' up to the last character, so "count(a/b)" gives
		// "a/b". All steps but the last are walked, and the children of the reached node named by
		// the last step are counted.
		String subPath = XPath.substring(XPath.indexOf("(")+1, XPath.length()-1);
		subPath = subPath.trim();
		String tokens[] = null;
		if(subPath.indexOf("/") > -1) {
			tokens = IOUtils.splitString(subPath, "/");
		}
		else {
			tokens = new String[1];
			tokens[0] = subPath;
		}
		
		XPathNode retVal = this;
		for(int i = 0; i < tokens.length - 1; i++) {
			if(null != retVal) {
				retVal = retVal.getNodeFromPath(tokens[i]);
			}
			else {
				retVal  = getNodeFromPath(tokens[i]);
			}
			if(null == retVal) return null;
		}
		
		int count = 0;
		String lastTok = tokens[tokens.length-1];
		List children = retVal.getChildren();
		for(int i = 0; i < children.size(); i++) {
			XmlNode child = (XmlNode)children.get(i);
			if(lastTok.equals(child.getName())) count +=1;
		}
		return Integer.toString(count);
	}

	// Only a simple subset of XPath: paths, [n] indexes and count()
	public String getValue(String XPath) {
		XPathNode retVal = null;
		String returnVal = null;
		String tokens[] = null;
		try {
		if(XPath.indexOf("count(") > -1) {
			returnVal = countNodes(XPath);
		}
		else {

		if(XPath.indexOf("/") > -1) {
			tokens = IOUtils.splitString(XPath, "/");
		}
		else {
			tokens = new String[1];
			tokens[0] = XPath;
		}

		for(int i = 0; i < tokens.length; i++) {
			if(null != retVal) {
				retVal = retVal.getNodeFromPath(tokens[i]);
			}
			else {
				retVal  = getNodeFromPath(tokens[i]);
			}
			if(null == retVal) return null;
		}
		returnVal =  retVal.getText();
		}
		} catch (IOException e) {
            System.out.println("Bad XML found while trying to get the value for " + XPath);
            return null;
        }

		return returnVal;
	}


	public XPathNode(String xmlText) throws IOException {
		super(xmlText);
	}
}
