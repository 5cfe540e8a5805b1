/*
 * Maps a grid index to the span chosen for the Instance at that index, passing the span scope
 * through unchanged.
 */
package com.pririno.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.pririno.model.Instance

internal class InstanceGridItemSpan(
    private val span: (LazyGridItemSpanScope, Instance) -> GridItemSpan,
    private val items: List<Instance>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
