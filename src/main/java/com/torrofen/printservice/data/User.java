/*
 * User record with public fields. readFromXml takes id from the id attribute, and name, nick,
 * login, phone, address, city, state, zip and country from same-named child elements through
 * XmlUtil.getFirstNodeValue; email comes from mail.
 */
package com.torrofen.printservice.data;

import org.w3c.dom.Element;

public class User {

	public String id;
	public String name;
	public String nick;
	public String login;
	public String password;
	public String email;
	public String phone;
	public String address;
	public String city;
	public String state;
	public String zip;
	public String country;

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
