/*
 * Models a home-screen tile that opens either an installed app by package name or a web page.
 * Tiles are built from server JSON through fromJson, or through listFromJson, which keeps only
 * tiles that pass isValid. They can also be built from a stored database row through fromCursor.
 * Both builders fill the same fields and rebuild the language-to-title map. fromJson also starts a
 * background download of the tile icon into the cache directory when that file is not there yet.
 * open picks how to launch the tile, and getUrl adds the session-authenticated form of the link
 * when useAppSession is 1.
 */
package app.model;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.leaf.app.WebBrowserActivity;
import com.leaf.appsdk.StringRes;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.NetworkHelper;

public class AppTile {

	public int id;
	/**
	 * The value -1 means unset. A non-negative positionFromBottom takes precedence over
	 * positionFromTop in resolvePosition.
	 */
	public int positionFromTop = -1;
	public int positionFromBottom = -1;
	public int useAppSession = 1;
	public String webUrl = "";
	public String packageName = "";
	public String iconUrl = "";
	/**
	 * Maps the language id, as decimal text, to its title. Insertion order follows the titles
	 * array, so the first entry is the fallback in getTitle.
	 */
	public LinkedHashMap<String, String> titles;
	public JSONArray titlesJson;
	public ArrayList<Integer> groupIds = new ArrayList<Integer>();
	public int useExternalBrowser = 0;
	public int showInWelcomeMenu = 0;
	public String feedbackNewstype = "";
	public int feedbackEnabled = 1;
	
	/**
	 * Bottom placement counts back from the last slot: numItems 5 and positionFromBottom 1 give
	 * max(0, 5-1-1) = 3. Otherwise an unset top position becomes 0, and a position past the end is
	 * clamped to the last slot and written back to the field. So numItems 3 with positionFromTop 7
	 * returns 2, and later calls see 2. With numItems 0 the result is 0.
	 */
	public int resolvePosition( int numItems ) { // returns 0-based
		if ( positionFromBottom >= 0 ) {
			int targetPosition = Math.max( 0, numItems - 1 - positionFromBottom );
			if ( numItems >= targetPosition ) {
				return targetPosition;
			} else {
				return 0;
			}
		} else {
			if ( positionFromTop == -1 ) positionFromTop = 0;
			if ( numItems <= positionFromTop ) positionFromTop = Math.max( 0, numItems - 1 );
			return positionFromTop;
		}
	}

