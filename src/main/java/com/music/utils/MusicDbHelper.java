/*
 * Stores the app's song lists in a local SQLite database: downloads, favorites, recently played
 * songs, and named playlists with their songs. For recents, playlists and playlist songs, a
 * Boolean type argument picks the online table (true) or the offline table (false). The
 * constructor opens one writable connection that every public method shares, and onCreate builds
 * all eight tables when that first open finds no database. Writers turn a Song into ContentValues,
 * encoding apostrophes in some text fields as %27, and readers walk a cursor back into Song
 * objects, decoding those same fields. saveRecent caps the recent tables and moves a replayed song
 * to the newest row, while getPlaylists pairs each playlist row with four cover images from
 * getPlaylistImages.
 */
package com.music.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import app.model.Song;
import app.model.SongGroup;
import app.net.task.ViewUpdateTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Every method except onCreate and onUpgrade works through the database field, so the helper must
 * be constructed before any call; none of the methods reopens the connection.
 */
public class MusicDbHelper extends SQLiteOpenHelper {
    private static final String TAG = MusicDbHelper.class.getSimpleName();
    /**
     * playlistIdColumn and songIdColumn both name the column id, so a statement that uses one
     * where the other is meant still addresses the same column, as deletePlaylist does.
     */
    private static String playlistIdColumn = "id";
    private static String playlistNameColumn = "name";
    private static String songIdColumn = "id";
    /**
     * sid holds the song's own id from Song.getSongId, while id is each table's row key; pid ties
     * a playlist song row to a playlist row's id.
     */
    private static String sidColumn = "sid";
    private static String pidColumn = "pid";
    private static String albumIdColumn = "album_id";
    private static String albumColumn = "album";
    private static String titleColumn = "title";
    private static String singerColumn = "singer";
    private static String urlColumn = "url";
    private static String durationColumn = "duration";
    private static String singerImageColumn = "singer_image";
    private static String albumImageColumn = "album_image";
    private static String sizeColumn = "size";
    private static String viewsColumn = "views";
    private static String downloadsColumn = "downloads";
    private static String descColumn = "desc";
    /**
     * playlist and playlist_offline share one layout, an autoincrement id and a name, and nothing
     * keeps names unique.
     */
    private static final String createPlaylistTable = "CREATE TABLE IF NOT EXISTS playlist(" + playlistIdColumn + " integer PRIMARY KEY AUTOINCREMENT, " + playlistNameColumn + " TEXT);";
    private static final String createPlaylistOfflineTable = "CREATE TABLE IF NOT EXISTS playlist_offline(" + playlistIdColumn + " integer PRIMARY KEY AUTOINCREMENT, " + playlistNameColumn + " TEXT);";
    /**
     * pid is TEXT, so a song row stores its playlist's integer id in string form, the form
     * getPlaylists reads with getString and passes back in.
     */
    private static final String createPlaylistSongTable = "CREATE TABLE IF NOT EXISTS playlist_song(" + songIdColumn + " integer PRIMARY KEY AUTOINCREMENT," + sidColumn + " TEXT," + pidColumn + " TEXT," + albumIdColumn + " TEXT," + titleColumn + " TEXT," + albumColumn + " TEXT," + singerColumn + " TEXT," + urlColumn + " TEXT," + singerImageColumn + " TEXT," + albumImageColumn + " TEXT," + sizeColumn + " TEXT," + durationColumn + " TEXT," + viewsColumn + " TEXT," + downloadsColumn + " TEXT," + descColumn + " TEXT);";
    /**
     * The offline song table lacks album, album_id, size and desc, which songOffColumns reads as null.
     */
    private static final String createPlaylistSongOfflineTable = "CREATE TABLE IF NOT EXISTS playlist_song_offline(" + songIdColumn + " integer PRIMARY KEY AUTOINCREMENT," + sidColumn + " TEXT," + titleColumn + " TEXT," + singerColumn + " TEXT," + durationColumn + " TEXT," + urlColumn + " TEXT," + singerImageColumn + " TEXT," + albumImageColumn + " TEXT," + pidColumn + " TEXT," + viewsColumn + " TEXT," + downloadsColumn + " TEXT);";
    /**
     * The AUTOINCREMENT id is what orders recents: a newer insert always gets a higher id, which
     * getRecentSongs and saveRecent both rely on.
     */
    private static final String createRecentTable = "CREATE TABLE IF NOT EXISTS recent(" + songIdColumn + " integer PRIMARY KEY AUTOINCREMENT,"+sidColumn+" TEXT,"+albumIdColumn+" TEXT,"+titleColumn+" TEXT,"+albumColumn+" TEXT,"+singerColumn+" TEXT,"+urlColumn+" TEXT,"+singerImageColumn+" TEXT,"+albumImageColumn+" TEXT,"+sizeColumn+" TEXT,"+durationColumn+" TEXT,"+viewsColumn+" TEXT,"+downloadsColumn+" TEXT,"+descColumn+" TEXT);";
    /**
     * The recent_off table lacks album_id, album and size, which recentOffColumns reads as null.
     */
    private static final String createRecentOffTable = "CREATE TABLE IF NOT EXISTS recent_off(" + songIdColumn + " integer PRIMARY KEY AUTOINCREMENT," + sidColumn + " TEXT," + titleColumn + " TEXT," + descColumn + " TEXT," + singerColumn + " TEXT," + durationColumn + " TEXT," + urlColumn + " TEXT," + singerImageColumn + " TEXT," + albumImageColumn + " TEXT," + viewsColumn + " TEXT," + downloadsColumn + " TEXT);";
    /**
     * favorites has the same columns as recent, which is why getFavorites and isFavorite query it
     * with recentColumns.
     */
    private static final String createFavoritesTable = "CREATE TABLE IF NOT EXISTS favorites(" + songIdColumn + " integer PRIMARY KEY AUTOINCREMENT," + sidColumn + " TEXT," + albumIdColumn + " TEXT," + titleColumn + " TEXT," + albumColumn + " TEXT," + singerColumn + " TEXT," + urlColumn + " TEXT," + singerImageColumn + " TEXT," + albumImageColumn + " TEXT," + sizeColumn + " TEXT," + durationColumn + " TEXT," + viewsColumn + " TEXT," + downloadsColumn + " TEXT," + descColumn + " TEXT);";
    /**
     * download adds tempid, the file name under the temp directory from which getDownloads and
     * isDownloaded build the local path.
     */
    private static final String createDownloadTable = "CREATE TABLE IF NOT EXISTS download(" + songIdColumn + " integer PRIMARY KEY AUTOINCREMENT," + sidColumn + " TEXT," + albumIdColumn + " TEXT," + titleColumn + " TEXT," + albumColumn + " TEXT," + singerColumn + " TEXT,"+urlColumn+" TEXT,"+singerImageColumn+" TEXT,"+albumImageColumn+" TEXT,"+durationColumn+" TEXT,"+sizeColumn+" TEXT,"+viewsColumn+" TEXT,"+downloadsColumn+" TEXT,"+descColumn+" TEXT,tempid TEXT);";
    /**
     * Writable connection opened in the constructor and shared by every query and write below.
     */
    private SQLiteDatabase database;
    /**
     * Projections per table; each reader looks columns up by name with getColumnIndex, so the
     * order inside an array does not change any result.
     */
    private String[] recentColumns, songColumns, downloadColumns, playlistColumns, recentOffColumns, songOffColumns;

