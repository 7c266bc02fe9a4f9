/*
 * Serves files from the "colorings" asset folder to other apps through openAssetFile, picking the
 * file by the URI's last path segment. Insert, query, update, delete and getType do nothing and
 * return null or 0. A missing segment raises FileNotFoundException, while a failed asset open is
 * logged and yields null.
 */
package com.dorratro.sandbox.sandbox

import android.content.ContentProvider
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.net.Uri
import java.io.FileNotFoundException
import java.io.IOException

class ImageProvider : ContentProvider() {

    override fun insert(uri: Uri?, values: ContentValues?): Uri? = null

    override fun query(uri: Uri?, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun onCreate(): Boolean = false

    override fun update(uri: Uri?, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun delete(uri: Uri?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun getType(uri: Uri?): String? = null

    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor? {
        val assets = context!!.assets
        // For a URI ending in "/cat.png" this gives "cat.png", opened below as
        // "colorings/cat.png".
        val filename = uri.lastPathSegment ?: throw FileNotFoundException()
        var descriptor: AssetFileDescriptor? = null
        try {
            // AssetManager.openFd works only on assets stored uncompressed in the package;
            // otherwise it throws the IOException caught below.
            descriptor = assets.openFd("colorings/" + filename)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return descriptor
    }
}