	public static AppTile fromJson( Context context, JSONObject jsonObject ) {
		try {
			AppTile item = new AppTile();
			item.id = jsonObject.getInt( "id" );
			item.positionFromTop = jsonObject.optInt( "position_from_top", -1 );
			item.positionFromBottom = jsonObject.optInt( "position_from_bottom", -1 );
			// optInt defaults to 0 here, so a JSON tile without use_app_session does not get the
			// session URL, even though the field starts at 1.
			item.useAppSession = jsonObject.optInt( "use_app_session" );
			item.webUrl = jsonObject.optString( "webview_url" );
			item.packageName = jsonObject.optString( "app_package_name" );
			item.iconUrl = jsonObject.getString( "icon_url" );
			item.useExternalBrowser = jsonObject.optInt( "use_external_browser", 0 );
			item.showInWelcomeMenu = jsonObject.optInt( "show_in_welcome_rightmenu", 0 );
			item.groupIds = new ArrayList<Integer>();
			// id_groups and titles are read with getJSONArray, so a missing key ends in the catch
			// and the method returns null rather than a partial tile.
			JSONArray groupIdsJson = jsonObject.getJSONArray( "id_groups" );
			if ( groupIdsJson.length() > 0 ) {
				for ( int i = 0; i < groupIdsJson.length(); i++ ) {
					item.groupIds.add( groupIdsJson.getInt( i ) );
				}
			}
			item.titles = new LinkedHashMap<String, String>();
			item.titlesJson = jsonObject.getJSONArray( "titles" );
			if ( item.titlesJson.length() > 0 ) {
				for ( int i = 0; i < item.titlesJson.length(); i++ ) {
					JSONObject titleObject = item.titlesJson.getJSONObject( i );
					int langId = titleObject.getInt( "langid" );
					String title = titleObject.getString( "title" );
					// A repeated langid overwrites the earlier title but keeps that entry's
					// original position in the map.
					item.titles.put( "" + langId, title );
				}
			}
			item.feedbackNewstype = jsonObject.optString( "is_write_feedback_for_newstype" );
			item.feedbackEnabled = jsonObject.optInt( "app_write_feedback_enabled" );

			// queue download icon
			if ( item.iconUrl.length() > 0 ) {
				// The cache name joins the hex hash of the whole URL with the URL's file name, so
				// icons that share a file name under different paths get separate files unless
				// their hashes collide.
				File file = new File( AppUtils.cacheDir + Integer.toHexString( item.iconUrl.hashCode() ) + "_" + AppUtils.getFileName( item.iconUrl ) );
				if ( file.exists() == false ) {
					NetworkHelper.downloadInBackground( context, item.iconUrl, file, null, null, null );
				}
			}
			return item;
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return null;
	}

	public static AppTile fromCursor( Cursor cursor ) {
		try {
			AppTile item = new AppTile();
			item.id = cursor.getInt( cursor.getColumnIndex( "id" ) );
			item.positionFromTop = cursor.getInt( cursor.getColumnIndex( "position_from_top" ) );
			item.positionFromBottom = cursor.getInt( cursor.getColumnIndex( "position_from_bottom" ) );
			item.useAppSession = cursor.getInt( cursor.getColumnIndex( "use_app_session" ) );
			item.webUrl = cursor.getString( cursor.getColumnIndex( "webview_url" ) );
			item.packageName = cursor.getString( cursor.getColumnIndex( "app_package_name" ) );
			item.iconUrl = cursor.getString( cursor.getColumnIndex( "icon_url" ) );
			item.useExternalBrowser =  cursor.getInt( cursor.getColumnIndex( "use_external_browser" ) );
			item.showInWelcomeMenu = cursor.getInt( cursor.getColumnIndex( "show_in_welcome_rightmenu" ) );
			item.groupIds = new ArrayList<Integer>();
			// id_groups is stored as comma-separated text. Each piece goes through
			// AppUtils.parseIntOrZero before it is added.
			ArrayList<String> groupIdsJson = AppUtils.splitByComma( cursor.getString( cursor.getColumnIndex( "id_groups" ) ) );
			if ( groupIdsJson.size() > 0 ) {
				for ( int i = 0; i < groupIdsJson.size(); i++ ) {
					item.groupIds.add( AppUtils.parseIntOrZero( groupIdsJson.get( i ) ) );
				}
			}
			String titlesString = cursor.getString( cursor.getColumnIndex( "titles" ) );
			// Titles are stored as JSON array text. They are parsed into titlesJson and then into
			// the map, the same way fromJson reads them.
			item.titlesJson = new JSONArray( titlesString );
			item.titles = new LinkedHashMap<String, String>();
			if ( item.titlesJson.length() > 0 ) {
				for ( int i = 0; i < item.titlesJson.length(); i++ ) {
					JSONObject titleObject = item.titlesJson.getJSONObject( i );
					int langId = titleObject.getInt( "langid" );
					String title = titleObject.getString( "title" );
					item.titles.put( "" + langId, title );
				}
			}
			item.feedbackNewstype = cursor.getString( cursor.getColumnIndex( "is_write_feedback_for_newstype" ) );
			item.feedbackEnabled = cursor.getInt( cursor.getColumnIndex( "app_write_feedback_enabled" ) );
			return item;
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static ArrayList<AppTile> listFromJson( Context context, JSONArray jsonArray ) {
		ArrayList<AppTile> list = new ArrayList<AppTile>();
		if ( jsonArray != null && jsonArray.length() > 0 ) {
			for ( int i = 0; i < jsonArray.length(); i++ ) {
				try {
					JSONObject jsonObject = jsonArray.getJSONObject( i );
					AppTile item = AppTile.fromJson( context, jsonObject );
					// Entries that failed to parse, or that have neither a web URL nor a package
					// name, are dropped, so the list can be shorter than the array.
					if ( item != null && item.isValid() ) {
						list.add( item );
					}
				} catch ( JSONException e ) {
					e.printStackTrace();
				}
			}
		}
		
		return list;
	}
	
	public String getTitle( Context context ) {
		if ( titles.size() == 0 ) return "";

		// fall back to the first title when the current language has none
		String result = titles.values().iterator().next();
		// The lang_id string resource is compared with the decimal langid keys built by the
		// parsers.
		if ( titles.containsKey( context.getString( StringRes.lang_id ) ) ) {
			result = titles.get( context.getString( StringRes.lang_id ) );
		}
		return result;
	}
	
	public boolean isValid() {
		// In JSON-built tiles optString turns absent keys into empty strings, so a tile with
		// neither key fails here.
		return ( webUrl.length() > 0 || packageName.length() > 0 );
	}
	
	public String getUrl( Context context ) {
		String url = webUrl;
		if ( useAppSession == 1 ) {
			url = AppUtils.buildAuthUrl( context, url );
		}
		return url;
	}
	
	public void open( Context context ) {
		// A non-empty package name wins over webUrl. If AppUtils.launchApp reports failure,
		// AppUtils.openPlayStore is called for that package instead.
		if ( this.packageName != null && this.packageName.length() > 0 ) {
			boolean appLaunched = AppUtils.launchApp( context, this.packageName );
			if ( appLaunched == false ) {
				AppUtils.openPlayStore( context, this.packageName );
			}
		} else {
			String url = getUrl( context );
    	
			// Only the value 1 sends the link to AppUtils.openUrl. Any other value opens it inside
			// WebBrowserActivity, passing the URL under "theurl" and a flag under
			// "no_action_bar_button".
			if ( useExternalBrowser == 1 ) {
				AppUtils.openUrl( context, url );
			} else {
				Intent intent = new Intent( context, WebBrowserActivity.class );
				intent.putExtra( "theurl", url );
				intent.putExtra( "no_action_bar_button", true );
				context.startActivity( intent );
			}
		}
	}
}
