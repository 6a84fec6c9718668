/*
 * Creates the one-table image database; any version change drops and recreates image_table, so
 * stored paths are lost.
 */
package th.co.torvenor.thaiid.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class ImageDatabaseHelper  extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "myImageDB";

    private static final int DATABASE_VERSION = 1;


    ImageDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ImageDao reads these two columns by position: id at 0 and the path at 1.
        String CREATE_IMAGE_TABLE = "CREATE TABLE image_table("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "image TEXT)";

        db.execSQL(CREATE_IMAGE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(CardDatabaseHelper.class.getName(), "Upgrade databaseversion from version"
                + oldVersion + "to" + newVersion + "which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS image_table");
        onCreate(db);
    }
}
