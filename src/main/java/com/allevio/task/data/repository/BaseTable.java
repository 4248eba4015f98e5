/*
 * Helpers shared by the table classes for closing cursors, building SQL placeholder lists and
 * storing booleans as integers.
 */
package com.allevio.task.data.repository;

import android.database.Cursor;

/*package*/
abstract class BaseTable {

    /*package*/ void closeCursor(Cursor cursor) {
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /*package*/
    String buildPlaceholders(int length) {
        if (length == 0) {
            return "";
        }
        // A length of 3 gives "?,?,?", and a length of 0 gives an empty string.
        StringBuilder builder = new StringBuilder("?");
        for (int i = 1; i < length; i++) {
            builder.append(",");
            builder.append("?");
        }
        return builder.toString();
    }

    /*package*/ int booleanToInt(boolean val) {
        return val ? 1 : 0;
    }

    /*package*/ boolean intToBoolean(int val) {
        // Only 1 maps to true, so any other stored value reads as unchecked.
        return val == 1;
    }
}