    /**
     * Opening the writable database here runs onCreate on a first open, or onUpgrade when
     * AppConfig.dbVersion has risen, before the constructor returns, so that disk work happens on
     * the calling thread.
     */
    public MusicDbHelper(Context context) {
        super(context, AppConfig.databaseName, null, AppConfig.dbVersion);
        recentColumns = new String[]{songIdColumn, sidColumn, albumIdColumn, titleColumn, albumColumn, singerColumn, urlColumn, singerImageColumn, albumImageColumn, durationColumn, sizeColumn, viewsColumn, downloadsColumn, descColumn};
        songColumns = new String[]{songIdColumn, sidColumn, pidColumn, albumIdColumn, titleColumn, albumColumn, singerColumn, urlColumn, singerImageColumn, albumImageColumn, durationColumn, sizeColumn, viewsColumn, downloadsColumn, descColumn};
        // The offline tables read the columns they lack as null under the same names.
        recentOffColumns = new String[]{songIdColumn, sidColumn, "NULL AS " + albumIdColumn, titleColumn, "NULL AS " + albumColumn, singerColumn, urlColumn, singerImageColumn, albumImageColumn, durationColumn, "NULL AS " + sizeColumn, viewsColumn, downloadsColumn, descColumn};
        songOffColumns = new String[]{songIdColumn, sidColumn, pidColumn, "NULL AS " + albumIdColumn, titleColumn, "NULL AS " + albumColumn, singerColumn, urlColumn, singerImageColumn, albumImageColumn, durationColumn, "NULL AS " + sizeColumn, viewsColumn, downloadsColumn, "NULL AS " + descColumn};
        downloadColumns = new String[]{songIdColumn, sidColumn, albumIdColumn, titleColumn, albumColumn, singerColumn, urlColumn, durationColumn, singerImageColumn, albumImageColumn, sizeColumn, viewsColumn, downloadsColumn, "tempid",descColumn};
        playlistColumns = new String[]{playlistIdColumn, playlistNameColumn};
        database = getWritableDatabase();
    }

