/*
 * Draws a PDF as three stacked layers that share one PdfState. An empty LazyColumn of page-sized
 * boxes gives the document its scroll geometry. A base layer renders each visible page once at
 * scale 1 and redraws it under the current transforms. A sharper render of the viewport at the
 * current transforms sits on top. PdfView shows nothing until the state is initialized, then binds
 * the list and horizontal scroll states to it and reports its own pixel size as the viewport.
 */
package com.elnofen.pdfmp.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize

import com.elnofen.pdfmp.compose.platformModifier.platformScrollableModifier
import com.elnofen.pdfmp.compose.state.PdfState
import com.elnofen.pdfmp.compose.tools.TransformedBitmapRenderer
import com.elnofen.pdfmp.compose.tools.pageTransformModifier
import com.elnofen.pdfmp.model.calculateSize

import kotlinx.coroutines.delay

@Composable
fun PdfView(state: PdfState, modifier: Modifier = Modifier) {
    val listState = rememberLazyListState()
    val horizontalScroll = rememberScrollState()

    // If isInitialized turns false and then true again, this branch leaves and re-enters
    // composition, so bind runs again with the same scroll states.
    if (state.isInitialized.value) {
        LaunchedEffect(Unit) {
            state.bind(listState, horizontalScroll)
        }

        Box(
            modifier = modifier
                .pageTransformModifier(state)
                .onGloballyPositioned {
                // The size is in pixels; BaseImage uses this viewport value as a key, so a resize
                // makes it re-render every cached page.
                state.setViewport(it.size.toSize())
            }
        ) {
            // Scroll layer; scrolling itself is driven by the platform modifier
            LazyColumn(
                modifier = Modifier.matchParentSize()
                    .platformScrollableModifier(state),
                state = listState,
                userScrollEnabled = false,
            ) {
                // These boxes draw nothing; only their sizes and padding matter, because they set
                // where the list can scroll to.
                FullDocumentBoxes(state)
            }

            // Later children of a Box draw on top, so this order puts the viewport render over the
            // base pages.
            BaseImage(state, modifier = Modifier.matchParentSize())

            PdfViewport(state, modifier = Modifier.matchParentSize())

        }
    }
}

private fun LazyListScope.FullDocumentBoxes(state: PdfState) {
    for ((pageIdx, _) in state.pages) {
        item(key = pageIdx) {
            val density = LocalDensity.current
            val size by state.rememberScaledPageSize(pageIdx)
            // Only the last page of pageRange gets no bottom padding, so spacing appears between
            // pages and not after the final one.
            val bottomPadding = if (pageIdx != state.pageRange.last) state.scaledPageSpacing() else 0
            Column(
                modifier = Modifier.requiredSize(size).padding(bottom = with(density) { bottomPadding.toDp() }),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

            }
        }
    }
}

@Composable
private fun PdfViewport(state: PdfState, modifier: Modifier = Modifier) {
    val transforms by state.produceImageTransforms()

    // produceState restarts whenever transforms change, which cancels the pending delay. During
    // continuous scrolling or zooming, a render starts only after the transforms have stayed the
    // same for 100 ms. A null result keeps the previous image.
    val image by produceState<CurrentImage?>(null, transforms) {
        delay(100)
        state.renderViewport(transforms)?.let {
            val previous = value
            value = CurrentImage(transforms, it.first.transforms, it.second)
            // The replaced image may still be drawn in the current frame, so it is freed after
            // that frame rather than at once.
            previous?.freeAfterFrame()
        }
    }

    val size: DpSize? = image?.loadedTransforms?.let { trs ->
        val size = trs.calculateSize().let { IntSize(it.first, it.second).toSize() }
        with(LocalDensity.current) {
            size.toDpSize()
        }
    }

    Box(modifier, contentAlignment = Alignment.TopStart) {
        image?.let {i ->
            if (size != null && transforms == i.loadedTransforms) {
                val bitmap = i.composeBitmap()
                val (w, h) = i.loadedTransforms.calculateSize()
                // srcSize restricts drawing to the top-left w×h region of the bitmap, which
                // FillBounds then stretches to size.
                val painter = remember(i) { BitmapPainter(bitmap.imageBitmap, srcSize = IntSize(w, h)) }
                bitmap.touch()
                Image(
                    painter,
                    null,
                    modifier = Modifier.requiredSize(size),
                    contentScale = ContentScale.FillBounds,
                    colorFilter = bitmap.colorFilter
                )
            }

        }
    }

}


@Composable
private fun BaseImage(state: PdfState, modifier: Modifier = Modifier) {
    val transforms by state.produceImageTransforms()
    val imageMap = remember { mutableStateMapOf<Int, CurrentImage>() }
    val viewportLastUsed = remember { mutableStateOf<Size?>(null) }
    LaunchedEffect(transforms, state.viewport.value) {
        val currentViewport = state.viewport.value
        val vpChanged = viewportLastUsed.value != currentViewport
        // Render each page once at scale 1 and reuse it until the viewport changes
        for (transform in transforms) {
            // A page is rendered when it has no cached image yet, or when the viewport changed
            // since the last completed pass.
            if (!imageMap.containsKey(transform.pageIndex) || vpChanged) {
                // Dividing by scale gives the unscaled size, e.g. scaledWidth 1200 at scale 2
                // gives 600; a page whose size truncates to 0 is skipped.
                val fullSize = transform.let { IntSize((it.scaledWidth / it.scale).toInt(), (it.scaledHeight / it.scale).toInt()) }
                if (fullSize.width > 0 && fullSize.height > 0) {
                    val newTransform = transform.uncut().copy(scaledWidth = fullSize.width, scaledHeight = fullSize.height, topGap = 0, scale = 1f)
                    state.renderFullPage(newTransform)?.let {
                        // put returns the image it replaced, which is freed after the frame.
                        imageMap.put(transform.pageIndex, CurrentImage(listOf(newTransform), it.first.transforms, it.second))?.freeAfterFrame()
                    }
                }
            }
        }
        // The viewport is recorded only after the loop ends. If the effect is cancelled partway
        // through, the next run still sees the change and re-renders every page.
        if (vpChanged) {
            viewportLastUsed.value = currentViewport
        }
        // Pages no longer in the transforms are dropped from the map first and then freed at once.
        val toRemove = imageMap.filter { !transforms.map { it.pageIndex }.contains(it.key) }
        imageMap.keys.removeAll(toRemove.keys)
        toRemove.forEach {
            it.value.free()
        }
    }
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        transforms.forEach { transform ->
            val cached = imageMap[transform.pageIndex]
            val dstSize = transform.sliceSize().let {
                IntSize(it.first, it.second)
            }
            val density = LocalDensity.current
            val boxSize = with(density) { dstSize.toSize().toDpSize() }
            // Each box has the size of the page slice and is offset by topGap, and the cached full
            // page is drawn through the current transform.
            Box(modifier = Modifier.padding(top = with(density) { transform.topGap.toDp() }).size(boxSize)) {
                cached?.let {
                    val bitmap = it.composeBitmap()
                    bitmap.touch()

                    TransformedBitmapRenderer(bitmap.imageBitmap, transform, bitmap.colorFilter, Modifier.matchParentSize())
                }
            }

        }
    }

}
