/*
 * Binds saved Card records to list rows that show a circular photo, the ID, Thai and English
 * names, a Thai-formatted date, the time and a selection checkbox. getView inflates a row once,
 * caches its child views in a holder and attaches two listeners. Both listeners find their card
 * through the checkbox tag, which every bind reassigns. Selection is stored on the Card objects
 * themselves, so it survives row recycling, and getSelectedCards collects it by scanning the
 * adapter's own copy of the list. Tapping a row asks the hosting MainActivity to push a detail
 * fragment for that card.
 */
package th.co.torvenor.thaiid.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import th.co.torvenor.thaiid.Activity.MainActivity;
import th.co.torvenor.thaiid.R;
import th.co.torvenor.thaiid.Model.Card;
import th.co.torvenor.thaiid.fragment.DetailFragment;

public class CardListAdapter extends ArrayAdapter<Card> {
    /**
     * A copy of the constructor's list, made once; getView and getSelectedCards read only this
     * copy.
     */
    private List<Card> cards = new ArrayList<Card>();
    /**
     * Caches one row's child views so a recycled row skips the findViewById lookups.
     */
    private class CardViewHolder{
        ImageView imageView;
        TextView idText, nameThText, nameEnText, dateText, timeText;
        CheckBox checkBox;
    }

    public CardListAdapter(Context context, int textViewResourceId,
                           List<Card> cards) {
        super(context, textViewResourceId, cards);
        this.cards.addAll(cards);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CardViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.custom_list_user_listview,null);

            holder = new CardViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.ivImg);
            holder.idText= (TextView) convertView.findViewById(R.id.tvId);
            holder.nameThText = (TextView) convertView.findViewById(R.id.tvNameTH);
            holder.nameEnText = (TextView) convertView.findViewById(R.id.tvNameEN);
            holder.dateText = (TextView) convertView.findViewById(R.id.date);
            holder.timeText = (TextView) convertView.findViewById(R.id.time);

            holder.checkBox = (CheckBox) convertView.findViewById(R.id.ckselect);
            holder.checkBox.setVisibility(View.VISIBLE);
            convertView.setTag(holder);

            // The card is read from the checkbox tag at click time, so one listener serves every
            // card the row is later bound to; the new checked state is stored on that card.
            holder.checkBox.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    Card ct = (Card) cb.getTag();
                    ct.setSelected(cb.isChecked());
                }
            });



            convertView.setOnClickListener( new View.OnClickListener() {
                public void onClick(final View v) {
                    // The adapter's context must be a MainActivity, or this cast throws
                    // ClassCastException.
                    MainActivity main =(MainActivity) getContext();
                    // Rows are recycled, so take the card currently bound to this row
                    Card card = (Card) ((CardViewHolder) v.getTag()).checkBox.getTag();
                    main.pushFragment(DetailFragment.newInstance(card));
                }
            });
        }  else {
            holder = (CardViewHolder) convertView.getTag();
        }

        Card card = cards.get(position);
        // Set value to View Item
        Bitmap bmp;
        // The literal text "null", not a null reference, marks a card with no photo and picks the
        // bundled profile drawable. Any other path is decoded from disk; an unreadable file gives
        // a null bitmap, which toCircularBitmap passes through, so the image is cleared.
        if("null".equals(card.getImagePath())){
            bmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_profile);
        }else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            bmp = BitmapFactory.decodeFile(card.getImagePath(), options);
        }
        holder.imageView.setImageBitmap(toCircularBitmap(bmp));

        holder.idText.setText(card.getIdCard());
        // A missing English name empties its field, so a recycled row drops the previous card's.
        if(card.getFullNameTh() != null){
            holder.nameThText.setText(card.getFullNameTh().trim());
        }

        if(card.getFirstNameEn() != null){
            holder.nameEnText.setText(card.getFirstNameEn().trim() + " " + card.getLastNameEn());
        }else{
            holder.nameEnText.setText("");
        }


        // formatThaiDate expects dd/MM/yyyy; it shows zeros for a missing or unparseable date.
        holder.dateText.setText(formatThaiDate(card.getDate()));
        // The time is shown as stored, HH:mm.
        holder.timeText.setText(card.getTime());


        // setChecked does not fire the click listener, so restoring the checked state here never
        // writes back to the card.
        holder.checkBox.setTag(card);
        if(card.isSelected()){
            holder.checkBox.setChecked(true);
        }else{
            holder.checkBox.setChecked(false);
        }


        return convertView;

    }

    /**
     * Returns, in list order, the cards whose selected flag is set, or an empty list when none is.
     */
    public List<Card> getSelectedCards() {
        List<Card> returnList = new ArrayList<Card>();
        for(int i = 0; i < cards.size(); i++) {
            Card card =  cards.get(i);
            if(card.isSelected()) {
                returnList.add(card);
            }
        }
        return returnList;
    }





    /**
     * Crops to a circle whose diameter is the shorter side, and returns null for null input. For
     * example, a 200x100 bitmap gives radius 50 and a 100x100 output with the circle centred at
     * (50,50). The bitmap is drawn unscaled at the origin, so only its left 100x100 square lands
     * in the output, and SRC_IN keeps just the pixels the circle covered, leaving the corners
     * transparent.
     */
    private static Bitmap toCircularBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        } else {
            int radius = bitmap.getWidth() > bitmap.getHeight() ? bitmap.getHeight() / 2 : bitmap.getWidth() / 2;
            Bitmap output = bitmap.getWidth() > bitmap.getHeight() ? Bitmap.createBitmap(bitmap.getHeight(), bitmap.getHeight(), Bitmap.Config.ARGB_8888) : Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            int color = -12434878;
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            paint.setAntiAlias(true);
            // Clears the new bitmap to fully transparent so that only the circle's area will hold
            // the image.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawCircle((float) radius, (float) radius, (float) radius, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            return output;
        }
    }

    /**
     * Turns a dd/MM/yyyy string into "day month year", using the Thai abbreviation from the table.
     * Calendar.MONTH is 0-based, so it indexes the table directly: "05/03/2020" gives day 5, index
     * 2 and year 2020, so "5", the third entry and "2020". On null or unparseable input the zeros
     * remain, giving "0", the first entry and "0".
     */
    public static String formatThaiDate(String date) {
        String[] thaiLocaleShortMonths = new String[] { "ม.ค", "ก.พ", "มี.ค", "เม.ย", "พ.ค", "มิ.ย", "ก.ค", "ส.ค", "ก.ย", "ต.ค", "พ.ย", "ธ.ค" };
        int day = 0, month = 0, year = 0;
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        if (date != null) {
            try {
                Date convertedDate = formatter.parse(date);
                Calendar cal = Calendar.getInstance();
                cal.setTime(convertedDate);
                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH);
                day = cal.get(Calendar.DATE);

            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        return String.format("%s %s %s", day, thaiLocaleShortMonths[month], year);
    }

}
