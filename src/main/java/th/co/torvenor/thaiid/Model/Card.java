/*
 * Carries one saved card between the database layer, the screens and Parcel hand-offs. It is
 * filled through the no-arg constructor and setters, and Android rebuilds it through CREATOR from
 * the single string array that writeToParcel writes. Most getters return the stored string
 * unchanged under a name that differs from its setter, for example setCitizenNumber and getIdCard.
 * getDate and getTime instead split the creation timestamp at its first space.
 */
package th.co.torvenor.thaiid.Model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One saved card: a field per card_table column, plus the list's selected flag, which is not
 * stored or parcelled.
 */
public class Card implements Parcelable {
    private String id;
    private String fullName;
    private String nameEng;
    private String lNameEng;
    private String gender;
    private String dateOfBirth;
    private String dateOfBirthEng;
    private String address;
    private String citizenNumber;
    private String dateOfIssue;
    private String dateOfIssueEng;
    private String dateOfExpire;
    private String dateOfExpireEng;
    private String image;
    private String phone;
    private String email;
    private String ref1;
    private String ref2;
    private String ref3;
    private String createDate;
    private String licence;
    private String reference1;
    private String reference2;
    private String reference3;
    private boolean selected;

    public Card() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** Thai title, first name and last name, separated by spaces. */
    public String getFullNameTh() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getFirstNameEn() {
        return nameEng;
    }

    public void setNameEng(String nameEng) {
        this.nameEng = nameEng;
    }

    public String getLastNameEn() {
        return lNameEng;
    }

    public void setLNameEng(String lNameEng) {
        this.lNameEng = lNameEng;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /** dd/MM/yyyy in the Buddhist era. */
    public String getDateOfBirthTh() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getDateOfBirthEn() {
        return dateOfBirthEng;
    }

    public void setDateOfBirthEng(String dateOfBirthEng) {
        this.dateOfBirthEng = dateOfBirthEng;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /** The 13-digit citizen number. */
    public String getIdCard() {
        return citizenNumber;
    }

    public void setCitizenNumber(String citizenNumber) {
        this.citizenNumber = citizenNumber;
    }

    public String getDateOfIssueTh() {
        return dateOfIssue;
    }

    public void setDateOfIssue(String dateOfIssue) {
        this.dateOfIssue = dateOfIssue;
    }

    public String getDateOfIssueEn() {
        return dateOfIssueEng;
    }

    public void setDateOfIssueEng(String dateOfIssueEng) {
        this.dateOfIssueEng = dateOfIssueEng;
    }

    public String getDateOfExpireTh() {
        return dateOfExpire;
    }

    public void setDateOfExpire(String dateOfExpire) {
        this.dateOfExpire = dateOfExpire;
    }

    public String getDateOfExpireEn() {
        return dateOfExpireEng;
    }

    public void setDateOfExpireEng(String dateOfExpireEng) {
        this.dateOfExpireEng = dateOfExpireEng;
    }

    /** Path of the card's picture file (the Image column). */
    public String getImagePath() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getRef1() {
        return ref1;
    }

    public void setRef1(String ref1) {
        this.ref1 = ref1;
    }

    public String getRef2() {
        return ref2;
    }

    public void setRef2(String ref2) {
        this.ref2 = ref2;
    }

    public String getRef3() {
        return ref3;
    }

    public void setRef3(String ref3) {
        this.ref3 = ref3;
    }

    /** CreateDate is "dd/MM/yyyy HH:mm", when the card was read. */
    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    /** The dd/MM/yyyy part of CreateDate, or null when there is none. */
    public String getDate() {
        // Takes everything before the first space. A value with no space comes back whole, even
        // though getTime returns null for it, and an empty string gives an empty string.
        return createDate == null ? null : createDate.split(" ")[0];
    }

    /** The HH:mm part of CreateDate, or null when there is none. */
    public String getTime() {
        // A timestamp with only a date part has no space, so it has no time.
        if (createDate == null || createDate.indexOf(' ') < 0) {
            return null;
        }
        // Everything after the first space is returned, so any further spaces stay in the result.
        return createDate.substring(createDate.indexOf(' ') + 1);
    }

    /** Path of the signature file (the Licence column), null when there is none. */
    public String getSignaturePath() {
        return licence;
    }

    public void setLicence(String licence) {
        this.licence = licence;
    }

    public void setReference1(String reference1) {
        this.reference1 = reference1;
    }

    public void setReference2(String reference2) {
        this.reference2 = reference2;
    }

    public void setReference3(String reference3) {
        this.reference3 = reference3;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the read order in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The 24 fields go out as one array, and null entries are allowed. selected is not in the
        // array, so a card rebuilt from a parcel always starts unselected. Adding a field means
        // adding it at the same position here and in the constructor below.
        dest.writeStringArray(new String[]{id, fullName, nameEng, lNameEng, gender, dateOfBirth,
                dateOfBirthEng, address, citizenNumber, dateOfIssue, dateOfIssueEng, dateOfExpire,
                dateOfExpireEng, image, phone, email, ref1, ref2, ref3, createDate, licence,
                reference1, reference2, reference3});
    }

    protected Card(Parcel in) {
        // Indexes 0 to 23 follow the order of the array written in writeToParcel. A mismatch would
        // put values into the wrong fields without any error.
        String[] v = in.createStringArray();
        id = v[0];
        fullName = v[1];
        nameEng = v[2];
        lNameEng = v[3];
        gender = v[4];
        dateOfBirth = v[5];
        dateOfBirthEng = v[6];
        address = v[7];
        citizenNumber = v[8];
        dateOfIssue = v[9];
        dateOfIssueEng = v[10];
        dateOfExpire = v[11];
        dateOfExpireEng = v[12];
        image = v[13];
        phone = v[14];
        email = v[15];
        ref1 = v[16];
        ref2 = v[17];
        ref3 = v[18];
        createDate = v[19];
        licence = v[20];
        reference1 = v[21];
        reference2 = v[22];
        reference3 = v[23];
    }

    /**
     * Required by Parcelable. Bundle.getParcelable and Intent extras use it to rebuild cards, and
     * arrays of cards, from a parcel.
     */
    public static final Creator<Card> CREATOR = new Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel source) {
            return new Card(source);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };
}
