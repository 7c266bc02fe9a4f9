/*
 * Passes the repository's full coloring stream straight through as the screen's model.
 */
package com.dorratro.sandbox.sandbox.ui.myworks

import com.dorratro.sandbox.sandbox.ColoringRepository
import rx.Observable

class MyWorksModel(private val repository: ColoringRepository) : MyWorksContract.Model {

    override fun getColorings(): Observable<List<Coloring>> {
        return repository.loadAll()
    }
}
