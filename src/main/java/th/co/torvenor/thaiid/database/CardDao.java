/*
 * Reads and writes identity-card rows in card_table, the table that CardDatabaseHelper creates.
 * Each method gets a writable database from the helper, keeps it in the shared database field,
 * runs one statement and closes it before returning normally. The readers map each row to a Card
 * by column position, indices 0 to 23 in the CREATE TABLE order, so reordering columns or
 * inserting one in the middle shifts every field. Rows are found by the generated id or by
 * CitizenNumber, which is not unique and can match several rows.
 */
package th.co.torvenor.thaiid.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import th.co.torvenor.thaiid.Model.Card;

public class CardDao{
    private SQLiteDatabase database;
    CardDatabaseHelper helper;

    public CardDao(Context context) {
        helper = new CardDatabaseHelper(context);
    }

    /**
     * Each parameter goes to the same-named column. FullName, Gender, DateOfBirth, DateOfBirthENG,
     * Address, CitizenNumber, DateOfIssue, DateOfExpire and Image are NOT NULL. A null in any of
     * them makes SQLiteDatabase.insert log the constraint error and return -1 instead of throwing,
     * and this method returns nothing either way.
     */
    public void insertCard(String fullName,String nameEng,String lNameEng,String gender,
                           String dateOfBirth,String dateOfBirthENG,String address,String citizenNumber
            ,String dateOfIssue,String dateOfIssueENG,String dateOfExpire,String dateOfExpireENG,String image,String phone,String email
    ,String ref1,String ref2,String ref3,String createDate, String licence,String Reference1,String Reference2,String Reference3){
        database=helper.getWritableDatabase();
        ContentValues contentValues=new ContentValues();

        contentValues.put("FullName",fullName);
        contentValues.put("NameEng",nameEng);
        contentValues.put("LNameEng",lNameEng);
        contentValues.put("Gender",gender);

        contentValues.put("DateOfBirth",dateOfBirth);
        contentValues.put("DateOfBirthENG",dateOfBirthENG);

        contentValues.put("Address",address);

        contentValues.put("CitizenNumber",citizenNumber);

        contentValues.put("DateOfIssue",dateOfIssue);
        contentValues.put("DateOfIssueENG",dateOfIssueENG);


        contentValues.put("DateOfExpire",dateOfExpire);
        contentValues.put("DateOfExpireENG",dateOfExpireENG);

        contentValues.put("Image",image);

        contentValues.put("Phone", phone);
        contentValues.put("Email", email);
        contentValues.put("Ref1", ref1);
        contentValues.put("Ref2", ref2);
        contentValues.put("Ref3", ref3);

        contentValues.put("CreateDate", createDate);
        // The signature's path, as updateLicence writes it.
        contentValues.put("Licence", licence);

        contentValues.put("Reference1", Reference1);
        contentValues.put("Reference2", Reference2);
        contentValues.put("Reference3", Reference3);

        database.insert("card_table", null, contentValues);
        database.close();

    }

    /**
     * Returns every row as a Card, in the table's default order, or an empty list for an empty
     * table. The finally block closes the cursor even if mapping a row throws.
     */
    public List<Card> getAllCards(){
        database=helper.getWritableDatabase();
        Cursor cursor=null;
        List<Card> cards=new ArrayList<Card>();
        String sql="SELECT * FROM card_table";
        try{
            cursor=database.rawQuery(sql,null);

            if(cursor.moveToFirst()){

                do{
                    Card card =new Card();
                    // Positional reads: 0 is id, 1 FullName, 8 CitizenNumber, 13 Image, 20 Licence
                    // and 23 Reference3, matching the CREATE TABLE order.
                    card.setId(cursor.getString(0));
                    card.setFullName(cursor.getString(1));
                    card.setNameEng(cursor.getString(2));
                    card.setLNameEng(cursor.getString(3));
                    card.setGender(cursor.getString(4));
                    card.setDateOfBirth(cursor.getString(5));
                    card.setDateOfBirthEng(cursor.getString(6));
                    card.setAddress(cursor.getString(7));
                    card.setCitizenNumber(cursor.getString(8));
                    card.setDateOfIssue(cursor.getString(9));
                    card.setDateOfIssueEng(cursor.getString(10));
                    card.setDateOfExpire(cursor.getString(11));
                    card.setDateOfExpireEng(cursor.getString(12));
                    card.setImage(cursor.getString(13));
                    card.setPhone(cursor.getString(14));
                    card.setEmail(cursor.getString(15));
                    card.setRef1(cursor.getString(16));
                    card.setRef2(cursor.getString(17));
                    card.setRef3(cursor.getString(18));
                    card.setCreateDate(cursor.getString(19));
                    card.setLicence(cursor.getString(20));
                    card.setReference1(cursor.getString(21));
                    card.setReference2(cursor.getString(22));
                    card.setReference3(cursor.getString(23));
                    cards.add(card);

                }while(cursor.moveToNext());
            }

        }finally {
            if(cursor!=null && !cursor.isClosed()){
                cursor.close();
            }
        }
        database.close();
        return cards;
    }

