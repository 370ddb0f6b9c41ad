/*
 * Models a news category with a type, an icon and per-language titles parsed from JSON. fromJson
 * builds the title map and starts a background icon download when the cached file is missing.
 * getTitle picks the title for the app language, and openNewsList launches the news list for this
 * type within a group.
 */
package app.model;

import android.content.Context;
import android.content.Intent;

import com.leaf.app.news.NewsListActivity;
import com.leaf.appsdk.StringRes;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.util.NetworkHelper;

public class NewsItem {
	public int id;
	public String newsType = "";
	/**
	 * Maps the language id, as decimal text, to its title, in the order of the titles array.
	 */
	public LinkedHashMap<String, String> titles;
	public JSONArray titlesJson;
	public String iconUrl = "";
	
	public static NewsItem fromJson( Context context, JSONObject jsonObject ) {
		try {
			NewsItem newsItem = new NewsItem();
			newsItem.id = jsonObject.getInt( "id" );
			// newstype, icon_url and titles are required. A missing one ends in the catch,
			// fromJson returns null, and listFromJson drops the item.
			newsItem.newsType = jsonObject.getString( "newstype" );
			newsItem.iconUrl = jsonObject.getString( "icon_url" );
			newsItem.titles = new LinkedHashMap<String, String>();
			newsItem.titlesJson = jsonObject.getJSONArray( "titles" );
			if ( newsItem.titlesJson.length() > 0 ) {
				for ( int i = 0; i < newsItem.titlesJson.length(); i++ ) {
					JSONObject titleObject = newsItem.titlesJson.getJSONObject( i );
					int langId = titleObject.getInt( "langid" );
					String title = titleObject.getString( "title" );
					newsItem.titles.put( "" + langId, title );
				}
			}
			
			// queue download icon
			if ( newsItem.iconUrl.length() > 0 ) {
				// The cached file is named only from the URL's file name, so an existing file with
				// that name is reused and no download starts.
				File file = new File( AppUtils.cacheDir + AppUtils.getFileName( newsItem.iconUrl ) );
				if ( file.exists() == false ) {
					NetworkHelper.downloadInBackground( context, newsItem.iconUrl, file, null, null, null );
				}
			}

			return newsItem;
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return null;
	}

	public static ArrayList<NewsItem> listFromJson( Context context, JSONArray jsonArray ) {
		ArrayList<NewsItem> list = new ArrayList<NewsItem>();
		if ( jsonArray != null && jsonArray.length() > 0 ) {
			for ( int i = 0; i < jsonArray.length(); i++ ) {
				try {
					JSONObject jsonObject = jsonArray.getJSONObject( i );
					NewsItem newsItem = NewsItem.fromJson( context, jsonObject );
					if ( newsItem != null ) {
						list.add( newsItem );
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
		// The lang_id string resource is compared with the decimal langid keys built in fromJson.
		if ( titles.containsKey( context.getString( StringRes.lang_id ) ) ) {
			result = titles.get( context.getString( StringRes.lang_id ) );
		}
		return result;
	}
	
	public void openNewsList( Context context, int groupId ) {
		Intent intent = new Intent( context, NewsListActivity.class );
		// Opens the list on the feedback tab with tabs hidden, showing this news type in the given
		// group. REORDER_TO_FRONT brings an existing instance of the activity forward instead of
		// stacking a new one.
		intent.putExtra( "initialtab", "feedback" );
		intent.putExtra( "newstype", this.newsType );
		intent.putExtra( "groupid", groupId );
		intent.putExtra( "hidetabs", true );
		intent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );

		context.startActivity( intent );
	}
}
