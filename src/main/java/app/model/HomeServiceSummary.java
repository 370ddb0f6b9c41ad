/*
 * Plain holder for the summary fields of one home-service request; it has no parsing or behaviour
 * of its own.
 */
package app.model;

public class HomeServiceSummary {

	
	public String status;
	public String name;
	
	public String remark;
	public String comment;
	public String serviceDate;
	
	public int requestId;
	
}
