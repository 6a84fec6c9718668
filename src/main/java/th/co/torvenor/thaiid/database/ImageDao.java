/*
 * Stores image file paths in image_table. The constructor opens a writable database once and keeps
 * it for the object's lifetime, and no method here closes it. Each row pairs a generated id with a
 * path and is returned as a FileRecord.
 */
package th.co.torvenor.thaiid.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import th.co.torvenor.thaiid.Model.FileRecord;

public class ImageDao {

    private SQLiteDatabase database;

    // Constructor
    public ImageDao (Context context) {
        ImageDatabaseHelper imageDBHelper = new ImageDatabaseHelper(context);
        database = imageDBHelper.getWritableDatabase();
    }

    public boolean insertImage(String path){
        ContentValues contentValues=new ContentValues();
        contentValues.put("image", path);

        // insert returns -1 on failure instead of throwing, so false means the row was not stored.
        return (database.insert("image_table", null, contentValues) != -1)?true:false;
    }

    public List<FileRecord> getAllImages(){
        List<FileRecord> files = new ArrayList<FileRecord>();
        String sql = "SELECT * FROM image_table";
        Cursor cursor = database.rawQuery(sql,null);

        // A null or empty cursor leaves the list empty.
        if(cursor != null && cursor.getCount() > 0){
            if(cursor.moveToFirst()) {
                do {
                    FileRecord file = new FileRecord();

                    file.setId(cursor.getString(0));
                    file.setPath(cursor.getString(1));

                    files.add(file);
                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        return files;
    }

    /**
     * True only if a row with that id was deleted.
     */
    public boolean deleteImage(String id){
        int success=database.delete("image_table","id=?",new String[]{String.valueOf(id)});

        return (success > 0)?true:false;
    }

}
