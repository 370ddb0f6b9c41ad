/*
 * Turns home-screen row JSON into rows, each of which sets at most one of three parsed objects,
 * chosen by the row_type value. listFromJson collects the rows.
 */
package app.model;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeRow {

	public Visit visitor;
	public GateEntry card;
	public Address generic;
	
	public static HomeRow fromJson( Context context, JSONObject jsonObject ) {
		try {
			HomeRow row = new HomeRow();
			String type = jsonObject.getString( "row_type" );
			// Only "card", "visitor" and "generic" are known types. Any other value returns null,
			// so listFromJson leaves the row out. A missing row_type throws and also gives null.
			if ( type.equals( "card" ) ) {
				row.card = GateEntry.fromJson( jsonObject );
			} else
			if ( type.equals( "visitor" ) ) {
				row.visitor = Visit.fromJson( jsonObject );
			} else
			if ( type.equals( "generic" ) ) {
				row.generic = Address.fromJson( context, jsonObject );
			} else {
				return null;
			}

			return row;
		} catch ( JSONException e ) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static ArrayList<HomeRow> listFromJson( Context context, JSONArray jsonArray ) {
		ArrayList<HomeRow> list = new ArrayList<HomeRow>();
		
		if ( jsonArray != null && jsonArray.length() > 0 ) {
			for ( int i = 0; i < jsonArray.length(); i++ ) {
				try {
					JSONObject jsonObject = jsonArray.getJSONObject( i );
					HomeRow row = HomeRow.fromJson( context, jsonObject );
					if ( row != null ) {
						list.add( row );
					}
				} catch ( JSONException e ) {
					e.printStackTrace();
				}
			}
		}
		
		return list;
	}
	

}
