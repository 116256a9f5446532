/*
 * Room storage for download records. The Download entity is keyed by its file URI, and the DAO
 * lists, replaces, restatuses and deletes rows. The database and the Hilt module supply one shared
 * database and its DAO.
 */
package com.dalsalia.app.videodownloader.data

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.io.Serializable
import javax.inject.Singleton

/**
 * A download: [url] is the file's URI, [link] the stream it comes from, [downloadId] the system
 * DownloadManager's id when that downloads it. [status] takes the values of media3's download states.
 */
@Entity
data class Download(
    @PrimaryKey val url: String,
    val videoId: String,
    val title: String,
    val artist: String,
    val thumb: String,
    val quality: String,
    val link: String,
    val downloadId: Long?,
    val status: Int
) : Serializable {
    /**
     * No constant exists for 1, and LibraryAdapter shows every status except 3 and 4 as
     * downloading.
     */
    companion object {
        const val STATUS_QUEUED = 0
        const val STATUS_DOWNLOADING = 2
        const val STATUS_COMPLETED = 3
        const val STATUS_FAILED = 4
    }
}

@Dao
interface DownloadDao {
    /**
     * Lists newest first: a replaced row is inserted anew, so it takes a new rowid and moves to
     * the top.
     */
    @Query("SELECT * FROM Download ORDER BY rowid DESC")
    fun getAll(): List<Download>

    /**
     * The url is the primary key, so saving to the same file again overwrites the earlier record.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(download: Download)

    @Query("UPDATE Download SET status = :status WHERE url = :url")
    fun updateStatus(url: String, status: Int)

    @Query("DELETE FROM Download WHERE url = :url")
    fun delete(url: String)
}

/**
 * Any change to the entity needs a higher version and a migration; otherwise Room refuses to open
 * the existing file.
 */
@Database(entities = [Download::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun downloadDao(): DownloadDao
}

@Module
@InstallIn(SingletonComponent::class)
object DataModule {
    @Provides
    @Singleton
    fun database(@ApplicationContext context: Context) =
        Room.databaseBuilder(context, AppDatabase::class.java, "downloads.db").build()

    @Provides
    fun downloadDao(database: AppDatabase) = database.downloadDao()
}
