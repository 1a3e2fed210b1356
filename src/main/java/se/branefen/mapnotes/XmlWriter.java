/*
 * Writes an indented UTF-8 XML file line by line. A tag stack and a depth counter track open
 * elements, so endTag closes the newest one by name; calls must nest, and close flushes and
 * releases the file.
 */
package se.branefen.mapnotes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.EmptyStackException;
import java.util.Stack;

public class XmlWriter {
	
    /**
     * Holds bare tag names, so closing tags never repeat attributes.
     */
    private Stack tagStack = new Stack();
	private Writer out;
	private int depth = 0;
	
	// A file that can't be opened or written throws, so the caller knows the XML was not saved.
	XmlWriter(File xmlFile) throws IOException {
		FileOutputStream fout = new FileOutputStream(xmlFile);
		out = new OutputStreamWriter(fout,"UTF-8");
		out.write("<?xml version='1.0' encoding='UTF-8' standalone='no' ?>\n");
	}
	
	private String escape(String text) {
		// Ampersands go first so the & in the later entities is not escaped twice.
		String result = text.replaceAll("&","&amp;");
		result = result.replaceAll("<","&lt;");
		result = result.replaceAll(">","&gt;");
		return result;
	}
	
	public void close() throws IOException {
		out.close();
	}
	
	public void startTag(String tagName) throws IOException {
		// Two spaces per level are cut from this 55-space string, so nesting past 27 levels throws
		// StringIndexOutOfBoundsException.
		String tempSpaces="                                                       ";
		out.write(tempSpaces.substring(0, depth*2));
		out.write("<"+escape(tagName)+">\n");
		depth++;
		tagStack.push(tagName);
	}
	
	public void writeTextElement(String tagName,String tagValue) throws IOException {
		String tempSpaces="                                                       ";
		out.write(tempSpaces.substring(0, depth*2));
		out.write("<"+escape(tagName)+">"+escape(tagValue)+"</"+escape(tagName)+">\n");
	}
	
	public void endTag() throws IOException {
		// With no open tag it throws before writing anything.
		if (depth>0) {
			depth--;
		} else {
			throw new EmptyStackException();
		}
		String tagName = (String)tagStack.pop();
		String tempSpaces="                                                       ";
		out.write(tempSpaces.substring(0, depth*2));
		out.write("</"+escape(tagName)+">\n");
	}

	public void writeEmptyElement(String tagName,String tagData) throws IOException {
		String tempSpaces="                                                       ";
		out.write(tempSpaces.substring(0, depth*2));
		out.write("<"+escape(tagName)+" "+escape(tagData)+"/>\n");
	}
	
	public void startTagWithAttribute(String tagName,String tagAttribute) throws IOException {
		String tempSpaces="                                                       ";
		out.write(tempSpaces.substring(0, depth*2));
		// Name and attribute are escaped together, but only the name is pushed, so endTag writes a
		// plain closing tag.
		String tagData = tagName+" "+tagAttribute;
		out.write("<"+escape(tagData)+">\n");
		depth++;
		tagStack.push(tagName);
	}
}
