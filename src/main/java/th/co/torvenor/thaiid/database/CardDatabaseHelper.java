/*
 * Creates and versions the database that holds card_table. A version change drops the table and
 * recreates it, so every saved card is lost on upgrade. CardDao reads columns by position, so the
 * column order in the CREATE statement is part of its contract.
 */
package th.co.torvenor.thaiid.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class CardDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "myCardDB";

    /**
     * Raising this number makes each existing install run onUpgrade on its next open, which
     * deletes all card rows.
     */
    private static final int DATABASE_VERSION = 8;


    CardDatabaseHelper(Context contex) {
        super(contex, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows, so an id stays tied to
        // one card. The column order here fixes the indices 0 to 23 that CardDao reads.
        String CREATE_CARD_TABLE = "CREATE TABLE card_table("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "FullName TEXT NOT NULL,NameEng TEXT,LNameEng TEXT," +
                "Gender TEXT NOT NULL," +
                "DateOfBirth TEXT NOT NULL,DateOfBirthENG TEXT NOT NULL," +
                "Address TEXT NOT NULL," +
                "CitizenNumber TEXT NOT NULL," +
                "DateOfIssue TEXT NOT NULL," +
                "DateOfIssueENG TEXT," +
                "DateOfExpire TEXT NOT NULL," +
                "DateOfExpireENG TEXT," +
                "Image TEXT NOT NULL,Phone TEXT,Email TEXT,Ref1 TEXT,Ref2 TEXT,Ref3 TEXT,CreateDate TEXT,Licence TEXT," +
                "Reference1 TEXT," +
                "Reference2 TEXT," +
                "Reference3 TEXT)";

        db.execSQL(CREATE_CARD_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.w(CardDatabaseHelper.class.getName(), "Upgrade databaseversion from version"
                + oldVersion + "to" + newVersion + "which will destroy all old data");
        // The table is dropped before onCreate rebuilds it; no rows are carried over.
        db.execSQL("DROP TABLE IF EXISTS card_table");
        onCreate(db);

    }
}