    /**
     * Returns the first row whose CitizenNumber matches, or null when none does. With no ORDER BY,
     * SQL does not fix which of several matches comes first. String.valueOf turns a null number
     * into the text "null", which is then searched for literally.
     */
    public Card getCardByCitizenNumber(String number){
        Card card =null;
        database=helper.getWritableDatabase();
        Cursor cursor=null;
        String sql="SELECT * FROM card_table where CitizenNumber = ?";
        try{
            cursor=database.rawQuery(sql,new String[]{String.valueOf(number)});
            if(cursor.moveToFirst()){
                card = new Card();
                card.setId(cursor.getString(0));
                card.setFullName(cursor.getString(1));
                card.setNameEng(cursor.getString(2));
                card.setLNameEng(cursor.getString(3));
                card.setGender(cursor.getString(4));
                card.setDateOfBirth(cursor.getString(5));
                card.setDateOfBirthEng(cursor.getString(6));
                card.setAddress(cursor.getString(7));
                card.setCitizenNumber(cursor.getString(8));
                card.setDateOfIssue(cursor.getString(9));
                card.setDateOfIssueEng(cursor.getString(10));
                card.setDateOfExpire(cursor.getString(11));
                card.setDateOfExpireEng(cursor.getString(12));
                card.setImage(cursor.getString(13));
                card.setPhone(cursor.getString(14));
                card.setEmail(cursor.getString(15));
                card.setRef1(cursor.getString(16));
                card.setRef2(cursor.getString(17));
                card.setRef3(cursor.getString(18));
                card.setCreateDate(cursor.getString(19));
                card.setLicence(cursor.getString(20));
                card.setReference1(cursor.getString(21));
                card.setReference2(cursor.getString(22));
                card.setReference3(cursor.getString(23));

            }
        }finally {
            if(cursor!=null && !cursor.isClosed()){
                cursor.close();
            }
        }
        database.close();
        return card;
    }

    /**
     * Writes the licence value to every row with this citizen number. Returns 0 whenever the
     * update runs, even if no row matched, and -1 only when it throws.
     */
    public int updateLicence(String licence, String number){
        int status = 0;
        database=helper.getWritableDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("Licence", licence);
            database.update("card_table", contentValues, "CitizenNumber = ?", new String[]{String.valueOf(number)});
            database.close();

        }catch (Exception ex){
            status = -1;
            database.close();
        }
        return status;
    }

    /**
     * Returns every row with this citizen number as a Card, or an empty list when none matches.
     */
    public List<Card> listCardsByCitizenNumber(String number){
        database=helper.getWritableDatabase();
        Cursor cursor=null;
        List<Card> cards=new ArrayList<Card>();
        String sql="SELECT * FROM card_table where CitizenNumber = ?";
        try{

            cursor=database.rawQuery(sql,new String[]{String.valueOf(number)});

            if(cursor.moveToFirst()){

                do{
                    Card card =new Card();

                    card.setId(cursor.getString(0));
                    card.setFullName(cursor.getString(1));
                    card.setNameEng(cursor.getString(2));
                    card.setLNameEng(cursor.getString(3));
                    card.setGender(cursor.getString(4));
                    card.setDateOfBirth(cursor.getString(5));
                    card.setDateOfBirthEng(cursor.getString(6));
                    card.setAddress(cursor.getString(7));
                    card.setCitizenNumber(cursor.getString(8));
                    card.setDateOfIssue(cursor.getString(9));
                    card.setDateOfIssueEng(cursor.getString(10));
                    card.setDateOfExpire(cursor.getString(11));
                    card.setDateOfExpireEng(cursor.getString(12));
                    card.setImage(cursor.getString(13));
                    card.setPhone(cursor.getString(14));
                    card.setEmail(cursor.getString(15));
                    card.setRef1(cursor.getString(16));
                    card.setRef2(cursor.getString(17));
                    card.setRef3(cursor.getString(18));
                    card.setCreateDate(cursor.getString(19));
                    card.setLicence(cursor.getString(20));
                    card.setReference1(cursor.getString(21));
                    card.setReference2(cursor.getString(22));
                    card.setReference3(cursor.getString(23));

                    // Reads the Image column's raw bytes and tries to decode them as an image only
                    // to log the outcome; the card does not keep the bitmap.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(cursor.getBlob(13),0,cursor.getBlob(13).length);

                    if(bitmap != null) Log.d("Hello 8", "have files");
                    else Log.d("Hello 8", "Nooooo!");

                    cards.add(card);
                }while(cursor.moveToNext());
            }

        }finally {
            if(cursor!=null && !cursor.isClosed()){
                cursor.close();
            }

        }
        database.close();
        return cards;
    }

    /**
     * Overwrites the five contact fields of the row with this id; any argument passed as null is
     * stored as NULL. Returns the number of rows changed, which is 0 for an unknown id.
     */
    public int updateContact(String id,String phone,String email,String ref1,String ref2,String ref3){
        database=helper.getWritableDatabase();
        ContentValues contentValues=new ContentValues();
        contentValues.put("Phone", phone);
        contentValues.put("Email", email);
        contentValues.put("Ref1", ref1);
        contentValues.put("Ref2", ref2);
        contentValues.put("Ref3", ref3);
        int success= database.update("card_table",contentValues,"id=?",new String[]{id});
        database.close();
        return success;
    }

    /**
     * True when a row was removed, false for an unknown id.
     */
    public boolean deleteCard(String id){
        database=helper.getWritableDatabase();
        int success=database.delete("card_table","id=?",new String[]{String.valueOf(id)});
        database.close();
        return (success > 0)?true:false;
    }
}
