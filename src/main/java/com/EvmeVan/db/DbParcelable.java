/*
 * Parcelable.Creator that rebuilds DbElement subclasses from the ContentValues form written by
 * DbElement.writeToParcel. It makes an instance of the class given to its constructor by
 * reflection, then fills that instance through setValues(ContentValues).
 */
package com.EvmeVan.db;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.lang.reflect.Array;

public class DbParcelable<T extends DbElement> implements Parcelable.Creator<T> {

    ///////////////////////////////////////////////////////////////////////////
    // private members
    ///////////////////////////////////////////////////////////////////////////

    private Class<T> elementType;

    ///////////////////////////////////////////////////////////////////////////
    // constructors
    ///////////////////////////////////////////////////////////////////////////

    public DbParcelable(Class<T> tClass) {
        elementType = tClass;
    }

    ///////////////////////////////////////////////////////////////////////////
    // public methods
    ///////////////////////////////////////////////////////////////////////////

    public T createFromParcel(Parcel in) {
        T element = null;

        // newInstance needs an accessible no-argument constructor; if that fails, the error is
        // logged and null is returned.
        try {
            //create instance and set values from parcel
            element = elementType.newInstance();
            // Reads the same ContentValues layout that DbElement.writeToParcel wrote.
            ContentValues values = ContentValues.CREATOR.createFromParcel(in);
            element.setValues(values);
        } catch (InstantiationException | IllegalAccessException e) {
            Log.e("Ready4", "can't create from parcel: " + e.getMessage());
            element = null;
        }

        return element;
    }

    public T[] newArray(int size) {
        // The array's runtime type is the element subclass given to the constructor.
        return (T[]) Array.newInstance(elementType, size);
    }

}
