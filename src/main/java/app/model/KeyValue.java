/*
 * Parses key, value and type triples from JSON. listFromJson skips any entry that is missing one
 * of the three.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeyValue {
    public String key;
    public String value;
    public String type;

    public static KeyValue fromJson( JSONObject jsonObject ) {
        try {
            KeyValue keyValue = new KeyValue();
            keyValue.key = jsonObject.getString( "key" );
            keyValue.value = jsonObject.getString( "value" );
            keyValue.type = jsonObject.getString( "type" );

            return keyValue;
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return null;
    }

    public static ArrayList<KeyValue> listFromJson( JSONArray jsonArray ) {
        ArrayList<KeyValue> list = new ArrayList<KeyValue>();
        // The array must be non-null, because length() is called outside any check or catch. A
        // failure on a single element is caught, and that element is skipped.
        if ( jsonArray.length() > 0 ) {
            for ( int i = 0; i < jsonArray.length(); i++ ) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject( i );
                    KeyValue keyValue = fromJson( jsonObject );
                    if ( keyValue != null ) {
                        list.add( keyValue );
                    }
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
        }

        return list;
    }
}
