/*
 * Parses one tag, starting just after its '<'. It reads the tag name, then name="value" attributes
 * up to '>', then the text up to the next '<', and skips everything from there to the following
 * '>' as the closing tag. parse drives getName and getAttribute through the shared _charIndex. For
 * text left="10">Hi</text> it yields Name text, one attribute left = 10 and Text Hi, and it
 * returns the index just past </text>. Tags cannot nest, because the text always ends at the first
 * '<'.
 */
package com.bririvo.Modules.posPrinter.TSC.Format;

import java.util.ArrayList;

public class Element {
	
	public String Name;
	
	public String Text;
		
	public ArrayList<Attribute> Attributes;
	
	boolean _attributeParsed=false;
	
	/**
	 * Position in _content shared by parse, getName and getAttribute; each helper leaves it just
	 * past what it consumed.
	 */
	int _charIndex;
	
	String _content; 

	
	/**
	 * Returns the index where Document's scan continues. On a closing tag this is the position
	 * after its '>'; otherwise it is the end of the content.
	 */
	public int parse(){
		String _char;
		while (_charIndex < _content.length()) {
			
            _char = _content.substring(_charIndex ,_charIndex + 1);
            if (_char.length() > 0) {
                if(!_attributeParsed){
                	if(_char.equals(">")) {
                		_attributeParsed = true;
                		_charIndex++;
                		
                	} else if (Name != null && _char.trim().length() == 0) {
                		// whitespace between attributes, or before '>', starts no attribute
                		_charIndex++;
                	} else {
                		if(Name==null)
                			getName();
                		else
                			getAttribute();
                		
                	}

                } else {
                	_charIndex++;
                	if (_char.equals("<")) {
                		// skip the closing tag; an unterminated one falls through to the text
                		boolean closed = false;
                    	while(_charIndex<_content.length()){
                    		_char = _content.substring(_charIndex ,_charIndex + 1).trim();
                    		_charIndex++;
                    		
                    		if(_char.equals(">")){
                    			closed = true;
                                break;
                           }
                    	}
                    	if (closed)
                    		return _charIndex;
                    }
                    // Outside the closing-tag path the character is appended untrimmed, so spaces
                    // and line breaks in the text are kept.
                    Text += _char;
                }
                
            } else	 {
            	_charIndex++;
            }
        }
		return _charIndex;
	}
	
	
	/**
	 * Searches in attribute order, so with duplicate names the first one wins. A missing name
	 * gives null, which callers replace with defaults.
	 */
	public String getAttr(String name){
		for(Attribute att :Attributes){
			if(att.Name.equals(name))
				return att.Value;
		}
		return null;
	}
	
	/**
	 * Characters before '=' form the name, with whitespace trimmed to nothing. Everything up to
	 * the next '"' is skipped, and the value runs to the next '"' not preceded by a backslash, so
	 * \" gives a quote and \\ a backslash. Each value character also passes through trim(), so
	 * a="x y" gives the value xy.
	 */
	void getAttribute(){
		String _char;
		Attribute attr = new Attribute();
		Attributes.add(attr);
		attr.Name = _content.substring(_charIndex, _charIndex + 1).trim();
		_charIndex++;
		
		while( _charIndex< _content.length()) {
            _char = _content.substring(_charIndex, _charIndex + 1).trim();
            _charIndex++;
			
			if(_char.equals("=")){ //go to value
				while(_charIndex<_content.length()) {
                    final char c = _content.charAt(_charIndex);
                    _charIndex++;
					if(c == '"')
						break;
				}
				
				boolean changeChar = false;
				attr.Value = "";
				while(_charIndex<_content.length()){
					_char = _content.substring(_charIndex, _charIndex + 1).trim();
					_charIndex++;
					if (_char.equals("\\") && !changeChar) { //a backslash escapes the next character
						changeChar = true;
						continue;
                    } else if (_char.equals("\"") && !changeChar) {
						return;
                    }
					changeChar = false;
					attr.Value += _char;
                }
                continue;
            }
			
			attr.Name += _char;
        }
	}
	
	/**
	 * Reads the name up to the first whitespace or '>'. Stopping on '>' also ends the attribute
	 * phase, so <text> gets no attribute scan.
	 */
	void getName(){

		String _char;
        Name = _content.substring(_charIndex, _charIndex + 1).trim();
        _charIndex++;
		while(_charIndex<_content.length()){
			_char = _content.substring(_charIndex,_charIndex+1).trim();
			_charIndex++;
            if (_char.length() == 0) {
                break;
            } else if(_char.equals(">")){
				_attributeParsed = true;
				break;
			}
			Name += _char;
        }
	}
		

	/**
	 * charIndex must point just after the '<'. Text starts empty because parse appends to it.
	 */
	public Element(String doc,int charIndex){
		Attributes = new ArrayList<Attribute>();
		Text = "";
		_attributeParsed = false;
		_charIndex = charIndex;
		_content = doc;
	}
	
	
}
