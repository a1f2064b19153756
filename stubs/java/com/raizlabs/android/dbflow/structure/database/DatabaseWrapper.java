/*
 * Stand-in replacement for DBFlow 3 (served by no registry), written from this app's callers:
 * the open SQLite database, running SQL with its values bound as parameters.
 */
package com.raizlabs.android.dbflow.structure.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

public class DatabaseWrapper {
    private final SQLiteDatabase database;

    public DatabaseWrapper(SQLiteDatabase database) {
        this.database = database;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void execSQL(String query) {
        database.execSQL(query);
    }

    /**
     * The arguments are a list of objects bound by their Java type, unlike DBFlow's
     * DatabaseWrapper, whose rawQuery takes a String array of selection arguments.
     */
    public Cursor rawQuery(String query, final List<Object> args) {
        return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery program) {
                bind(program, args);
                return new SQLiteCursor(driver, editTable, program);
            }
        }, query, null, null);
    }

    public SQLiteStatement compileStatement(String query, List<Object> args) {
        SQLiteStatement statement = database.compileStatement(query);
        bind(statement, args);
        return statement;
    }

    private static void bind(SQLiteProgram program, List<?> args) {
        for (int i = 0; i < args.size(); i++) {
            DatabaseUtils.bindObjectToProgram(program, i + 1, args.get(i));
        }
    }
}
