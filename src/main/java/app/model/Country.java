/*
 * Holds a country read from the current row of a database cursor. Each column is read only if the
 * cursor's projection includes it, so a partial query leaves the other fields at their defaults.
 */
package app.model;

import android.database.Cursor;

public class Country {
    public Country() {
    }

    /**
     * The cursor must already be positioned on a row.
     */
    public Country(Cursor c) {
        int index = c.getColumnIndex("id_country");
        if (index >= 0) {
            countryId = c.getInt(index);
        }

        index = c.getColumnIndex("country_name");
        if (index >= 0) {
            name = c.getString(index);
        }

        index = c.getColumnIndex("country_display_name");
        if (index >= 0) {
            displayName = c.getString(index);

            // For example, name "A" with display name "B" becomes "A (B)"; an empty display name
            // leaves name unchanged.
            if (displayName.length() > 0) {
                name = name + " ("+displayName+")";
            }
        }

        index = c.getColumnIndex("country_priority");
        if (index >= 0) {
            c.getInt(index);
        }

        index = c.getColumnIndex("otp_ready");
        if (index >= 0) {
            c.getInt(index);
        }

        index = c.getColumnIndex("dialing_code");
        if (index >= 0) {
            dialingCode = c.getString(index);
        }

        index = c.getColumnIndex("minimum_phonenumber_length");
        if (index >= 0) {
            c.getInt(index);
        }
    }

    public int countryId;
    public String name;
    public String displayName;
    public String dialingCode;
}
