/*
 * Holds terms-of-service text with a list of checkbox labels, and parcels them as the text
 * followed by the list.
 */
package net.melvirix.android.jade.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TermsOfService implements Parcelable
{
    public String text;
    public ArrayList<String> checkboxes;

    public TermsOfService()
    {

    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.text);
        dest.writeStringList(this.checkboxes);
    }

    /**
     * Reads in the order writeToParcel writes: the text string first, then the list through
     * createStringArrayList, the reader that pairs with writeStringList.
     */
    protected TermsOfService(Parcel in)
    {
        this.text = in.readString();
        this.checkboxes = in.createStringArrayList();
    }

    /**
     * The platform uses this to rebuild instances from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<TermsOfService> CREATOR = new Parcelable.Creator<TermsOfService>()
    {
        @Override
        public TermsOfService createFromParcel(Parcel source)
        {
            return new TermsOfService(source);
        }

        @Override
        public TermsOfService[] newArray(int size)
        {
            return new TermsOfService[size];
        }
    };
}
