/*
 * Holds the fields of a property request: an access token, state, county name and numeric county,
 * tax collector names, order number, APN and property address, set through the constructor or the
 * setters and read back through the getters.
 */
package com.zalbefen.cs.dto;

public class APIRequest {
	
	private String Token;
    private String state;
    private String countyname;
    /**
     * The getter and setter pass this array reference itself, so a change made to the array
     * through either side is seen by both.
     */
    private String[] tax_collectors;  
    private int county;  
    private String order_no;
    private String APN;
    private String property_address;
	
	
	/**
	 * Arguments come in the same order as the fields, and each is stored as given, with no checks
	 * for null or empty values.
	 */
	public APIRequest(String token, String state, String countyname, String[] tax_collectors, int county,
			String order_no, String aPN, String property_address) {
		
		this.Token = token;
		this.state = state;
		this.countyname = countyname;
		this.tax_collectors = tax_collectors;
		this.county = county;
		this.order_no = order_no;
		// The parameter is spelled aPN, so it differs from the field name and needs no this
		// prefix.
		APN = aPN;
		this.property_address = property_address;
	}


	public String getToken() {
		return Token;
	}


	public void setToken(String token) {
		this.Token = token;
	}


	public String getState() {
		return state;
	}


	public void setState(String state) {
		this.state = state;
	}


	public String getCountyname() {
		return countyname;
	}


	public void setCountyname(String countyname) {
		this.countyname = countyname;
	}


	public String[] getTax_collectors() {
		return tax_collectors;
	}


	public void setTax_collectors(String[] tax_collectors) {
		this.tax_collectors = tax_collectors;
	}


	public int getCounty() {
		return county;
	}


	public void setCounty(int county) {
		this.county = county;
	}


	public String getOrder_no() {
		return order_no;
	}


	public void setOrder_no(String order_no) {
		this.order_no = order_no;
	}


	public String getAPN() {
		return APN;
	}


	public void setAPN(String aPN) {
		APN = aPN;
	}


	public String getProperty_address() {
		return property_address;
	}


	public void setProperty_address(String property_address) {
		this.property_address = property_address;
	}

    
}