    /**
     * Used by deletePlaylist after the playlist row is removed; deletes every song row whose pid
     * matches, in the song table of the given type.
     */
    private void deleteSongsByPlaylist(String pid, Boolean type){
        String tableName;
        if(type){
            tableName = "playlist_song";
        } else {
            tableName = "playlist_song_offline";
        }
        // String.valueOf turns a null pid into the text "null", so a null argument matches only
        // rows stored with that exact text.
        database.delete(tableName,pidColumn+"=?",new String[]{String.valueOf(pid)});
    }

    /**
     * Looks the song up by sid alone, across every playlist in the type's table, and only counts
     * the rows; the projected columns are never read.
     */
    private Boolean isSongInPlaylist(String songId, Boolean type){
        String tableName;
        if(type){
            tableName = "playlist_song";
        } else {
            tableName = "playlist_song_offline";
        }

        Cursor cursor = database.query(tableName,type ? songColumns : songOffColumns,sidColumn+"=?",new String[]{String.valueOf(songId)},null,null,null);
        Boolean has = false;

        if(cursor != null && cursor.getCount() > 0){
            has = true;
        }

        if(cursor != null){
            cursor.close();
        }

        return has;
    }

    /**
     * The same count-only check by sid as isSongInPlaylist, against recent or recent_off.
     */
    private Boolean isInRecent(String id, Boolean type){
        String tableName;

        if(type) {
            tableName = "recent";
        } else {
            tableName = "recent_off";
        }

        Cursor cursor = database.query(tableName,type ? recentColumns : recentOffColumns,sidColumn+"=?",new String[]{String.valueOf(id)},null,null,null);

        Boolean is = false;
        if(cursor != null && cursor.getCount() > 0){
            is = true;
        }

        if(cursor != null){
            cursor.close();
        }

        return is;
    }

    /**
     * Removes the playlist row by its id and then, through deleteSongsByPlaylist, every song row
     * that carries that id as pid in the matching song table.
     */
    public void deletePlaylist(String playlistId, Boolean type){
        String tableName;
        if(type){
            tableName = "playlist";
        } else {
            tableName = "playlist_offline";
        }
        database.delete(tableName,songIdColumn+"=?",new String[]{String.valueOf(playlistId)});
        deleteSongsByPlaylist(playlistId,type);
    }

