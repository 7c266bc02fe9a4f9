/*
 * Reads coloring images from the "colorings" asset folder and keeps per-coloring progress as JSON
 * int[][] files in a hidden folder in app storage. Images and progress are joined by name: an
 * asset "cat.png" and a progress file "cat.txt" both map to the name "cat". Loading returns RxJava
 * Observables built from Single.create, so the file and asset work runs on whatever scheduler the
 * subscriber uses. Saving writes the whole progress array back as one file per coloring.
 */
package com.dorratro.sandbox.sandbox

import android.app.Application
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import com.dorratro.sandbox.sandbox.ui.myworks.Coloring
import com.dorratro.sandbox.sandbox.ui.myworks.ProcessColoring
import com.dorratro.sandbox.sandbox.c.ImmersiveHelper
import com.google.gson.Gson
import rx.Completable
import rx.Observable
import rx.Single
import rx.functions.Func2
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter

class ColoringRepository(val application: Application) {

    companion object {
        private const val ASSETS_DIR_NAME = "colorings"
    }

    /**
     * Colorings with images for drawing and progress arrays
     */
    fun loadAll(): Observable<List<Coloring>> {
        // A failed progress load is replaced by an empty list, so colorings still load with no
        // progress; a failure of the image list itself still reaches the subscriber.
        return Observable.zip(loadProgressList().onErrorReturn { ArrayList<ProcessColoring>() }, loadColoringList(),
                Func2 { progressList: List<ProcessColoring>, coloringList: List<Coloring> -> progressList to coloringList })
                .map {
                    val coloringList = it.second
                    for (progress in it.first) {
                        // Only the first coloring with a matching name receives the progress;
                        // progress files without a matching asset are ignored.
                        val coloring = coloringList.find { it.name == progress.name }
                        if (coloring != null) {
                            coloring.array = progress.array
                            Log.d("GOOD", "OK")
                        }
                    }
                    coloringList
                }
    }

    fun writeFile(path: String, fileName: String, data: String) {
        val folder = File(path)
        if (!folder.exists()) {
            folder.mkdir()
        }
        // Every exception while writing is caught and dropped here, so saveColoring returns
        // normally whether or not the file was written.
        try {
            val file = File(folder, fileName)
            val fileWriter = FileWriter(file)
            val bufferedWriter = BufferedWriter(fileWriter, 32768)
            // Closing through use also closes the FileWriter under the buffer.
            bufferedWriter.use {
                bufferedWriter.write(data)
                bufferedWriter.flush()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Colorings with images for drawing and **optionally** progress arrays
     */
    fun loadColoring(name: String, withArray: Boolean): Observable<Coloring> {
        return Single.create<Coloring> {
            val dir = coloringsDir()

            // The name has no extension, so "cat" opens "colorings/cat.png"; this open happens
            // outside the try below.
            val image = application.assets.open("$ASSETS_DIR_NAME/$name.png").use { BitmapDrawable.createFromStream(it, null) }
            val coloring = Coloring(name, image, null)

            try {
                if (withArray) {
                    // Same path saveColoring writes to: coloringsDir plus "<name>.txt".
                    val currentPath = "$dir/$name.txt"
                    val json = FileReader(currentPath).use { it.readText() }
                    coloring.array = Gson().fromJson(json, Array<IntArray>::class.java)
                }
            } catch (e: Exception) {
                // A missing or unreadable progress file is reported as an error, and only that.
                it.onError(e)
                return@create
            }

            it.onSuccess(coloring)
        }.toObservable()
    }

    /**
     * The save runs when subscribed, and completion is always signalled because writeFile does not
     * throw.
     */
    fun saveColoringAsync(coloring: Coloring): Completable = Completable.create {
        saveColoring(coloring)
        it.onCompleted()
    }


    // Synchronized so that a final save and a background save of the same file run one at a time.
    @Synchronized
    fun saveColoring(coloring: Coloring) {
        val dir = coloringsDir()
        // Gson writes the Array<IntArray> as nested JSON arrays, the form both loaders read back
        // with fromJson.
        val json = Gson().toJson(coloring.array)
        writeFile(dir, "${coloring.name}.txt", json)
    }

    /**
     * Progress files live in a hidden ".colorings" folder under the path
     * ImmersiveHelper.getStoragePath returns.
     */
    private fun coloringsDir() = ImmersiveHelper.getStoragePath(application, null) + "/.colorings"

    private fun loadProgressList(): Observable<List<ProcessColoring>> {
        return Single.create<List<ProcessColoring>> {
            val dir = coloringsDir()
            // Names are sorted before filtering, so the progress list comes out in file-name
            // order; the ".txt" suffix is removed below to give the coloring name.
            val fileNames = File(dir).list().sorted().filter { it.endsWith(".txt") }
            val list = ArrayList<ProcessColoring>()
            // One try wraps the whole loop, so a single unreadable file fails the entire list,
            // which loadAll then turns into an empty one.
            try {
                for (i in fileNames.indices) {
                    val currentName = fileNames[i]
                    val currentPath = "$dir/${fileNames[i]}"
                    val json = FileReader(currentPath).use { it.readText() }
                    val progress = Gson().fromJson(json, Array<IntArray>::class.java)
                    list.add(ProcessColoring(currentName.removeSuffix(".txt"), progress))
                }
            } catch (e: Exception) {
                it.onError(e)
                return@create
            }
            it.onSuccess(list)
        }.toObservable()
    }

    private fun loadColoringList(): Observable<List<Coloring>> {
        return Single.create<List<Coloring>> {
            // Only ".png" assets are kept, and any whose name ends in "vip.png" is left out, so
            // "dogvip.png" is skipped while "dog.png" becomes "dog".
            val filePaths = application.assets.list(ASSETS_DIR_NAME).sorted().filter { it.endsWith(".png") && !it.endsWith("vip.png") }
            val list = mutableListOf<Coloring>()
            for (i in filePaths.indices) {
                // The try is per image: an image that runs out of memory is skipped and the rest
                // still load, but other exceptions are not caught here.
                try {
                    val current = filePaths[i]
                    val image = application.assets.open("$ASSETS_DIR_NAME/$current").use { BitmapDrawable.createFromStream(it, null) }
                    list.add(Coloring(current.removeSuffix(".png"), image, null))
                } catch (e: OutOfMemoryError) {
                    //just ignore it
                }
            }
            it.onSuccess(list)
        }.toObservable()
    }
}
