/*
 * Provides a debug logger that tolerates a null tag or message, and an age calculator that reads a
 * card's Thai birth date as slash-separated fields with the year last.
 */
package th.co.torvenor.thaiid.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import th.co.torvenor.thaiid.Model.Card;

public class ThaiIdUtils {

    public static void debugLog(String tag ,String messege){
        try{
            // Concatenating with an empty string turns a null tag or message into the text null.
            Log.d(tag+"",messege+ "");
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    public static int calculateAge(Card card){

            String[] birthSplit = card.getDateOfBirthTh().split("/");
            int yearBirth = Integer.parseInt(birthSplit[birthSplit.length - 1]);
            // birth year is in the Buddhist era, so shift the current year by 543
            int nowYearTH = Integer.parseInt(new SimpleDateFormat("yyyy").format(new Date())) + 543;
            int nowMouth = Integer.parseInt(new SimpleDateFormat("MM").format(new Date()));
            int nowDay = Integer.parseInt(new SimpleDateFormat("dd").format(new Date()));
            int result = nowYearTH - yearBirth;

            // With fewer than three parts, only the year difference is used. For example, a birth
            // year of 2530 against a current Buddhist year of 2567 gives 37, and a birth month of
            // 8, later than a current month of 6, lowers it to 36.
            if (birthSplit.length >= 3) {
            int birthMonth = Integer.parseInt(birthSplit[birthSplit.length - 2]);
            if (birthMonth > nowMouth) {
                result--;
            } else if (birthMonth == nowMouth && Integer.parseInt(birthSplit[birthSplit.length - 3]) > nowDay) {
                result--;
            }
        }

        return result;
    }
}
