/*
 * Holds a contact's id, name and role, with no role by default.
 */
package app.model;

public class Contact {
	public int id = 0;
	public String name = "";
	public ContactRole role = ContactRole.None;
	
	public enum ContactRole {
		None,
		GuardHouse,
		ManagementOffice
	}

}
