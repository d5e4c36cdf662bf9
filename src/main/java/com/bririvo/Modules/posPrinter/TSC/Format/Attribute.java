/*
 * A name and value pair held in two public, mutable fields.
 */
package com.bririvo.Modules.posPrinter.TSC.Format;

public class Attribute {

	public String Name;

	public String Value;
}
