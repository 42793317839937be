/*
 * Holds a user's contact details as public strings and fills them from one XML element through
 * XmlParser.
 */
package com.torrofen.printservice.util;

import java.io.Serializable;

import org.w3c.dom.Element;

import app.common.XmlParser;

public class UserInfo implements Serializable {
	
	public String referenceId;
	public String address;
	public String state;
	public String zip;
	public String city;
	public String country;
	public String company;
	public String name;
	public String nick;
	public String login;
	public String mail;
	public String phone;
	
	/**
	 * referenceId comes from the id attribute, and the other fields from same-named values;
	 * company is never read.
	 */
	public void readFromElement(Element e) {
		
		referenceId = e.getAttribute("id"); 
		name = XmlParser.getValue(e, "name"); 
		nick = XmlParser.getValue(e, "nick"); 
		login = XmlParser.getValue(e, "login"); 
		mail = XmlParser.getValue(e, "mail"); 
		phone = XmlParser.getValue(e, "phone"); 
		address = XmlParser.getValue(e, "address"); 
		city = XmlParser.getValue(e, "city"); 
		state = XmlParser.getValue(e, "state"); 
		zip = XmlParser.getValue(e, "zip"); 
		country = XmlParser.getValue(e, "country");
	}
	
}
