/*
 * Builds a tree of files and folders from JSON. fromJson reads one entry and recurses into its
 * optional files array, linking each child back to it through parent. listFromJson parses a
 * top-level array and skips entries that fail.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileEntry {
	public int id;
	public int parentId;
	/**
	 * Set only for entries built as children in fromJson. Top-level entries keep null.
	 */
	public FileEntry parent;
	public boolean folder;
	public String displayName;
	public String url;
	public double size;
	public String extension;
	public String type;
	public boolean canSaveShare;
	public boolean usePdfViewer;
	public ArrayList<FileEntry> files = new ArrayList<FileEntry>();

	public static FileEntry fromJson( JSONObject jsonObject ) {
		try {
			FileEntry entry = new FileEntry();
			entry.id = jsonObject.getInt( "id_file" );
			entry.parentId = jsonObject.getInt( "parent_id_file" );
			entry.folder = jsonObject.getBoolean( "is_folder" );
			entry.displayName = jsonObject.getString( "display_name" );
			// id_group and last_update are read with get calls, so both keys must be present or
			// the entry comes back null.
			int groupId = jsonObject.getInt( "id_group" );
			entry.url = jsonObject.getString( "url" );
			entry.size = jsonObject.getDouble( "size" );
			String lastUpdate = jsonObject.getString( "last_update" );
			entry.extension = jsonObject.optString( "extension" );
			entry.type = jsonObject.optString( "type" );
			entry.canSaveShare = jsonObject.optBoolean( "can_save_share", false );
			entry.usePdfViewer = jsonObject.optBoolean( "use_pdf_viewer", false );

			JSONArray filesArray = jsonObject.optJSONArray( "files" );
			if ( filesArray != null && filesArray.length() > 0 ) {
				for ( int i = 0; i < filesArray.length(); i++ ) {
					JSONObject subfileObject = filesArray.getJSONObject( i );
					// A child that fails to parse comes back null, and assigning its parent then
					// throws. The catch below turns that into a null result for the whole entry.
					FileEntry subentry = FileEntry.fromJson( subfileObject );
					subentry.parent = entry;
					entry.files.add( subentry );
				}
			}
			
			return entry;
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return null;
	}

	public static ArrayList<FileEntry> listFromJson( JSONArray jsonArray ) {
		ArrayList<FileEntry> list = new ArrayList<FileEntry>();
		if ( jsonArray == null ) return list;
		if ( jsonArray.length() > 0 ) {
			for ( int i = 0; i < jsonArray.length(); i++ ) {
				try {
					JSONObject jsonObject = jsonArray.getJSONObject( i );
					FileEntry entry = FileEntry.fromJson( jsonObject );
					if ( entry != null ) {
						list.add( entry );
					}
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			}
		}
		
		return list;
	}
}
