/*
 * A ContentProvider for tests that keeps each document as a file under filesDir/belgeler, named by
 * the uri's last path segment. query returns only DISPLAY_NAME, and only for a file that exists.
 * openFile maps "w" to write-only plus create without a truncate flag, so a shorter write leaves
 * the old tail in place, while other modes go through parseMode. A name starting with salt-
 * refuses every mode but "r".
 */
package com.valrera.kalem

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

/**
 * Sınamalarda seçicinin verdiği belgeler: "w" kipi dosyayı kısaltmaz (bazı belge sağlayıcıları
 * gibi) ve adı "salt-" ile başlayan belgeye yazılamaz.
 */
class BelgeSaglayici : ContentProvider() {
    companion object {
        const val YETKI = "com.valrera.kalem.sinama.belgeler"
        fun kur(): BelgeSaglayici = Robolectric.setupContentProvider(BelgeSaglayici::class.java, YETKI)
    }

    fun dosya(uri: Uri) = File(context!!.filesDir, "belgeler").apply { mkdirs() }.resolve(uri.lastPathSegment!!)

    fun belge(ad: String, icerik: ByteArray): Uri =
        Uri.parse("content://$YETKI/$ad").also { dosya(it).writeBytes(icerik) }

    override fun onCreate() = true

    /**
     * No size column is offered, only the display name.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { if (dosya(uri).exists()) addRow(arrayOf(uri.lastPathSegment)) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (mode != "r" && uri.lastPathSegment!!.startsWith("salt-")) throw FileNotFoundException("salt okunur")
        val kip = if (mode == "w") ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_CREATE
        else ParcelFileDescriptor.parseMode(mode)
        return ParcelFileDescriptor.open(dosya(uri), kip)
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        @Suppress("DEPRECATION")
        if (method == "android:deleteDocument") dosya(extras!!.getParcelable<Uri>(DocumentsContract.EXTRA_URI)!!).delete()
        return null
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
