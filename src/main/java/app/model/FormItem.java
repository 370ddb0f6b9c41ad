/*
 * Parses digital form entries from JSON, each with a name, description, form URL, group and app
 * action. listFromJson keeps only the entries that parsed.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormItem {
	public String name;
	public String description;
	public String formUrl;
	public int groupId;
	public String groupName;
	public String appAction;
	
	public static FormItem fromJson( JSONObject jsonObject ) {
		try {
			FormItem item = new FormItem();
			item.name = jsonObject.getString( "name" );
			item.description = jsonObject.getString( "description" );
			item.formUrl = jsonObject.getString( "form_url" );
			item.groupName = jsonObject.getString( "group_name" );
			item.appAction = jsonObject.getString( "app_action" );
			// Every field here, including id_digital_form, is read with a get call. Any missing
			// key makes fromJson return null, and listFromJson then drops the entry.
			jsonObject.getInt( "id_digital_form" );
			item.groupId = jsonObject.getInt( "id_group" );

			return item;
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static ArrayList<FormItem> listFromJson( JSONArray jsonArray ) {
		ArrayList<FormItem> list = new ArrayList<FormItem>();
		// A null array gives an empty list.
		if ( jsonArray == null ) return list;
		if ( jsonArray.length() > 0 ) {
			for ( int i = 0; i < jsonArray.length(); i++ ) {
				try {
					JSONObject jsonObject = jsonArray.getJSONObject( i );
					FormItem item = fromJson( jsonObject );
					if ( item != null ) {
						list.add( item );
					}
				} catch ( JSONException e ) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
}
