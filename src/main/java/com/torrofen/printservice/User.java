/*
 * Plain holder for a user's profile fields, filled from an XML element by readFromXml.
 */
package com.torrofen.printservice;

import com.torrofen.printservice.data.XmlUtil;

import org.w3c.dom.Element;

public class User {
		
	public String id;
	
	public String name;
	
	public String nick;
	
	public String password;
	
	public String address;
	
	public String email;
	
	public String city;
	
	public String login;
	
	public String phone;
	
	public String state;
	
	public String zip;
		
	public String country;
	

	/**
	 * Takes id from the element's attribute and each other field except password from the first
	 * matching child via XmlUtil; email is read from the child named mail.
	 */
	public void readFromXml(Element in) {
		
		id = in.getAttribute("id");
		
		name = XmlUtil.getFirstNodeValue(in, "name");
		nick = XmlUtil.getFirstNodeValue(in, "nick");	
		login = XmlUtil.getFirstNodeValue(in, "login");	
		email = XmlUtil.getFirstNodeValue(in, "mail");
		phone = XmlUtil.getFirstNodeValue(in, "phone");	
		address = XmlUtil.getFirstNodeValue(in, "address");	
		city = XmlUtil.getFirstNodeValue(in, "city");
		state = XmlUtil.getFirstNodeValue(in, "state");
		zip = XmlUtil.getFirstNodeValue(in, "zip");
		country = XmlUtil.getFirstNodeValue(in, "country");
		   
	}

}
