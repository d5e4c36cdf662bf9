/*
 * Splits a markup string into a flat list of tags. Each '<' hands the rest of the string to an
 * Element, and the scan resumes at the index that Element returns.
 */
package com.bririvo.Modules.posPrinter.TSC.Format;

import java.util.ArrayList;

public class Document {
	public ArrayList<Element> Elements;
	int _charIndex=0;
	public Document(String doc)
	{
		Elements = new ArrayList<Element>();

		parse(doc);
	}	

	private void parse(String doc){
		while(_charIndex<doc.length()){
            char _char = doc.charAt(_charIndex);
            _charIndex++;
            if (_char == '<') {
                Element ele = new Element(doc, _charIndex);
                _charIndex = ele.parse();
                Elements.add(ele);
            }
        }
    }
}
