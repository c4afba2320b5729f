package com.lornelix.DAO;

import android.content.ContentValues;
import android.database.Cursor;

import com.lornelix.exceptions.PremiumException;

import java.util.ArrayList;

/**
 * Interface that we all operations on DB table It will be implemented by every
 * DAO in the project
 *
 * @param <T> define the models classes used to create DAO
 */
public interface IDAO<T> {

    /**
     * Gets object from its table
     *
     * @param id object's Id in table
     * @return transformed T from cursor
     */
    T getById(long id);

    /**
     * Add object to its table
     *
     * @param object object we want to insert into table
     * @throws PremiumException
     */
    void insert(T object) throws PremiumException;

    /**
     * Get all object from DB table
     *
     * @return list of objects in their table in the database
     */
    ArrayList<T> getAll();

    /**
     * Get all object from DB table
     *
     * @return list of objects in their table in the database
     */
    ArrayList<T> getEverything();

    /**
     * Update object in its table
     *
     * @param object object we want to update in table
     */
    void update(T object);

    /**
     * Delete object in its table
     *
     * @param object object we want to delete in table
     */
    void delete(T object);

    /**
     * Converts T into a ContentValues
     *
     * @param object Object we want to be converted
     * @return Content values object equivalent to T
     */
    ContentValues object2ContentValues(T object);

    /**
     * Converts Cursor into T
     *
     * @param cursor cursor that has to be converted
     * @return T from Cursor
     */
    T cursor2Object(Cursor cursor);
}