    /**
     * Reads every download row into Song objects whose file URL points at the local temp copy, not
     * the stored url column. Unlike the other readers it returns null, not a list, when any step
     * throws, so callers must check for null.
     */
    public ArrayList<Song> getDownloads(){
        ArrayList<Song> list = new ArrayList<>();
        try {
            // An empty order string adds no ORDER BY clause, so the row order is left to SQLite.
            Cursor cursor = database.query("download", downloadColumns, null, null, null, null, "");

            if (cursor != null && cursor.getCount() > 0) {
                Log.i("Load method ", "Have size" + cursor.getCount());
                cursor.moveToFirst();
                // The loop runs getCount times and advances one row per pass after moveToFirst, so
                // every row is visited exactly once.
                for (int i = 0; i < cursor.getCount(); i++) {
                    String songId = cursor.getString(cursor.getColumnIndex(sidColumn));
                    String albumId = cursor.getString(cursor.getColumnIndex(albumIdColumn));
                    String album = cursor.getString(cursor.getColumnIndex(albumColumn));
                    String singer = cursor.getString(cursor.getColumnIndex(singerColumn));
                    // Only the title is decoded, matching addToDownloads, which encodes only the
                    // title; a null title throws here and sends the method to the catch.
                    String title = cursor.getString(cursor.getColumnIndex(titleColumn)).replace("%27", "'");
                    String singerImage = cursor.getString(cursor.getColumnIndex(singerImageColumn));
                    String albumImage = cursor.getString(cursor.getColumnIndex(albumImageColumn));
                    String desc = cursor.getString(cursor.getColumnIndex(descColumn));
                    String duration = cursor.getString(cursor.getColumnIndex(durationColumn));
                    String views = cursor.getString(cursor.getColumnIndex(viewsColumn));
                    String downloads = cursor.getString(cursor.getColumnIndex(downloadsColumn));
                    String tempId = cursor.getString(cursor.getColumnIndex("tempid"));

                    // For a tempid of 42 this gives the external storage root, then the
                    // databaseBaseName folder, then temp/42; a null tempid ends the path in
                    // temp/null.
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + AppConfig.databaseBaseName + File.separator + "temp/" + tempId;

                    Song s = new Song();
                    s.setSongId(songId);
                    s.setTitle(title);
                    s.setAlbumId(albumId);
                    s.setAlbum(album);
                    s.setSinger(singer);
                    // The url and size columns are not read, so these Songs carry the local path
                    // and no size.
                    s.setFileUrl(path);
                    s.setSingerImage(singerImage);
                    s.setAlbumImage(albumImage);
                    s.setDuration(duration);
                    s.setView(views);
                    s.setDownload(downloads);
                    s.setTempId(tempId);
                    s.ignore(desc);

                    list.add(s);
                    cursor.moveToNext();
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        }catch (Exception e){
            e.printStackTrace();
            // Any failure, including a null title or a missing tempid column, discards the rows
            // read so far and returns null.
            list = null;
        }

        return list;
    }

    /**
     * Reads recent or recent_off newest first. limit is passed as the query's LIMIT text, for
     * example "10", and only when type is true; a null limit adds no LIMIT clause.
     */
    public ArrayList<Song> getRecentSongs(Boolean type, String limit) {
        ArrayList<Song> list = new ArrayList<>();

        String tableName;

        if(type) {
            tableName = "recent";
        } else {
            tableName = "recent_off";
        }

        Cursor cursor;

        if(type) {
            // Ordering by id DESC puts the newest first, because saveRecent re-inserts a replayed
            // song and AUTOINCREMENT gives it the highest id.
            cursor = database.query(tableName, recentColumns, null, null, null, null, songIdColumn + " DESC", limit);
        } else {
            // The offline branch takes no limit and returns every row of recent_off, which
            // saveRecent keeps near 21 rows.
            cursor = database.query(tableName, recentOffColumns, null, null, null, null, songIdColumn + " DESC");
        }

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                String songId = cursor.getString(cursor.getColumnIndex(sidColumn));
                String albumId = cursor.getString(cursor.getColumnIndex(albumIdColumn));
                String album = cursor.getString(cursor.getColumnIndex(albumColumn));
                String singer = cursor.getString(cursor.getColumnIndex(singerColumn));
                // The title is the only decoded field because saveRecent encodes only the title; a
                // null title throws NullPointerException, which this method does not catch.
                String title = cursor.getString(cursor.getColumnIndex(titleColumn)).replace("%27","'");
                String singerImage = cursor.getString(cursor.getColumnIndex(singerImageColumn));
                String albumImage = cursor.getString(cursor.getColumnIndex(albumImageColumn));
                String desc = cursor.getString(cursor.getColumnIndex(descColumn));
                String duration = cursor.getString(cursor.getColumnIndex(durationColumn));
                String url = cursor.getString(cursor.getColumnIndex(urlColumn));
                String size = cursor.getString(cursor.getColumnIndex(sizeColumn));
                String views = cursor.getString(cursor.getColumnIndex(viewsColumn));
                String downloads = cursor.getString(cursor.getColumnIndex(downloadsColumn));

                Song s = new Song();
                s.setSongId(songId);
                s.setAlbumId(albumId);
                s.setTitle(title);
                s.setSinger(singer);
                s.setAlbum(album);
                s.setFileUrl(url);
                s.setSingerImage(singerImage);
                s.setAlbumImage(albumImage);
                s.setSize(size);
                s.setDuration(duration);
                s.ignore(desc);
                s.setDownload(downloads);
                s.setView(views);

                list.add(s);
                cursor.moveToNext();
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * Inserts a playlist named name into playlist or playlist_offline and returns every playlist
     * of that type sorted by name; the same name can be inserted more than once.
     */
    public ArrayList<SongGroup> createPlaylist(String name, Boolean type) {
        //false = offline // true = online
        String tableName;
        if (type) {
            tableName = "playlist";
        } else {
            tableName = "playlist_offline";
        }
        ContentValues values = new ContentValues();
        values.put(playlistNameColumn, name);

        // The insert result is not checked; the returned list is read fresh from the table either
        // way.
        database.insert(tableName, null, values);
        return getPlaylists(type);
    }

    public ArrayList<Song> getFavorites(){
        ArrayList<Song> list = new ArrayList<>();
        try {
            // The favorites table has the same column names as recent, so this projection reads
            // every favorites column.
            Cursor cursor = database.query("favorites", recentColumns, null, null, null, null, null);

            // moveToFirst returning false means no rows.
            if (cursor != null && cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    String songId = cursor.getString(cursor.getColumnIndex(sidColumn));
                    // This undoes the %27 encoding that addToFavorites applies to title, album and singer.
                    String title = cursor.getString(cursor.getColumnIndex(titleColumn)).replace("%27", "'");
                    String album = cursor.getString(cursor.getColumnIndex(albumColumn)).replace("%27", "'");
                    String singer = cursor.getString(cursor.getColumnIndex(singerColumn)).replace("%27", "'");
                    String albumId = cursor.getString(cursor.getColumnIndex(albumIdColumn));
                    String url = cursor.getString(cursor.getColumnIndex(urlColumn));
                    String singerImage = cursor.getString(cursor.getColumnIndex(singerImageColumn));
                    String albumImage = cursor.getString(cursor.getColumnIndex(albumImageColumn));
                    String desc = cursor.getString(cursor.getColumnIndex(descColumn));
                    String duration = cursor.getString(cursor.getColumnIndex(durationColumn));
                    String size = cursor.getString(cursor.getColumnIndex(sizeColumn));
                    String views = cursor.getString(cursor.getColumnIndex(viewsColumn));
                    String downloads = cursor.getString(cursor.getColumnIndex(downloadsColumn));

                    Song s = new Song();
                    s.setSongId(songId);
                    s.setAlbumId(albumId);
                    s.setTitle(title);
                    s.setAlbum(album);
                    s.setSinger(singer);
                    s.setFileUrl(url);
                    s.setSingerImage(singerImage);
                    s.setAlbumImage(albumImage);
                    s.setDuration(duration);
                    s.setSize(size);
                    s.setDownload(downloads);
                    s.setView(views);
                    s.ignore(desc);

                    list.add(s);
                    cursor.moveToNext();
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex){ex.printStackTrace();}
        return list;
    }

    /**
     * Writes one download row without a duplicate check, so saving the same song twice adds two
     * rows. Only the title is %27-encoded, so getDownloads decodes only the title.
     */
    public void addToDownloads(Song s){
        Log.i(TAG,"addToDownloads working");
        // sqlEscapeString wraps the text in single quotes and doubles each quote inside, so it's
        // becomes 'it''s', and that quoted form is what the row stores, because ContentValues
        // binds values as given.
        String desc = DatabaseUtils.sqlEscapeString(s.getMessage());
        String title = s.getTitle().replace("'","%27");
        String url = s.getFileUrl();
        ContentValues values = new ContentValues();
        values.put(sidColumn, s.getSongId());
        values.put(albumIdColumn, s.getAlbumId());
        values.put(titleColumn, title);
        values.put(albumColumn, s.getAlbum());
        values.put(singerColumn, s.getSinger());
        values.put(durationColumn, s.getDuration());
        values.put(urlColumn, url);
        values.put(singerImageColumn, s.getSingerImage());
        values.put(albumImageColumn, s.getAlbumImage());
        values.put(sizeColumn, s.getSize());
        values.put(viewsColumn, s.getView());
        values.put(downloadsColumn, s.getDownload());
        // tempid is the file name that getDownloads and isDownloaded append to the temp directory
        // path.
        values.put("tempid",s.getTempId());
        values.put(descColumn,desc);
        Log.i(TAG,"Try to save download");
        try {
            database.insert("download", null, values);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Inserts without checking isFavorite, so repeated calls add duplicate rows; isFavorite still
     * answers true, and removeFavorite deletes every row with the sid. Title, album and singer are
     * encoded, so Don't becomes Don%27t, and a null album or singer throws before anything is
     * written.
     */
    public void addToFavorites(Song s) {
        String desc = DatabaseUtils.sqlEscapeString(s.getMessage());
        String title = s.getTitle().replace("'","%27");
        String album = s.getAlbum().replace("'","%27");
        String singer = s.getSinger().replace("'","%27");
        String url = s.getFileUrl();
        ContentValues values = new ContentValues();
        values.put(sidColumn, s.getSongId());
        values.put(albumIdColumn, s.getAlbumId());
        values.put(titleColumn, title);
        values.put(albumColumn, album);
        values.put(singerColumn, singer);
        values.put(durationColumn, s.getDuration());
        values.put(urlColumn, url);
        values.put(singerImageColumn, s.getSingerImage());
        values.put(albumImageColumn, s.getAlbumImage());
        values.put(sizeColumn, s.getSize());
        values.put(viewsColumn, s.getView());
        values.put(downloadsColumn, s.getDownload());
        values.put(descColumn, desc);
        database.insert("favorites", null, values);
    }

    /**
     * Stores s under playlist pid. isSongInPlaylist and the delete below match on sid alone, so an
     * earlier row for this song is removed from whichever playlist of this type held it, and the
     * table keeps one row per sid after this call.
     */
    public void addToPlaylist(Song s,String pid,Boolean type){

        String tableName;

        if(type) {
            tableName = "playlist_song";
        } else {
            tableName = "playlist_song_offline";
        }

        if(isSongInPlaylist(s.getSongId(), type)){
            database.delete(tableName,sidColumn+"=?",new String[]{String.valueOf(s.getSongId())});
        }

        String desc = DatabaseUtils.sqlEscapeString(s.getMessage());
        // Title and album are stored %27-encoded. getPlaylistSongs decodes them.
        String title = s.getTitle().replace("'","%27");
        String album = s.getAlbum().replace("'","%27");
        String singer = s.getSinger().replace("'","%27");

        ContentValues values = new ContentValues();
        values.put(sidColumn, s.getSongId());
        values.put(pidColumn,pid);
        values.put(albumIdColumn, s.getAlbumId());
        values.put(titleColumn, title);
        values.put(albumColumn, album);
        values.put(singerColumn, singer);
        values.put(singerImageColumn, s.getSingerImage());
        values.put(albumImageColumn, s.getAlbumImage());
        values.put(descColumn, desc);
        // ContentValues keeps the last put for a key, so singer is stored as given, not encoded,
        // and getPlaylistSongs reads it without decoding.
        values.put(singerColumn,s.getSinger());
        values.put(durationColumn,s.getDuration());
        values.put(urlColumn,s.getFileUrl());
        values.put(sizeColumn,s.getSize());
        values.put(viewsColumn,s.getView());
        values.put(downloadsColumn,s.getDownload());
        // The offline song table has no album, album_id, desc or size columns, so for type false
        // these values are left out.
        if (!type) {
            values.remove(albumColumn);
            values.remove(albumIdColumn);
            values.remove(descColumn);
            values.remove(sizeColumn);
        }
        database.insert(tableName, null, values);
    }

    /**
     * Returns the playlists of the type sorted by name ascending, each as a SongGroup with its id,
     * name and four images; getPlaylistImages runs one extra query per playlist. Exceptions are
     * printed, and the playlists built so far are returned.
     */
    public ArrayList<SongGroup> getPlaylists(Boolean type) {
        //false = offline // true = online
        ArrayList<SongGroup> list = new ArrayList<>();

        String tableName;
        if (type) {
            tableName = "playlist";
        } else {
            tableName = "playlist_offline";
        }

        try {

            Cursor cursor = database.query(tableName, playlistColumns, null, null, null, null, playlistNameColumn + " ASC");

            if (cursor != null && cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    // Playlist ids are read as strings so they can go straight to
                    // getPlaylistImages and match the TEXT pid column.
                    String id = cursor.getString(cursor.getColumnIndex(playlistIdColumn));
                    String name = cursor.getString(cursor.getColumnIndex(playlistNameColumn));
                    list.add(new SongGroup(id, name, getPlaylistImages(id, type)));
                    cursor.moveToNext();
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex){ex.printStackTrace();}

        return list;
    }

    /**
     * Records s as the newest recent song of the type in three steps that must stay in this order:
     * trim the oldest song when the table holds more than 20 rows, drop any older row for s, then
     * insert s so it gets the highest id. With 21 rows the oldest sid is deleted, leaving 20, and
     * the insert brings it back to 21; with 20 rows nothing is trimmed, so saveRecent keeps each
     * table at 21 rows at most.
     */
    public void saveRecent(Song s,Boolean type){

        Log.i(TAG,"Save recent");
        
        /*Limitation for songs in recents*/
        
        Cursor cursor = database.query(type ? "recent" : "recent_off",type ? recentColumns : recentOffColumns,null,null,null,null,songIdColumn + " ASC");
        String tableName = type ? "recent" : "recent_off";

        // The cap applies to the type's table only once it has more than 20 rows. Every row
        // sharing the sid of the oldest row is removed.
        if(cursor != null && cursor.getCount() > 20){
            // Because the query orders by id ASC, the first row is the oldest entry.
            cursor.moveToFirst();
            database.delete(tableName,sidColumn+"=?",new String[]{String.valueOf(cursor.getString(cursor.getColumnIndex(sidColumn)))});
        }

        if(cursor != null){
            cursor.close();
        }

        // tableName is chosen again here, as in the cap step above.
        if (type) {
            tableName = "recent";
        } else {
            tableName = "recent_off";
        }
        
        /*Check is song in table*/
        
        if(isInRecent(s.getSongId(),type)){
            // Removing the old row lets the insert below give the song the newest id, so a
            // replayed song moves to the top of getRecentSongs and does not appear twice.
            database.delete(tableName,sidColumn+"=?",new String[]{String.valueOf(s.getSongId())});
        }

        String url = s.getFileUrl();
        String desc = DatabaseUtils.sqlEscapeString(s.getMessage());
        // Only the title is encoded, the one field getRecentSongs decodes; Don't is stored as
        // Don%27t.
        String title = s.getTitle().replace("'","%27");
        ContentValues values = new ContentValues();
        values.put(sidColumn, s.getSongId());
        values.put(albumIdColumn, s.getAlbumId());
        values.put(titleColumn, title);
        values.put(singerColumn, s.getSinger());
        values.put(albumColumn, s.getAlbum());
        values.put(durationColumn, s.getDuration());
        values.put(urlColumn, url);
        values.put(singerImageColumn, s.getSingerImage());
        values.put(albumImageColumn, s.getAlbumImage());
        values.put(sizeColumn, s.getSize());
        values.put(descColumn,desc);
        values.put(viewsColumn, s.getView());
        values.put(downloadsColumn, s.getDownload());
        // recent_off has no album_id, album or size column.
        if (!type) {
            values.remove(albumIdColumn);
            values.remove(albumColumn);
            values.remove(sizeColumn);
        }

        try {
            // For the offline table the values left after the removals match recent_off's columns,
            // so the insert does not name a missing column.
            database.insert(tableName, null, values);
        } catch (Exception ex){
            ex.printStackTrace();
        }

        // Starts a ViewUpdateTask for the song id once the row is written; a song with a null id
        // skips it.
        if( s.getSongId() != null) {
            new ViewUpdateTask(s.getSongId()).execute();
        }

    }

    /**
     * Builds the four image strings that getPlaylists attaches to each SongGroup, taken from the
     * singer and album images of the songs whose pid equals id in the type's song table.
     */
    public ArrayList<String> getPlaylistImages(String id, Boolean type){
        String tableName;

        if(type) {
            tableName = "playlist_song";
        } else {
            tableName = "playlist_song_offline";
        }

        //4 song image
        ArrayList<String> images = new ArrayList<>();

        // The empty order string adds no ORDER BY clause, so which songs supply the images is left
        // to SQLite's row order.
        Cursor cursor = database.query(tableName,new String[]{singerImageColumn,albumImageColumn},pidColumn+"=?",new String[]{String.valueOf(id)},null,null,"");

        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();

            // Always returns exactly four entries. Reading past the last row throws, the catch
            // adds the first row's album image and leaves the cursor past the last row, so every
            // later pass does the same. With one song this gives singer, album, album, album; with
            // two songs it gives singer0, singer1, album0, album0 before the reverse.
            for(int i = 0; i < 4; i++){
                try {
                    images.add(cursor.getString(cursor.getColumnIndex(singerImageColumn)));
                    cursor.moveToNext();
                } catch (Exception ex){
                    // fewer than four songs: fill up with the first song's album image
                    cursor.moveToFirst();
                    images.add(cursor.getString(cursor.getColumnIndex(albumImageColumn)));
                    cursor.moveToPosition(cursor.getCount());
                }
            }

            // Reversing puts the entries in last-to-first order. For two songs the result is
            // album0, album0, singer1, singer0.
            Collections.reverse(images);
        } else {
            // A playlist with no songs gets four "1" entries, so callers receive four strings in
            // every case.
            images.add("1");
            images.add("1");
            images.add("1");
            images.add("1");
        }

        if(cursor != null){
            cursor.close();
        }

        return images;
    }

    /**
     * True only when a download row exists for songId and its temp file is on disk; only the first
     * matching row is checked.
     */
    public Boolean isDownloaded(String songId){
        Cursor cursor = database.query("download", downloadColumns, sidColumn + "=?", new String[]{String.valueOf(songId)}, null, null, null);
        Boolean hasFile = false;
        if(cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();

            String tempId = cursor.getString(cursor.getColumnIndex("tempid"));

            // tempid is a bare file name under the temp directory, as in getDownloads.
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + AppConfig.databaseBaseName + File.separator + "temp/" + tempId);
            if(file.exists()){
                hasFile = true;
            }
        }

        if(cursor != null){
            cursor.close();
        }

        return hasFile;
    }

    /**
     * Reads the songs of playlist pid from the type's table, in no set order. For the offline
     * table, songOffColumns supplies NULL for album_id, album, size and desc, so those Song fields
     * come back null.
     */
    public ArrayList<Song> getPlaylistSongs(String pid, Boolean type) {

        String tableName;

        if(type) {
            tableName = "playlist_song";
        } else {
            tableName = "playlist_song_offline";
        }

        ArrayList<Song> list = new ArrayList<>();

        Cursor cursor = database.query(tableName, type ? songColumns : songOffColumns, pidColumn + "=?", new String[]{String.valueOf(pid)}, null, null, "");

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {

                String songId = cursor.getString(cursor.getColumnIndex(sidColumn));
                String albumId = cursor.getString(cursor.getColumnIndex(albumIdColumn));
                String playlistId = cursor.getString(cursor.getColumnIndex(pidColumn));
                // This undoes the %27 encoding that addToPlaylist applies to title and album; the
                // offline table has no album, so it reads null there.
                String title = cursor.getString(cursor.getColumnIndex(titleColumn)).replace("%27", "'");
                String album = cursor.getString(cursor.getColumnIndex(albumColumn));
                if (album != null) album = album.replace("%27", "'");
                String singer = cursor.getString(cursor.getColumnIndex(singerColumn));
                String desc = cursor.getString(cursor.getColumnIndex(descColumn));
                String duration = cursor.getString(cursor.getColumnIndex(durationColumn));
                String url = cursor.getString(cursor.getColumnIndex(urlColumn));
                String singerImage = cursor.getString(cursor.getColumnIndex(singerImageColumn));
                String albumImage = cursor.getString(cursor.getColumnIndex(albumImageColumn));
                String size = cursor.getString(cursor.getColumnIndex(sizeColumn));
                String views = cursor.getString(cursor.getColumnIndex(viewsColumn));
                String downloads = cursor.getString(cursor.getColumnIndex(downloadsColumn));

                Song s = new Song();
                s.setSongId(songId);
                s.setAlbumId(albumId);
                // The playlist id read from the row is passed through ignoreValue.
                s.ignoreValue(playlistId);
                s.setTitle(title);
                s.setAlbum(album);
                s.setSinger(singer);
                s.setDuration(duration);
                s.setSinger(singer);
                s.setFileUrl(url);
                s.setSingerImage(singerImage);
                s.setAlbumImage(albumImage);
                s.setSize(size);
                s.setDuration(duration);
                s.ignore(desc);
                s.setDownload(downloads);
                s.setView(views);

                list.add(s);
                cursor.moveToNext();
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * True when any favorites row has this sid; duplicate rows from addToFavorites still give the
     * same answer.
     */
    public Boolean isFavorite(String songId){
        Boolean isFav = false;

        Cursor cursor = database.query("favorites",recentColumns,sidColumn+"=?",new String[]{String.valueOf(songId)},null,null,null);

        if(cursor != null && cursor.getCount() > 0){
            isFav = true;
        }

        if(cursor != null){
            cursor.close();
        }

        return isFav;
    }

    /**
     * Creates all eight tables; IF NOT EXISTS skips a table that is already there. An exception is
     * printed, not thrown, and it stops the remaining statements in the block.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(createDownloadTable);
            db.execSQL(createFavoritesTable);
            db.execSQL(createPlaylistTable);
            db.execSQL(createPlaylistOfflineTable);
            db.execSQL(createPlaylistSongTable);
            db.execSQL(createPlaylistSongOfflineTable);
            db.execSQL(createRecentTable);
            db.execSQL(createRecentOffTable);
        } catch (Exception ex){ex.printStackTrace();}
    }

    /**
     * A version increase drops all eight tables, with every download, favorite, playlist and
     * recent row, and then rebuilds them empty through onCreate, so no stored rows survive the
     * change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS download");
        db.execSQL("DROP TABLE IF EXISTS favorites");
        db.execSQL("DROP TABLE IF EXISTS playlist");
        db.execSQL("DROP TABLE IF EXISTS playlist_offline");
        db.execSQL("DROP TABLE IF EXISTS playlist_song");
        db.execSQL("DROP TABLE IF EXISTS playlist_song_offline");
        db.execSQL("DROP TABLE IF EXISTS recent");
        db.execSQL("DROP TABLE IF EXISTS recent_off");
        onCreate(db);
    }

    /**
     * Deletes every download row with this sid; the temp file named by its tempid is not touched
     * here.
     */
    public void removeDownload(String sid){
        database.delete("download",sidColumn+"=?",new String[]{String.valueOf(sid)});
    }

    /**
     * Deletes every favorites row with this sid, including duplicates left by addToFavorites.
     */
    public void removeFavorite(String sid){
        database.delete("favorites",sidColumn+"=?",new String[]{String.valueOf(sid)});
    }

    /**
     * Matches on sid alone, so the song leaves every playlist of this type, not just one playlist.
     */
    public void removeSongFromPlaylist(String songId, Boolean type){
        String tableName;

        if(type) {
            tableName = "playlist_song";
        } else {
            tableName = "playlist_song_offline";
        }

        database.delete(tableName,sidColumn+"=?",new String[]{String.valueOf(songId)});
    }
}
