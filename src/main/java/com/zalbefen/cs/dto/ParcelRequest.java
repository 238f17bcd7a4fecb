/*
 * Carries an order id, a CAD property id and an input table name as plain mutable fields, with a
 * toString that prints all three.
 */
package com.zalbefen.cs.dto;

public class ParcelRequest {
	     
		 private int orderId; 
		 private String cadPropertyId;
		 private String InputTable;
		 
		 public String getInputTable() {
			return InputTable;
		}
		public void setInputTable(String inputTable) {
			this.InputTable = inputTable;
		}
		public int getOrderId() {
			return orderId;
		}
		public void setOrderId(int orderId) {
			this.orderId = orderId;
		}
		public String getCadPropertyId() {
			return cadPropertyId;
		}
		public void setCadPropertyId(String cadPropertyId) {
			this.cadPropertyId = cadPropertyId;
		}
		
		@Override
	    public String toString() {
	        return "ParcelRequest{" +
	                "orderId=" + orderId +
	                ", cadPropertyId='" + cadPropertyId + '\'' +
	                ", InputTable='" + InputTable + '\'' +
	                '}';
	    }
		/**
		 * Always returns null; no field backs it, whatever orderId or cadPropertyId hold.
		 */
		public String getParcelId() {
			return null;
		}
	
 	    

}
